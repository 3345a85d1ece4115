/*
 * Hosts the received-share and sent-share file browsers as fragments in one container and switches
 * between them by menu id. ShareTabs creates both FileBrowserFragment instances only for users who
 * are neither in the admin role nor in guest mode; otherwise the screen stays empty. Each browser
 * is registered as a listener on the TransmissionManager singleton, which is released in
 * onDestroy. Back is handed to the visible fragment when it implements BackPressListener.
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.controller.fragment.FileBrowserFragment;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.helper.AppPreferences;

import java.util.ArrayList;

public class ShareSpaceActivity extends LDFragmentActivity {

	private FrameLayout contentLayout;
	private FragmentManager fragmentManager;
	private AppPreferences appConfig;

	private ShareTabs tabs;
    private Fragment  currentFragment;
    public TransmissionManager mTransmissionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sharespace);
		contentLayout = (FrameLayout)findViewById(R.id.content);
		appConfig = AppPreferences.getInstance();

		fragmentManager=getSupportFragmentManager();
		tabs=new ShareTabs();
        mTransmissionManager = TransmissionManager.getInstance();

		showInitialFragments();
	}

	/**
	 * 添加所有fragment，最后添加的保持显示
	 * */
	private void showInitialFragments(){
		
		// All fragments are added in one transaction, and each earlier one is hidden as the next
		// is shown. With the order share_in, share_out, only the share_out browser stays visible.
		// With an empty list, currentFragment remains null.
		FragmentTransaction transaction=fragmentManager.beginTransaction();
		for(Fragment fragment:tabs.fragments){
			transaction.add(R.id.content,fragment);
			if(currentFragment!=null){
				transaction.hide(currentFragment);
			}

			if (fragment instanceof FileBrowserFragment)
				mTransmissionManager.addListener((FileBrowserFragment)fragment);

			transaction.show(fragment);
			currentFragment=fragment;
		}
		// Allows the commit even after the activity state has been saved.
		transaction.commitAllowingStateLoss();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the singleton obtained in onCreate.
        if (mTransmissionManager != null)
            mTransmissionManager.release(true);
    }

	/**
	 * 切换显示的fragment
	 * */
	@Override
	public void switchFragment(int menuId){
		FragmentTransaction transaction=fragmentManager.beginTransaction();
		// fragmentForMenu returns null for unknown ids, and the fields are null for admin or guest
		// users. Either way containsFragment fails and the visible fragment stays unchanged.
		Fragment fragment=tabs.fragmentForMenu(menuId);
		if(!tabs.containsFragment(fragment)){
			return;
		}

		if(currentFragment!=null){
			transaction.hide(currentFragment);
		}

		transaction.show(fragment);
		currentFragment=fragment;
		transaction.commitAllowingStateLoss();
		// Tells the browser which menu id selected it, after the switch has been committed.
		if (currentFragment instanceof FileBrowserFragment) {
            ((FileBrowserFragment) currentFragment).updateSpaceTabs(menuId);
        }
	}

    @Override
    public void onBackPressed() {
        if(currentFragment instanceof  MainActivity.BackPressListener) {
            ((MainActivity.BackPressListener) currentFragment).handleBack();
        }else{
            finish();
        }
    }

	@Override
	public void onFinishApp() {
		finish();
	}

    class ShareTabs {
        FileBrowserFragment sharedInFragment;
        FileBrowserFragment sharedOutFragment;

        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        ShareTabs() {
            // For admin or guest users both fields stay null and the fragment list stays empty.
            if (!"admin".equals(appConfig.getUserRole()) && !appConfig.isGuestMode()) {
                sharedOutFragment = new FileBrowserFragment();
                sharedOutFragment.setPathType("share_out");

                sharedInFragment = new FileBrowserFragment();
                sharedInFragment.setPathType("share_in");
            }


            if (!"admin".equals(appConfig.getUserRole()) && !appConfig.isGuestMode()) {
                fragments.add(sharedInFragment);
                fragments.add(sharedOutFragment);
            }
        }

        public Fragment fragmentForMenu(int menuId) {
            switch (menuId) {
                case R.id.normal_menu_personalshare:
                    return sharedOutFragment;
                case R.id.normal_menu_receivedshare:
                    return sharedInFragment;
            }
            return null;
        }

        /**
         * Compares by identity; null never matches, since only created fragments are added to the
         * list.
         */
        boolean containsFragment(Fragment fragment) {
            for (Fragment candidate : fragments) {
                if (fragment == candidate) {
                    return true;
                }
            }
            return false;
        }
    }

}
