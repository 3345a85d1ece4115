/*
 * Provides a progress dialog as a DialogFragment by building a NoBackProgressDialog that has this
 * fragment and the noback_dialog style.
 */
package com.zalsatec.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalsatec.R;

public class ProgressFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new NoBackProgressDialog(this, getActivity(), R.style.noback_dialog);
		return dialog;
	}

}
