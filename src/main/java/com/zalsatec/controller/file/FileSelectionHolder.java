/*
 * Holds one file list and an integer mode in static fields that any code in the process can set
 * and read later. setSelection replaces both together and keeps the given list reference.
 */
package com.zalsatec.controller.file;

import com.zalsatec.model.FileEntity;

import java.util.ArrayList;

/**
 * 静态保存一组文件及其模式
 *
 */
public class FileSelectionHolder {
    private static ArrayList<FileEntity> selectedFiles;
    private static int selectionMode;

    public static void setSelection(ArrayList<FileEntity> files, int mode) {
        selectedFiles = files;
        selectionMode = mode;
    }

    public static ArrayList<FileEntity> getSelectedFiles() {
        return selectedFiles;
    }

    public static int getSelectionMode() {
        return selectionMode;
    }
}
