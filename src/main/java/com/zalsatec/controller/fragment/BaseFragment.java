/*
 * Base fragment that receives connectivity-change callbacks and ignores them unless a subclass
 * overrides onNetworkChanged.
 */
package com.zalsatec.controller.fragment;

import android.support.v4.app.Fragment;

import com.zalsatec.model.trans.internal.ConnectivtyChangedReceiver.ConnectionListener;

public class BaseFragment extends Fragment implements ConnectionListener {
    @Override
    public void onNetworkChanged() {
    }
}
