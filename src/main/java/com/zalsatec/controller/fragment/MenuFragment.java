/*
 * Side menu with two radio groups, one for the admin role and one for the member role, shown
 * according to the stored user role. Every menu button reports both clicks and checked changes to
 * this fragment: a click closes the menu and resets a collection button's icon, while a change to
 * checked asks MainActivity to switch to that button's screen. onPending adds an update marker to
 * both collection buttons, and clicking a collection button removes that button's marker.
 */
package com.zalsatec.controller.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalsatec.R;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.task.PendingFilePoller;
import com.zalsatec.util.helper.AppPreferences;

public class MenuFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        PendingFilePoller.PendingListener {
    private MainActivity mainActivity;
    private RadioButton userRadio;
    private RadioGroup normalGroup;
    private RadioButton normalDiskRadio;
    private RadioButton normalFileRadio;
    private RadioButton normalShareRadio;
    private RadioButton normalReceivedRadio;
    private RadioButton normalCollectionRadio;
    private RadioButton normalTransportRadio;
    private RadioButton normalSettingRadio;

    private RadioGroup managerGroup;
    private RadioButton managerDiskRadio;
    private RadioButton managerCollectionRadio;
    private RadioButton managerTransportRadio;
    private RadioButton managerSettingRadio;

    private AppPreferences settings = AppPreferences.getInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means this menu can only be attached to a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lenovocloud_menu, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // normal
        userRadio = (RadioButton) view.findViewById(R.id.slidemenu_user);
        // The user entry shows the stored user name as its text.
        userRadio.setText(settings.getUserName());
        normalGroup = (RadioGroup) view.findViewById(R.id.normal_button_group);
        normalDiskRadio = (RadioButton) view.findViewById(R.id.normal_menu_disk);
        normalFileRadio = (RadioButton) view.findViewById(R.id.normal_menu_personalfile);
        normalShareRadio = (RadioButton) view.findViewById(R.id.normal_menu_personalshare);
        normalReceivedRadio = (RadioButton) view.findViewById(R.id.normal_menu_receivedshare);
        normalCollectionRadio = (RadioButton) view.findViewById(R.id.normal_menu_collection);
        normalTransportRadio = (RadioButton) view.findViewById(R.id.normal_menu_transport);
        normalSettingRadio = (RadioButton) view.findViewById(R.id.normal_menu_setting);

        // manager
        managerGroup = (RadioGroup) view.findViewById(R.id.manager_button_group);
        managerDiskRadio = (RadioButton) view.findViewById(R.id.manager_menu_disk);
        managerCollectionRadio = (RadioButton) view.findViewById(R.id.manager_menu_collection);
        managerTransportRadio = (RadioButton) view.findViewById(R.id.manager_menu_transport);
        managerSettingRadio = (RadioButton) view.findViewById(R.id.manager_menu_setting);

        // A radio that is already checked stays checked when clicked, so re-clicking the current
        // entry fires only onClick and simply closes the menu without switching screens.
        normalDiskRadio.setOnClickListener(this);
        normalDiskRadio.setOnCheckedChangeListener(this);

        normalFileRadio.setOnClickListener(this);
        normalFileRadio.setOnCheckedChangeListener(this);

        normalShareRadio.setOnClickListener(this);
        normalShareRadio.setOnCheckedChangeListener(this);

        normalReceivedRadio.setOnClickListener(this);
        normalReceivedRadio.setOnCheckedChangeListener(this);

        normalCollectionRadio.setOnClickListener(this);
        normalCollectionRadio.setOnCheckedChangeListener(this);

        normalTransportRadio.setOnClickListener(this);
        normalTransportRadio.setOnCheckedChangeListener(this);

        normalSettingRadio.setOnClickListener(this);
        normalSettingRadio.setOnCheckedChangeListener(this);

        managerDiskRadio.setOnClickListener(this);
        managerDiskRadio.setOnCheckedChangeListener(this);

        managerCollectionRadio.setOnClickListener(this);
        managerCollectionRadio.setOnCheckedChangeListener(this);

        managerTransportRadio.setOnClickListener(this);
        managerTransportRadio.setOnCheckedChangeListener(this);

        managerSettingRadio.setOnClickListener(this);
        managerSettingRadio.setOnCheckedChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a role change stored meanwhile is applied when the menu is shown
        // again.
        updateGroupVisibility();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        mainActivity.closeMenu();

        // Setting only the left icon removes the update marker that onPending placed on the right.
        Drawable icon = getResources().getDrawable(R.drawable.slidemenu_collection);
        if (view.getId() == R.id.normal_menu_collection) {
            normalCollectionRadio.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } else if (view.getId() == R.id.manager_menu_collection) {
            managerCollectionRadio.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

    }


    public void updateGroupVisibility() {
        String role = settings.getUserRole();
        // A role of admin shows the manager group and member shows the normal group; any other or
        // empty role leaves both groups as the layout defines them.
        if (!TextUtils.isEmpty(role) && "admin".equals(role)) {
            // admin
            managerGroup.setVisibility(View.VISIBLE);
            normalGroup.setVisibility(View.GONE);

        } else if (!TextUtils.isEmpty(role) && "member".equals(role)) {
            // member
            managerGroup.setVisibility(View.GONE);
            normalGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean check) {
        // Checking one radio in a group unchecks the previous one, giving one false and one true
        // event; only the true event switches screens.
        if (!check) {
            return;
        }

        switch (arg0.getId()) {
            // The normal disk, collection, transport and setting entries pass the manager ids, so
            // both roles open the same screens for these; personal file, personal share and
            // received share pass their own ids. An id not listed does nothing.
            case R.id.normal_menu_disk:
                mainActivity.switchFragment(R.id.manager_menu_disk);
                break;
            case R.id.normal_menu_personalfile:
                mainActivity.switchFragment(R.id.normal_menu_personalfile);
                break;
            case R.id.normal_menu_personalshare:
                mainActivity.switchFragment(R.id.normal_menu_personalshare);
                break;
            case R.id.normal_menu_receivedshare:
                mainActivity.switchFragment(R.id.normal_menu_receivedshare);
                break;
            case R.id.normal_menu_collection:
                mainActivity.switchFragment(R.id.manager_menu_collection);
                break;
            case R.id.normal_menu_transport:
                mainActivity.switchFragment(R.id.manager_menu_transport);
                break;
            case R.id.normal_menu_setting:
                mainActivity.switchFragment(R.id.manager_menu_setting);
                break;
            case R.id.manager_menu_disk:
                mainActivity.switchFragment(R.id.manager_menu_disk);
                break;
            case R.id.manager_menu_collection:
                mainActivity.switchFragment(R.id.manager_menu_collection);
                break;
            case R.id.manager_menu_transport:
                mainActivity.switchFragment(R.id.manager_menu_transport);
                break;
            case R.id.manager_menu_setting:
                mainActivity.switchFragment(R.id.manager_menu_setting);
                break;
        }

    }

    @Override
    public void onPending(FavoriteFile file) {
        // Both collection buttons get the marker whichever group is visible, so switching roles
        // keeps it.
        Drawable leftIcon = getResources().getDrawable(R.drawable.slidemenu_collection);
        Drawable rightIcon = getResources().getDrawable(R.drawable.collection_fragment_update_icon);
        normalCollectionRadio.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, rightIcon, null);
        managerCollectionRadio.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, rightIcon, null);
    }
}
