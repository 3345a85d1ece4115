/*
 * Shows the settings screen, putting the private-settings widget and the help widget into two
 * panels. A pad is locked to landscape and shows the top bar and both panels side by side, with
 * the left one taking 30 percent of the display width. Its arrow image toggles mFull, which hides
 * the left panel and tells the help widget to redraw. A phone is locked to portrait, hides the
 * arrow, top bar and right panel, and makes both panels full display width.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsatec.R;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.Tools;

public class SettingActivity extends Activity {
    private static final String TAG = "SettingActivity";

    private PrivateWidget mPrivateWidget = null;
    private HelpWidget mHelpWidget = null;
    private LinearLayout mEditLayout = null;
    private LinearLayout mHelpLayout = null;
    private View mAreaLeft = null;
    private View mAreaRight = null;
    private View mTopLayout = null;

    // 参数
    private Params mParams = null;
    private int FILL_PARENT = WindowManager.LayoutParams.FILL_PARENT;
    private ImageView mMoveImg = null;
    /**
     * True while the pad layout hides the left panel and the help widget fills the screen.
     */
    private boolean mFull = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_setting);

        mParams = new Params(this);

        // pad横屏，手机竖屏
        if (Tools.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mAreaLeft = this.findViewById(R.id.setting_left);
        mAreaRight = this.findViewById(R.id.setting_right);
        mTopLayout = this.findViewById(R.id.setting_layout_main_top);

        // 初始化私密选项的数据
        mPrivateWidget = new PrivateWidget(this, mParams);
        mEditLayout = (LinearLayout) this.findViewById(R.id.layout_setting_private);
        // Each container is emptied first so it holds only the widget's view, stretched to fill
        // it.
        mEditLayout.removeAllViews();
        mEditLayout.addView(mPrivateWidget.getView(),
                new LinearLayout.LayoutParams(FILL_PARENT, FILL_PARENT));

        // 加入帮助
        mHelpWidget = new HelpWidget(this);
        mHelpLayout = (LinearLayout) this.findViewById(R.id.setting_layout_help);
        mHelpLayout.removeAllViews();
        mHelpLayout.addView(mHelpWidget.getView(),
                new LinearLayout.LayoutParams(FILL_PARENT, FILL_PARENT));

        // pad尺寸下的移动(普通手机没有)
        mMoveImg = (ImageView) findViewById(R.id.setting_img_move);
        if (!Tools.isPad(this)) {
            mMoveImg.setVisibility(View.GONE);
        }
        mMoveImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is flipped before doMove, which reads it to choose the new state.
                mFull = !mFull;
                doMove();
            }
        });
        setArea();
        // pad尺寸
        if (Tools.isPad(this)) {
            mTopLayout.setVisibility(View.VISIBLE);
            mAreaRight.setVisibility(View.VISIBLE);
        } else {
            mTopLayout.setVisibility(View.GONE);
            mAreaRight.setVisibility(View.GONE);
        }
    }

    // PAD
    private void doMove() {
        if (mHelpWidget != null) {
            // The help widget is told the new mode before the left panel is shown or hidden.
            mHelpWidget.refreshPage(mFull);
        }
        if (mFull) {
            mMoveImg.setImageResource(R.drawable.drag_right);
            mAreaLeft.setVisibility(View.GONE);
        } else {
            mMoveImg.setImageResource(R.drawable.drag_left);
            mAreaLeft.setVisibility(View.VISIBLE);
        }
    }

    // 设置左右区域
    private void setArea() {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();

        if (Tools.isPad(this)) {
            // Left panel takes 30 percent and the right panel the rest; a 1280-pixel display gives
            // 1280*30/100 = 384 and 896. Multiplying before dividing keeps the integer result
            // exact up to that final truncation.
            int width = (display.getWidth() * 30 / 100);
            int widthRight = display.getWidth() - width;
            LinearLayout.LayoutParams linearParams = null;
            // 左侧面板调整
            linearParams = (android.widget.LinearLayout.LayoutParams) mAreaLeft
                    .getLayoutParams();
            linearParams.width = width;
            mAreaLeft.setLayoutParams(linearParams);
            // 右侧面板调整
            linearParams = null;
            linearParams = (android.widget.LinearLayout.LayoutParams) mAreaRight
                    .getLayoutParams();
            linearParams.width = widthRight;
            mAreaRight.setLayoutParams(linearParams);
        } else {
            LinearLayout.LayoutParams linearParams = null;
            // 左侧面板调整
            linearParams = (android.widget.LinearLayout.LayoutParams) mAreaLeft
                    .getLayoutParams();
            // Both panels get the full display width; the right one is hidden on phones anyway.
            linearParams.width = display.getWidth();
            mAreaLeft.setLayoutParams(linearParams);
            // 右侧面板调整
            linearParams = null;
            linearParams = (android.widget.LinearLayout.LayoutParams) mAreaRight
                    .getLayoutParams();
            linearParams.width = display.getWidth();
            mAreaRight.setLayoutParams(linearParams);
        }
    }

}
