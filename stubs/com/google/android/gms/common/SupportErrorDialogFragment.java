// Stand-in for Play services' SupportErrorDialogFragment: a support DialogFragment showing a given dialog.
package com.google.android.gms.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SupportErrorDialogFragment extends DialogFragment {
	private Dialog myDialog;

	public static SupportErrorDialogFragment newInstance(Dialog dialog) {
		SupportErrorDialogFragment fragment = new SupportErrorDialogFragment();
		fragment.myDialog = dialog;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (myDialog != null) return myDialog;
		// Recreated without its dialog (e.g. after rotation): nothing to show.
		setShowsDialog(false);
		return super.onCreateDialog(savedInstanceState);
	}
}
