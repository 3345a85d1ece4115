/*
 * An oval GradientDrawable, the shape set once in the constructor; the fill colour is left to the
 * caller.
 */
package com.zalsatec.view;

import android.graphics.drawable.GradientDrawable;

/** The round background behind a user's initial; setColor picks the user's colour. */
public class AvatarDrawable extends GradientDrawable {
    public AvatarDrawable() {
        setShape(OVAL);
    }
}
