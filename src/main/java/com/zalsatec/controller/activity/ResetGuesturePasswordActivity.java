/*
 * Checks a drawn gesture against the one stored in AppPreferences, then either turns gesture lock
 * off or lets the user set a gesture again. initViews reads the intent flag and the saved gesture,
 * styles the screen, and builds a GestureView in the container whose callback compares each
 * finished pattern. A match clears the stored gesture and finishes. A mismatch blocks input for
 * one second while the error is shown, then rebuilds the view through refresh.
 */
package com.zalsatec.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.view.gesture.GestureEvents;
import com.zalsatec.view.gesture.GestureView;

/**
 * 验证手势密码界面
 */
public class ResetGuesturePasswordActivity extends BaseKickActivity {
    private TextView titleView;
    private TextView errorMsgView;
    private TextView switchToLoginView;
    private TextView userIdView;
    private ImageView userImage;

    private GestureView gestureView;
    private FrameLayout gestureContainer;
    private Context context;
    private View transparentView;

    /**
     * 要确定的旧手势密码
     */
    private String savedPassword;

    /**
     * 单纯验证,而不展示下一步
     */
    private boolean checkOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_guesture_lock);
        this.context = this;
        initViews();
    }

    private void initViews() {
        // True means a match only turns gesture lock off; false means the user goes on to
        // GuestureLockActivity afterwards.
        checkOnly = getIntent().getBooleanExtra("box_intent_check_guesture", false);
        // Read again on each refresh, so the comparison uses the value stored when the view was
        // last rebuilt.
        savedPassword = AppPreferences.getInstance().getGesturePassword();
        //控件
        titleView = (TextView) findViewById(R.id.guesture_title);
        errorMsgView = (TextView) findViewById(R.id.error_msg);
        switchToLoginView = (TextView) findViewById(R.id.switch_to_login);
        userIdView = (TextView) findViewById(R.id.user_id);
        userImage = (ImageView) findViewById(R.id.user_image);
        transparentView = findViewById(R.id.view_Transparent);

        //设置控件样式
        errorMsgView.setVisibility(View.GONE);
        switchToLoginView.setVisibility(View.GONE);
        userImage.setVisibility(View.INVISIBLE);
        userIdView.setText(R.string.check_guesture_code);


        //容器
        gestureContainer = (FrameLayout) findViewById(R.id.framelayout);

        /**
         * 初始化GestureView
         */
        gestureView = new GestureView(context, new GestureEvents.Callback() {
            @Override
            public void onComplete(String password) {
                // Both outcomes of a match clear the stored gesture. Only checkOnly also switches
                // the gesture setting off; the other path starts GuestureLockActivity before
                // finishing.
                if (savedPassword.equals(password)) {
                    resetPointAndDrwaList();
                    if (checkOnly) {
                        //清空
                        AppPreferences.getInstance().setGesturePassword("");
                        AppPreferences.getInstance().setGestureOpen(false);
                        Toast.makeText(context, R.string.check_guesture_code_success_off_guesture, Toast.LENGTH_SHORT).show();
                    } else {
                        AppPreferences.getInstance().setGesturePassword("");
                        Intent intent = new Intent(ResetGuesturePasswordActivity.this, GuestureLockActivity.class);
                        startActivity(intent);
                        Toast.makeText(context, R.string.check_guesture_code_success, Toast.LENGTH_SHORT).show();
                    }

                    finish();
                } else {
                    Toast.makeText(context, R.string.check_guesture_code_failed, Toast.LENGTH_SHORT).show();
                    showErrorGuesture(password);
                }
            }
        });
        gestureView.setParentView(gestureContainer);
    }

    public void refresh() {
        initViews();
    }

    /**
     * 显示错误手势密码,一秒后改回原始状态
     */
    public void showErrorGuesture(String password) {
        // Shown before the error display and hidden again only in the delayed runnable, so it
        // covers the whole one-second error period.
        transparentView.setVisibility(View.VISIBLE);//使其不可点击
        gestureView.showError(password);

        // The one-second wait runs on a plain thread so the UI thread is not blocked; the view
        // changes are posted back with runOnUiThread because views may only be touched there.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            transparentView.setVisibility(View.GONE);
                            resetPointAndDrwaList();
                            // refresh reruns initViews, which creates a new GestureView in the
                            // same container and rereads the intent and preferences.
                            refresh();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 重新绘制
     */
    public void resetPointAndDrwaList() {
        gestureView.reset();
    }
}
