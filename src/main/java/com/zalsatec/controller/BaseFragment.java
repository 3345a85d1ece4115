/*
 * Supplies a fragment base class that implements FragmentNavigator with empty methods and offers a
 * shared name check. onAttach records the host activity as context and, when the host implements
 * FragmentNavigator, also as listener, so subclasses can reach the activity through it. checkName
 * uses context for its dialog strings, so onAttach must have run before checkName is called.
 */
package com.zalsatec.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.FragmentNavigator;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;

import java.util.List;
import java.util.Map;

public class BaseFragment extends Fragment implements View.OnClickListener,
        FragmentNavigator {
    /**
     * Stays null if the host activity does not implement FragmentNavigator; in that case onAttach
     * only logs an error.
     */
    public FragmentNavigator listener;
    public Context context = null;

    public long clickTime = 0;
    public AppPreferences params = AppPreferences.getInstance();

    /**
     * Empty bodies mean that a fragment which does not override a navigator method ignores that
     * call.
     */
    @Override
    public void addFragmentToStack(String path) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if (activity instanceof FragmentNavigator) {
            listener = (FragmentNavigator) activity;
        } else {
            Log.e(getTag(), "the main activity must be implement IBtnCallListener");
        }
    }

    /**
     * The lifecycle overrides below only call super and add no behaviour.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void refreshFileList() {

    }

    @Override
    public void addFragmentToStack(FileEntity file) {

    }

    @Override
    public void transferCurrentDirAllFile(List<Map<String, Object>> datas) {

    }

    @Override
    public void transferUploadTask(Map<String, Object> task, boolean ssh) {

    }

    @Override
    public void noticeFragmentCreateFolder() {

    }

    @Override
    public void transferFragment(FragmentNavigator mTransCallListener) {

    }

    /**
     * 统一检查名字规则
     */
    public boolean checkName(String name, boolean isDirectory) {
        // 不允许的字符，中英文都包括
        String bad = "＜＞？＂／：＼＊｜/\\:*?\"<>|";
        // An empty name shows a message chosen by isDirectory and returns false before any
        // character is scanned.
        if (StringUtils.isEmpty(name)) {
            if (isDirectory) {
                CommonUtils.showErrorDialog(context,
                        context.getString(R.string.info),
                        context.getString(R.string.edit_dir_null));
            } else {
                CommonUtils.showErrorDialog(context,
                        context.getString(R.string.info),
                        context.getString(R.string.edit_file_null));
            }

            return false;
        } else {
            // Each character is tested against bad, which holds both the ASCII and the full-width
            // forms of the forbidden symbols, and the first hit stops the scan. For example "a/b"
            // fails at '/', while "report.txt" passes every character and returns true.
            for (char letter : name.toCharArray()) {
                if (bad.contains(letter + "")) {
                    // Both branches show the same edit_file_dir_error message, so isDirectory does
                    // not change the text here.
                    if (isDirectory) {
                        CommonUtils
                                .showErrorDialog(
                                        context,
                                        context.getString(R.string.info),
                                        context.getString(R.string.edit_file_dir_error));
                    } else {
                        CommonUtils
                                .showErrorDialog(
                                        context,
                                        context.getString(R.string.info),
                                        context.getString(R.string.edit_file_dir_error));
                    }
                    return false;
                }
            }
            // Reached only when no character matched bad.
            return true;
        }
    }


}
