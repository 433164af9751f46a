// Stand-in for the Batch SDK's CodeErrorInfo (details of a refused code; the stand-in has none).
package com.batch.android;

public class CodeErrorInfo {
}
