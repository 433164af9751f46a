// Stand-in for the Batch SDK's code error info under the obfuscated name MainFragment uses.
package com.batch.android;

public class g extends CodeErrorInfo {
}
