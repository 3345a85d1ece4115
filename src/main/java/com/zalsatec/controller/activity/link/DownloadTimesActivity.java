/*
 * Lets the user switch a per-link count limit on or off and enter the count. timesType chooses
 * between download (0) and view (1) wording. Two text rows act as radio options through checkbox
 * drawables, and limitEnabled holds which one is active. On back, the count is validated and
 * returned under the same extra key, or -1 when no limit is set.
 */
package com.zalsatec.controller.activity.link;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.util.helper.StringUtils;

public class DownloadTimesActivity extends BaseKickActivity {
    private ImageView backImage;
    private TextView noPasswordText;
    private TextView passwordText;
    private EditText passwordEdit;
    /**
     * -1 means no limit, both in the incoming extra and in the returned one.
     */
    private int downloadTimes = -1;
    private int timesType = 0; //0-下载限制，1-查看限制
    private boolean limitEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_download_times);
        downloadTimes = getIntent().getIntExtra("box_intent_link_dowanload_times", -1);
        // A missing extra gives -1, which matches neither title branch, so the layout's own text
        // stays.
        timesType = getIntent().getIntExtra("box_intent_link_dowanload_times_type", -1);

        initViews();
    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });
        noPasswordText = (TextView) findViewById(R.id.tv_no_password);
        passwordText = (TextView) findViewById(R.id.tv_password);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        // Restricts the keyboard to digits, but a long entry can still exceed the int range, which
        // onBackPressed handles.
        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        TextView titleView = (TextView) findViewById(R.id.activity_title);

        if (timesType == 0) {
            titleView.setText(R.string.link_set_download_times);
            passwordText.setText(R.string.link_limit_download_times);
        } else if (timesType == 1) {
            titleView.setText(R.string.link_set_read_times);
            passwordText.setText(R.string.link_limit_read_times);
        }

        // The initial radio state follows the incoming count, which is also prefilled into the
        // field when a limit exists.
        if (downloadTimes == -1) {
            setNormalIcon(passwordText);
            setSelectedIcon(noPasswordText);
            passwordEdit.setEnabled(false);
            limitEnabled = false;
        } else {
            setNormalIcon(noPasswordText);
            setSelectedIcon(passwordText);
            passwordEdit.setText(downloadTimes + "");
            passwordEdit.setEnabled(true);
            limitEnabled = true;
        }

        noPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option acts only when it changes the state, so tapping the option that is
                // already active does nothing.
                if (limitEnabled) {
                    limitEnabled = false;
                    setNormalIcon(passwordText);
                    setSelectedIcon(noPasswordText);
                    passwordEdit.setEnabled(false);
                }
            }
        });

        passwordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!limitEnabled) {
                    setNormalIcon(noPasswordText);
                    setSelectedIcon(passwordText);
                    passwordEdit.setEnabled(true);
                    limitEnabled = true;
                }
            }
        });

    }

    private void applyDrawable(int drawableId, TextView textView) {
        Drawable normalIcon = AppContext.getInstance().getResources().getDrawable(drawableId);
        // setCompoundDrawables draws with the drawable's own bounds, so without setting them the
        // icon would have no size.
        normalIcon.setBounds(0, 0, normalIcon.getMinimumWidth(), normalIcon.getMinimumHeight());
        textView.setCompoundDrawables(normalIcon, null, null, null);
    }

    private void setNormalIcon(TextView textView) {
        applyDrawable(R.drawable.item_privilege_detail_checkbox_normal, textView);
    }

    private void setSelectedIcon(TextView textView) {
        applyDrawable(R.drawable.item_privilege_detail_checkbox_selected, textView);
    }

    /**
     * Each invalid entry shows a toast and returns early, keeping the screen open until the value
     * is fixed or the limit is switched off.
     */
    @Override
    public void onBackPressed() {
        int times = -1;
        if (limitEnabled) {
            String timesStr = passwordEdit.getText().toString();
            if (StringUtils.isEmpty(timesStr)) {
                Toast.makeText(this, R.string.link_times_can_not_null, Toast.LENGTH_SHORT).show();
                return;
            }

            int timesValue;
            try {
                // For example, "0" fails the positive check, "100000" fails the upper bound, and
                // "99999" is accepted. Overflowing input is caught here with the same message as
                // the upper bound.
                timesValue = Integer.parseInt(timesStr);
            } catch (NumberFormatException e) {
                // 数字过长，超出int范围
                Toast.makeText(this, R.string.link_limit_times_less_than_99999, Toast.LENGTH_SHORT).show();
                return;
            }
            if (timesValue <= 0) {
                Toast.makeText(this, R.string.link_limit_times_greater_than_0, Toast.LENGTH_SHORT).show();
                return;
            }

            if (timesValue > 99999) {
                Toast.makeText(this, R.string.link_limit_times_less_than_99999, Toast.LENGTH_SHORT).show();
                return;
            }

            times = timesValue;
        }
        Intent intent = new Intent();
        intent.putExtra("box_intent_link_dowanload_times", times);
        // Result code 0 is used both when a count is set and when the limit is off.
        setResult(0, intent);
        finish();
    }
}
