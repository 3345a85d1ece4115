/*
 * Edits a read time limit for a link, where -1 stands for no limit, starting from the value in the
 * intent. A no-limit and a limit option behave as a radio pair tracked by limited, with the number
 * field enabled only for the limit option. Back validates the number into the range 1 to 99999 and
 * returns it, or -1, under the same key it was read from.
 */
package com.zalsatec.controller.activity.link;

import android.app.Activity;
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

public class ReadTimeLongActivity extends BaseKickActivity {

    private ImageView backImageView;
    /**
     * -1 is both the intent default and the no-limit value, so a missing extra opens the screen in
     * no-limit mode.
     */
    private int readTimeLong = -1;
    private boolean limited = false;
    private TextView noLimitText;
    private TextView limitText;
    private EditText timeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_read_time_long);
        Intent intent = getIntent();
        readTimeLong = intent.getIntExtra("box_intent_link_read_time_long", -1);
        initViews();
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.about_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        noLimitText = (TextView) findViewById(R.id.tv_no_limit);
        limitText = (TextView) findViewById(R.id.tv_read_time_long);
        timeEdit = (EditText) findViewById(R.id.et_read_time_long);
        // Sets a numeric keyboard; the text is still parsed and range-checked in onBackPressed.
        timeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView Tv_title = (TextView) findViewById(R.id.tv_title);
        // Any value other than -1, including 0, starts in limit mode with that number in the
        // field.
        if (readTimeLong == -1) {
            setUnchecked(limitText);
            setChecked(noLimitText);
            timeEdit.setEnabled(false);
            limited = false;
        } else {
            setUnchecked(noLimitText);
            setChecked(limitText);
            timeEdit.setText(readTimeLong + "");
            timeEdit.setEnabled(true);
            limited = true;
        }
        noLimitText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the flag, drawables and enabled state change; the typed number stays in the
                // field for when limit is picked again.
                if (limited) {
                    limited = false;
                    setUnchecked(limitText);
                    setChecked(noLimitText);
                    timeEdit.setEnabled(false);
                }
            }
        });

        limitText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is filled in here, so picking limit with an empty field makes back show
                // a toast until a number is typed.
                if (!limited) {
                    setUnchecked(noLimitText);
                    setChecked(limitText);
                    timeEdit.setEnabled(true);
                    limited = true;
                }
            }
        });
    }


    private void setCheckDrawable(int id, TextView textView) {
        Drawable drawable = AppContext.getInstance().getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    private void setUnchecked(TextView textView) {
        setCheckDrawable(R.drawable.item_privilege_detail_checkbox_normal, textView);
    }

    private void setChecked(TextView textView) {
        setCheckDrawable(R.drawable.item_privilege_detail_checkbox_selected, textView);
    }

    @Override
    public void onBackPressed() {
        // Starts at -1 so the no-limit choice returns -1 without reading the field.
        int timeLong = -1;
        if (limited) {
            String timeString = timeEdit.getText().toString();
            if (StringUtils.isEmpty(timeString)) {
                Toast.makeText(ReadTimeLongActivity.this, R.string.link_read_long_can_not_null,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Input such as 1234567890123 overflows int and throws, and gets the same upper-bound
            // message as a value just above 99999.
            try {
                timeLong = Integer.parseInt(timeString);
            } catch (NumberFormatException e) {
                // too many digits to fit an int
                Toast.makeText(ReadTimeLongActivity.this, R.string.link_limit_times_long_less_than_99999,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Accepted range is 1 to 99999: 0 gives the greater-than-zero toast and 100000 the
            // upper-bound toast, and each failure keeps the screen open.
            if (timeLong <= 0) {
                Toast.makeText(ReadTimeLongActivity.this, R.string.link_limit_times_long_greater_than_0,
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (timeLong > 99999) {
                Toast.makeText(ReadTimeLongActivity.this, R.string.link_limit_times_long_less_than_99999,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Intent passwordIntent = new Intent();
        passwordIntent.putExtra("box_intent_link_read_time_long", timeLong);
        // The result code is RESULT_CANCELED even on success; the value travels only in the extra.
        setResult(Activity.RESULT_CANCELED, passwordIntent);
        finish();
    }
}
