/*
 * A loading dialog as a DialogFragment; both the fragment and its dialog are non-cancelable, so
 * only code can dismiss it.
 */
package com.zalsatec.controller.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalsatec.R;

public class ProgressFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new Dialog(getActivity(), R.style.noback_dialog) {{
            setContentView(R.layout.loading_dialog_content_view);
            setCancelable(false);
        }};
    }
}
