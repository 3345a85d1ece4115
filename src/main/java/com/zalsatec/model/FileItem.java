/*
 * Pairs a local File with a selection flag; java.io.File is Serializable, so the whole item
 * serializes.
 */
package com.zalsatec.model;

import java.io.File;
import java.io.Serializable;

/** A local document offered for upload. */
public class FileItem implements Serializable {
    public File file;
    public boolean selected;

    public FileItem(File file) {
        this.file = file;
    }
}
