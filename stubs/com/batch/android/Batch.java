// Stand-in for the Batch SDK (com.batch.android.Batch), which no registry serves. Billing answers
// "unpaid": a redeemed code is refused, a restore finds no features, no offer arrives. Only a test's
// own call (Unlock.grantForTest, deliverOfferForTest, deliverUrlCodeForTest) makes it grant anything.
package com.batch.android;

import java.util.ArrayList;
import java.util.List;

public final class Batch {

	public static final class Unlock {
		static e offerListener;
		static f urlCodeListener;
		private static Offer grantedOffer;

		public static void redeemCode(String code, BatchCodeListener listener) {
			if (grantedOffer != null) listener.onRedeemCodeSuccess(code, grantedOffer);
			else listener.onRedeemCodeFailed(code, FailReason.INVALID_CODE, new CodeErrorInfo());
		}

		public static void restore(BatchRestoreListener listener) {
			listener.onRestoreSucceed(grantedOffer != null ? grantedOffer.getFeatures() : new ArrayList<Feature>());
		}

		/** Test only: codes and restores answer with this offer from now on; null makes the stand-in unpaid again. */
		public static void grantForTest(Offer offer) {
			grantedOffer = offer;
		}

		/** Test only: hands the offer to the listener registered for automatic offers. */
		public static void deliverOfferForTest(Offer offer) {
			if (offerListener != null) offerListener.a(offer);
		}

		/** Test only: a URL holding a code was opened; the code is answered like a redeemed one. */
		public static void deliverUrlCodeForTest(String code) {
			if (urlCodeListener == null) return;
			urlCodeListener.a(code);
			if (grantedOffer != null) urlCodeListener.a(code, grantedOffer);
			else urlCodeListener.a(code, FailReason.INVALID_CODE, new g());
		}
	}
}
