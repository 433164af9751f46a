// Stand-in for the Batch SDK's automatic offer listener (obfuscated name as MainFragment calls it).
package com.batch.android;

public interface e {
	/** An offer was granted automatically. */
	void a(Offer offer);
}
