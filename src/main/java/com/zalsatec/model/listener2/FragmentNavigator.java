/*
 * Contract for a fragment host: push a fragment by name or by file, request folder creation or a
 * list refresh, and pass along directory rows, upload tasks or another navigator.
 */
package com.zalsatec.model.listener2;

import com.zalsatec.model.FileEntity;

import java.util.List;
import java.util.Map;

/**
 * fragment事件监听器
 */
public interface FragmentNavigator {

    public void addFragmentToStack(String fragmentName);

    public void addFragmentToStack(FileEntity file);

    public void noticeFragmentCreateFolder();

    public void refreshFileList();

    public void transferCurrentDirAllFile(List<Map<String, Object>> list);

    public void transferUploadTask(Map<String, Object> task, boolean isAdd);

    public void transferFragment(FragmentNavigator fragment);

}
