/*
 * Extends BaseActivity with setup shared by its subclasses: window and orientation settings,
 * registration on ActivityStack, a context field that is valid between onCreate and onDestroy, and
 * a helper that starts another activity with optional extras.
 */
package com.zalsatec.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalsatec.ActivityStack;
import com.zalsatec.R;
import com.zalsatec.model.listener2.FragmentNavigator;
import com.zalsatec.util.helper.AppPreferences;

public abstract class BaseFragmentActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "BaseFragmentActivity";
    public Context context = null;
    public Dialog mProgressDlg = null;

    public FragmentNavigator mTransCallListener, mBtnCallListener, mSettingCallListener;

    // 个人偏好设置
    public AppPreferences mParams = AppPreferences.getInstance();

    // 第一次初始化操作
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Window features must be requested before any setContentView call, so this has to stay
        // ahead of anything a subclass does after super.onCreate.
        this.requestWindowFeature(1);
        this.setRequestedOrientation(1);
        ActivityStack.getInstance().push(this);

        context = this;
        mProgressDlg = new Dialog(context, R.style.noback_dialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // context is null after this, so code that runs later must not rely on it.
        context = null;
    }

    // 通用跳转方法
    protected void startActivityWithExtras(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        this.startActivity(intent);
    }
}
