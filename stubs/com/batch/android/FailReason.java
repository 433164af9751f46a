// Stand-in for the Batch SDK's FailReason.
package com.batch.android;

public enum FailReason {
	INVALID_CODE
}
