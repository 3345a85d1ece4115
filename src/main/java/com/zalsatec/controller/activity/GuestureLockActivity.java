/*
 * Draws and checks a nine-point gesture password in one of three modes chosen by initViews: first
 * drawing of a new code, second drawing to confirm it, or checking the stored code. The mode
 * depends on the static AppContext.sGuesturePassword, which holds the first drawing between
 * passes, and on the code saved in AppPreferences. Each finished gesture reaches the GestureView
 * callback. The callback updates that state and then either calls refresh to rebuild the screen in
 * its new mode or opens AuthActivity and finishes. Wrong drawings go through showErrorGuesture,
 * which restores the screen after one second.
 */
package com.zalsatec.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.util.ActivityUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;

import java.util.ArrayList;

/**
 * 九宫格解锁
 */
public class GuestureLockActivity extends BaseKickActivity {
    Context context;
    private String savedPassword; // 原始密码
    /**
     * These link extras come from the launch intent and are passed to AuthActivity only after a
     * correct gesture, and only when linkSave is non-empty.
     */
    private String linkPerson;
    private String linkSave;
    private String linkDate;
    /**
     * True when the launch intent has the share-to-box flag; sharePaths is read only then and
     * forwarded to AuthActivity with the flag.
     */
    private boolean fromBoxShare;
    ArrayList<String> sharePaths = null;
    /**
     * 解锁的界面的UI
     */
    private TextView titleView; // 手势密码
    private TextView errorMsgView; // 错误标签
    private FrameLayout frameLayout; // gestureView 父布局
    private com.zalsatec.view.gesture.GestureView gestureView; // 手势view
    private GridView gridView;
    private GridAdapter adapter;
    private TextView userIdView; // 用户名或提示文字
    private ImageView userImage; // 头像 默认图片
    private TextView switchToLoginView; // 切换到原有登录
    private TextView jumpToSettingView; // 跳过手势密码
    /**
     * Digit string that the preview grid highlights; after the first pass it holds that drawing,
     * so "1478" lights cells 1, 4, 7 and 8.
     */
    private String selectedPoints = ""; // 记录用户选中的点
    /**
     * Set once per activity instance, so refresh does not restore it; with a count of 3, two
     * misses show 2 and then 1 left, and the third opens login.
     */
    private int remainingTries = AppConstants.gestureRetryCount; // 手势密码错误剩余可尝试的次数，用完则跳转到原有登录页面
    private View transparentView; // 错误手势密码时的透明界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_guesture_lock);
        context = this;

        Intent fromShareIntent = this.getIntent();
        fromBoxShare = fromShareIntent.getBooleanExtra("box.intent.share.to.box", false);
        linkSave = fromShareIntent.getStringExtra("box_intent_link_save");
        linkDate = fromShareIntent.getStringExtra("box_intent_link_date");
        linkPerson = fromShareIntent.getStringExtra("box_intent_link_persion");
        if (fromBoxShare) {
            sharePaths = fromShareIntent.getStringArrayListExtra("box.intent.share.to.box.paths");
        }

