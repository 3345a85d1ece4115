/*
 * Adds four rows to a BottomSheetMenu, each of whose actions calls one method of the listener. The
 * Runnables read the listener field at tap time, so it can be set after the menu is built, and a
 * tap with no listener set does nothing.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.util.AttributeSet;

import com.zalsatec.R;

/** The sign-in screen's "more" menu: foreign number sign-in, server settings, register, password. */
public class AuthOperationMoreMenu extends BottomSheetMenu {
    private OnOperationMenuListener listener;

    public AuthOperationMoreMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rows are added in this order: foreign number, settings, register, find password.
        addItem(R.string.auth_menu_foreign_number, new Runnable() {
            public void run() { if (listener != null) listener.loginForeignNumber(); }
        });
        addItem(R.string.auth_menu_setting, new Runnable() {
            public void run() { if (listener != null) listener.setting(); }
        });
        addItem(R.string.auth_menu_regist, new Runnable() {
            public void run() { if (listener != null) listener.regist(); }
        });
        addItem(R.string.auth_menu_find_password, new Runnable() {
            public void run() { if (listener != null) listener.findPassword(); }
        });
    }

    public void setOnOperationMenuListener(OnOperationMenuListener l) {
        this.listener = l;
    }

    public interface OnOperationMenuListener {
        void loginForeignNumber();

        void setting();

        void regist();

        void findPassword();
    }
}
