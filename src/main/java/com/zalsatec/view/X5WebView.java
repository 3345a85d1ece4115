/*
 * Extends the imported WebView only to make it focusable, including in touch mode, as soon as it
 * is built.
 */
package com.zalsatec.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/** The web view of the 3D preview; it takes focus so the page gets key and touch input. */
public class X5WebView extends WebView {
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
