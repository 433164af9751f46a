#!/bin/bash
# Build step (run by pom.xml): unpacks the aar dependencies, puts their classes on the build's class path and compiles all resources into R (in the code's package; the manifest's package is the free edition's application id) and one resource apk.
set -e
cd "$(dirname "$0")/.."
res=(-S src/main/res) pkgs=()
shopt -s nullglob
mkdir -p target/classes target/test-classes src/main/assets
for file in target/aars/*.aar; do
  aar=${file%.aar}; mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && (cd target/classes && unzip -qo "../../$aar/classes.jar")
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml"))
done
mkdir -p target/test-classes
for file in target/test-aars/*.aar; do unzip -p "$file" classes.jar > target/test.jar && (cd target/test-classes && unzip -qo ../test.jar); done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --custom-package yo.app --extra-packages "$(IFS=:; echo "yo.lib:${pkgs[*]}")" -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf "android_resource_apk=$PWD/target/resources.ap_\nandroid_merged_manifest=$PWD/src/main/AndroidManifest.xml\n" > target/test-classes/com/android/tools/test_config.properties
