/*
 * Gives subclasses a shared base fragment: the host activity is kept as context and cast to a
 * button-callback listener on attach, and a stopped flag follows the onStop/onResume pair. The
 * callback and click methods are empty, so a subclass overrides only what it needs. The name check
 * reports a bad name in an info dialog and returns false, so callers only need the boolean.
 */
package com.zalsatec.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsatec.R;
import com.zalsatec.callback.BtnCallListener;
import com.zalsatec.util.AccountValidator;
import com.zalsatec.util.ConfigManager;
import com.zalsatec.util.NetworkUtils;

import java.util.List;
import java.util.Map;

public class BaseFragment extends Fragment implements View.OnClickListener, BtnCallListener {
    // the activity which implements interface
    public BtnCallListener btnCallListener;
    /**
     * True from onStop until the next onResume, false before the first stop.
     */
    public boolean stopped = false;
    /**
     * Null until onAttach, so isValidName needs the fragment to be attached first.
     */
    public Context context = null;

    public long lastUpdateTime = 0;

    /**
     * The singleton is fetched once, when the fragment is constructed.
     */
    public ConfigManager configManager = ConfigManager.getInstance();

    @Override
    public void onCall() {
    }

    @Override
    public void onMessage(String str) {
    }

    @Override
    public void onListLoaded(List fileInfos) {
    }

    @Override
    public void onMapLoaded(Map infos, boolean nodata) {
    }

    /**
     * Returns true only for a non-empty name that contains none of / \ : * ? " < > |. Otherwise it
     * shows a dialog and returns false. For example, "a:b" shows the edit_file_dir_error message
     * and returns false.
     */
    public boolean isValidName(String name, boolean isDir) {
        if (AccountValidator.isEmpty(name)) {
            if (isDir) {
                NetworkUtils.showInfoDialog(this.context, context.getString(R.string.info),
                        context.getString(R.string.edit_dir_null));
            } else {
                NetworkUtils.showInfoDialog(this.context, context.getString(R.string.info),
                        context.getString(R.string.edit_file_null));
            }
        } else if (name.indexOf("/") != -1 || name.indexOf("\\") != -1 || name.indexOf(":") != -1
                || name.indexOf("*") != -1 || name.indexOf("?") != -1 || name.indexOf("\"") != -1
                || name.indexOf("<") != -1 || name.indexOf(">") != -1 || name.indexOf("|") != -1) {
            // The same message is shown for both directories and files.
            if (isDir) {
                NetworkUtils.showInfoDialog(this.context, context.getString(R.string.info),
                        context.getString(R.string.edit_file_dir_error));
            } else {
                NetworkUtils.showInfoDialog(this.context, context.getString(R.string.info),
                        context.getString(R.string.edit_file_dir_error));
            }
        } else {
            return true;
        }
        // Reached by both rejecting branches after their dialog has been shown.
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // If the activity does not implement the interface, the cast fails and is caught here.
        // btnCallListener then stays null and only an error is logged.
        try {
            this.btnCallListener = (BtnCallListener) activity;
        } catch (Exception e) {
            Log.e(getTag(), "the main activity must be implement IBtnCallListener");
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so that subclasses can see the fragment is visible again.
        stopped = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set after the superclass call and kept until onResume clears it.
        stopped = true;
    }

}
