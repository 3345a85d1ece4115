/*
 * Presents the library toggle as checked or unchecked: setChecked calls setToggleOn or
 * setToggleOff, and isChecked reads the inherited toggleOn field.
 */
package com.zalsatec.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zcw.togglebutton.ToggleButton;

/** The settings switch; setChecked sets the state without telling the listener. */
public class WToggleButton extends ToggleButton {
    public WToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked) {
        if (checked) setToggleOn();
        else setToggleOff();
    }

    public boolean isChecked() {
        return toggleOn;
    }
}