        this.initViews();

    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.guesture_title);
        errorMsgView = (TextView) findViewById(R.id.error_msg);
        switchToLoginView = (TextView) findViewById(R.id.switch_to_login);
        jumpToSettingView = (TextView) findViewById(R.id.jump_to_setting);
        userIdView = (TextView) findViewById(R.id.user_id);
        userImage = (ImageView) findViewById(R.id.user_image);
        gridView = (GridView) findViewById(R.id.gridview_guesture);
        transparentView = findViewById(R.id.view_Transparent);
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);

        // Re-read on every initViews call, including each refresh, so the mode follows the latest
        // saved code.
        savedPassword = AppPreferences.getInstance().getGesturePassword();

        // The pending first drawing is checked before the saved code, so confirm mode wins while
        // no code has been saved yet.
        if (!TextUtils.isEmpty(AppContext.sGuesturePassword)) { // 设置手势密码时，第二次输入手势密码
            userIdView.setText(R.string.redraw_guesture_code);
            userImage.setVisibility(View.INVISIBLE);
            switchToLoginView.setVisibility(View.GONE);
            jumpToSettingView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(savedPassword)) { // 设置手势密码时
            titleView.setText(R.string.set_guesture_code);
            userIdView.setText(R.string.draw_guesture_code);
            userImage.setVisibility(View.INVISIBLE);
            switchToLoginView.setVisibility(View.GONE);
            jumpToSettingView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
        } else { // 验证手势密码
            titleView.setText(R.string.input_guesture_code);
            userIdView.setText(AppPreferences.getInstance().getUserName());
            jumpToSettingView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
        }

        // 跳过手势密码
        jumpToSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 取消手势密码
                AppPreferences.getInstance().setGesturePassword("");
                // Skipping clears any saved code and switches the gesture feature off, then closes
                // without opening another screen.
                AppPreferences.getInstance().setGestureOpen(false);
                finish();
            }
        });

        // Giving up the gesture clears the last folder and space, the saved password and the
        // gesture code but leaves the gesture switch on; only the share extras, not the link
        // extras, go to AuthActivity.
        switchToLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 清除保存的上次访问记录
                AppPreferences.getInstance().setLastReviewedFolder("");
                AppPreferences.getInstance().setLastReviewedSpace("");
                // 先清除用户信息
                AppPreferences.getInstance().setPasswd("");
                //同时清空手势密码
                AppPreferences.getInstance().setGesturePassword("");
                //同时将手势密码开关设为打开
                AppPreferences.getInstance().setGestureOpen(true);
                Intent twoIntent = new Intent(GuestureLockActivity.this, AuthActivity.class);
                if (fromBoxShare) {
                    twoIntent.putExtra("box.intent.share.to.box", true);
                    twoIntent.putStringArrayListExtra("box.intent.share.to.box.paths", sharePaths);
                }
                startActivity(twoIntent);
                finish();
                return;
            }
        });
        // Runs on every initViews call, so each refresh builds a new GestureView and attaches it
        // to the frame.
        this.initGestureView();
    }

    private void initGestureView() {
        // 初始化界面 状态栏
        ActivityUtil.initStatusBar(this);
        frameLayout = (FrameLayout) findViewById(R.id.framelayout);
        gestureView = new com.zalsatec.view.gesture.GestureView(context, new com.zalsatec.view.gesture.GestureEvents.Callback() {
            @Override
            public void onGestureFinished(String gestureCode) {
                // Setup path: there is no saved code yet.
                if (TextUtils.isEmpty(savedPassword)) {
                    if (TextUtils.isEmpty(AppContext.sGuesturePassword)) {
                        // 记录第一次输入的密码
                        AppContext.sGuesturePassword = gestureCode;
                        // The first drawing is kept in the static field and shown on the grid;
                        // refresh then rebuilds the screen, which now lands in confirm mode.
                        selectedPoints = AppContext.sGuesturePassword;
                        // 重置点和drawlist 重新绘图
                        resetPointAndDrwaList();
                        refresh();
                    } else { // 第二次绘制 和第一次进行对比
                        // The confirmation must equal the first drawing exactly as a string.
                        if (gestureCode.equals(AppContext.sGuesturePassword)) {
                            // 重置点和drawlist 重新绘图
                            resetPointAndDrwaList();
                            // 设置密码成功
                            AppPreferences.getInstance().setGesturePassword(gestureCode);
                            // 清空sGuesturePassword
                            AppContext.sGuesturePassword = null;
                            Toast.makeText(context, R.string.set_guesture_code_success, Toast.LENGTH_SHORT).show();
                            // 设置手势密码开关为打开
                            AppPreferences.getInstance().setGestureOpen(true);
                            finish();
                        } else {
                            // 第二次输入的密码有误
                            AppContext.sGuesturePassword = null;
                            // On a mismatch the first drawing is discarded, so when the error
                            // delay ends, refresh returns to first-drawing mode and setup starts
                            // over.
                            Toast.makeText(context, R.string.set_guesture_code_failed, Toast.LENGTH_SHORT).show();
                            selectedPoints = "";
                            showErrorGuesture(gestureCode);
                        }
                    }
                } else {
                    // 当前界面为手势登录界面
                    if (savedPassword.equals(gestureCode)) {
                        // 重置点和drawlist 重新绘图
                        resetPointAndDrwaList();
                        // 跳转到登录页面
                        Intent oneIntent = new Intent(GuestureLockActivity.this, AuthActivity.class);
                        // A correct gesture opens AuthActivity, forwarding the share flag and
                        // paths when present.
                        if (fromBoxShare) {
                            oneIntent.putExtra("box.intent.share.to.box", true);
                            oneIntent.putStringArrayListExtra("box.intent.share.to.box.paths", sharePaths);
                        }
                        // Link extras are forwarded only when a save link was supplied.
                        if (!StringUtils.isEmpty(linkSave)) {
                            oneIntent.putExtra("box_intent_link_save", linkSave);
                            oneIntent.putExtra("box_intent_link_date", linkDate);
                            oneIntent.putExtra("box_intent_link_persion", linkPerson);
                        }
                        startActivity(oneIntent);
                        finish();
                        return;
                    } else {
                        showErrorGuesture(gestureCode);
                        // The error path is shown before the count drops, so the count reaches
                        // zero on the last allowed miss.
                        remainingTries--;
                        // Running out of tries clears the saved password and gesture code and
                        // opens AuthActivity in the same way as switching to login.
                        if (remainingTries < 1) {
                            // 先清除用户信息
                            AppPreferences.getInstance().setPasswd("");
                            //同时清空手势密码
                            AppPreferences.getInstance().setGesturePassword("");
                            //同时将手势密码开关设为打开
                            AppPreferences.getInstance().setGestureOpen(true);
                            Intent twoIntent = new Intent(GuestureLockActivity.this, AuthActivity.class);
                            if (fromBoxShare) {
                                twoIntent.putExtra("box.intent.share.to.box", true);
                                twoIntent.putStringArrayListExtra("box.intent.share.to.box.paths", sharePaths);
                            }
                            startActivity(twoIntent);
                            finish();
                            return;
                        }
                        // The string resource is a format with one slot for the number of tries
                        // left.
                        String errorMsg = String.format(getString(R.string.error_guesture_code), remainingTries);
                        errorMsgView.setText(errorMsg);
                        errorMsgView.setVisibility(View.VISIBLE);

                    }
                }
            }
        });

        gestureView.setParentView(frameLayout);
    }


    /**
     * Back is swallowed, so the user leaves only by drawing, skipping or switching to login.
     */
    @Override
    public void onBackPressed() {
        // 保证用户没有选择手势密码时
        // 不允许用户退回到主界面
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static first drawing keeps an unfinished setup from carrying into the next
        // instance of this screen.
        AppContext.sGuesturePassword = null;
    }

    /**
     * Preview of the nine points: each cell is blue when its number, 1 to 9, appears in
     * selectedPoints, and grey otherwise.
     */
    public class GridAdapter extends BaseAdapter {
        // 返回GridView中显示的数量
        @Override
        public int getCount() {
            return 9;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell and its holder so the layout is not inflated and searched
            // again.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(GuestureLockActivity.this, R.layout.layout_gridview_guesture_item, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_oval);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Positions 0 to 8 map to point numbers 1 to 9, each a single character, so a plain
            // contains check works; position 3 checks for "4".
            int val = 1 + position;
            String valStr = val + "";
            if (selectedPoints.contains(valStr)) {
                holder.imageView.setImageResource(R.drawable.oval_guestrue_password_blue);
            } else {
                holder.imageView.setImageResource(R.drawable.oval_guestrue_password_gray);
            }
            return convertView;
        }
    }

    class ViewHolder {
        public ImageView imageView;
    }

    /**
     * Rebuilds the whole screen through initViews, which decides the mode again from the current
     * state.
     */
    public void refresh() {
        this.initViews();
    }

    /**
     * Draws the wrong path and shows the transparent overlay; one second later it hides the
     * overlay, resets the drawing and refreshes on the UI thread.
     */
    public void showErrorGuesture(final String gestureCode) {
        transparentView.setVisibility(View.VISIBLE);
        gestureView.drawErrorPath(gestureCode);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Sleeping on a background thread keeps the error path visible without
                    // freezing the UI thread.
                    Thread.sleep(1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            transparentView.setVisibility(View.GONE);
                            // 重置点和drawlist 重新绘图
                            resetPointAndDrwaList();
                            refresh();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    public void resetPointAndDrwaList() {
        // Clears the points and paths drawn so far in the gesture view.
        gestureView.resetDrawState();
    }
}
