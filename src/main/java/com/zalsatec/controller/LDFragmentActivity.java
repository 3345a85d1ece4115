/*
 * Gives the file fragments one host activity to call back into: they ask it to hide or show the
 * bottom bar, switch fragment, open or close the side menu, finish, and load thumbnails. The bar
 * and switch hooks do nothing here, so a fragment may call them on any host. The side menu is a
 * tagged fragment with its own back stack entry, so pressing back removes it the same way
 * closeMenu does.
 */
package com.zalsatec.controller;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.zalsatec.controller.fragment.MenuFragment;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.image.ImageLoader;

/**
 * Base of the screens that host the file fragments: the fragments reach the bottom bar, the side
 * menu, fragment switching and the exit path through it. Screens with a tab bar override the bar
 * and switching hooks.
 */
public class LDFragmentActivity extends BaseActivity {
    /**
     * The one tag that ties openMenu and closeMenu to the same fragment and the same back stack
     * entry.
     */
    private static final String MENU_TAG = "side_menu";
    /**
     * Starts as true and is changed only through setExitApp; it is protected so subclasses can
     * read the flag.
     */
    protected boolean exitApp = true;

    /** Hook: screens with a bottom tab bar hide it while a fragment is in edit mode. */
    public void hideBottomBar() {
    }

    /** Hook: screens with a bottom tab bar show it again after edit mode. */
    public void showBottomBar() {
    }

    /** Hook: screens with several fragments switch to the one of the menu id. */
    public void switchFragment(int menuId) {
    }

    public void setExitApp(boolean exit) {
        exitApp = exit;
    }

    /**
     * Ends only this activity, through finish().
     */
    public void onFinishApp() {
        finish();
    }

    /** Shows the side menu (MenuFragment) over the content; back or closeMenu removes it. */
    public void openMenu() {
        // The tag lookup turns a repeated call into a no-op, so a double tap never stacks two
        // menus or two back stack entries.
        if (getSupportFragmentManager().findFragmentByTag(MENU_TAG) == null) {
            // The menu is added over android.R.id.content so it covers the whole screen.
            // commitAllowingStateLoss lets the call go through even after the state has been
            // saved, but the change can then be lost when the activity is restored.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MenuFragment(), MENU_TAG)
                    .addToBackStack(MENU_TAG).commitAllowingStateLoss();
        }
    }

    public void closeMenu() {
        Fragment menu = getSupportFragmentManager().findFragmentByTag(MENU_TAG);
        // Popping by name with POP_BACK_STACK_INCLUSIVE removes the menu entry itself and any
        // entry added after it. When no menu is shown, nothing is popped.
        if (menu != null) {
            getSupportFragmentManager().popBackStack(MENU_TAG, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** Loads the server thumbnail of a file into the icon. */
    public void loadImage(FileEntity file, ImageView view) {
        ImageLoader.loadThumbnail(this, file, 0, view, null);
    }

    /** Loads a local picture (path on the device) into the icon, at thumbnail size. */
    public void loadLocalImage(String path, ImageView view) {
        ImageLoader.loadImage(this, path, 0, view);
    }
}
