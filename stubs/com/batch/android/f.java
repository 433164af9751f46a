// Stand-in for the Batch SDK's URL code listener (obfuscated name as MainFragment calls it).
package com.batch.android;

public interface f {
	/** A URL holding a code was opened. */
	void a(String code);

	/** The URL's code was redeemed. */
	void a(String code, Offer offer);

	/** The URL's code was refused. */
	void a(String code, FailReason reason, g info);
}
