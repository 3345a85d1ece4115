/*
 * A CheckBox that draws R.drawable.selector_check_switch as its button, so its checked state looks
 * like a switch.
 */
package com.zalsatec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.zalsatec.R;

/** A check box drawn as an on/off switch. */
public class CheckSwitchButton extends CheckBox {
    public CheckSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(R.drawable.selector_check_switch);
    }
}
