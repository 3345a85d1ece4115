/*
 * Holds one local media file for the upload picker, adding a capture time, a grouping key and a
 * group index to the inherited path and selection flags.
 */
package com.zalsatec.model;

/** A local media file in the upload picker; items with the same key share an index (group). */
public class FileEntry extends SelectableFile {
    public String time;
    private final String key;
    private int index;

    public FileEntry(String path, String time, boolean checked, boolean selected, String key) {
        this.path = path;
        this.time = time;
        this.checked = checked;
        this.selected = selected;
        this.key = key;
    }

    public String getKey() { return key; }
    /**
     * Returns the text after the last slash; a path with no slash is returned whole, since
     * lastIndexOf gives -1 and the substring starts at 0.
     */
    public String getName() { return path.substring(path.lastIndexOf('/') + 1); }
    public void setIndex(int index) { this.index = index; }
}
