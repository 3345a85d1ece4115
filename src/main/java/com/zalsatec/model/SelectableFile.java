/*
 * Carries a picker file's path, two selection flags and an optional attached Serializable payload.
 */
package com.zalsatec.model;

import java.io.Serializable;

/** A local or remote file shown in a picker, with its selection state. */
public class SelectableFile implements Serializable {
    public String path;
    public boolean checked;
    public boolean selected;
    private Serializable file;

    public boolean isChecked() {
        // True when either flag is set, e.g. checked false with selected true still reads as
        // checked.
        return checked || selected;
    }

    /** Sets both flags, since isChecked reads either. */
    public void setChecked(boolean checked) {
        this.checked = this.selected = checked;
    }

    public Serializable getFile() {
        return file;
    }

    public void setFile(Serializable file) {
        this.file = file;
    }
}
