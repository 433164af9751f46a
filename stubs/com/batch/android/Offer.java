// Stand-in for the Batch SDK's Offer; c() (features) and b() (additional parameters) are the
// obfuscated names MainFragment calls.
package com.batch.android;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Offer {
	private final List<Feature> myFeatures;
	private final Map<String, String> myParameters;

	public Offer(Map<String, String> parameters, Feature... features) {
		myParameters = parameters;
		myFeatures = Arrays.asList(features);
	}

	public List<Feature> getFeatures() {
		return myFeatures;
	}

	public List<Feature> c() {
		return getFeatures();
	}

	public Map<String, String> b() {
		return myParameters;
	}
}
