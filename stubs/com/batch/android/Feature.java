// Stand-in for the Batch SDK's Feature; b() and a() are the obfuscated names MainFragment calls.
package com.batch.android;

public class Feature {
	private final String myReference;
	private final String myValue;

	public Feature(String reference, String value) {
		myReference = reference;
		myValue = value;
	}

	public String getReference() {
		return myReference;
	}

	public String getValue() {
		return myValue;
	}

	public String b() {
		return getReference();
	}

	public String a() {
		return getValue();
	}
}
