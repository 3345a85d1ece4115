/*
 * Edits a watermark string received in the intent: save returns the field's text under the same
 * key with result code 1202 and closes, while back, from the toolbar or the system, closes with
 * 1203 and no data, dropping the edit.
 */
package com.zalsatec.controller.activity.link;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;

public class ReadWatermarkActivity extends BaseKickActivity {

    /**
     * The back control is a TextView in this layout, not an image.
     */
    private TextView backImageView;
    private TextView saveText;
    private EditText watermarkEdit;
    private String watermark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_watermark);

        Intent intent = getIntent();
        watermark = intent.getStringExtra("box_intent_link_read_watermark");
        initViews();

    }

    private void initViews() {
        backImageView = (TextView) findViewById(R.id.about_back);
        saveText = (TextView) findViewById(R.id.tv_save);
        watermarkEdit = (EditText) findViewById(R.id.et_read_water_mark);
        watermarkEdit.setText(watermark);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        saveText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The text is returned as typed, so an empty string is also a valid result.
                String waterMark = watermarkEdit.getText().toString();
                Intent waterMarkIntent = new Intent();
                waterMarkIntent.putExtra("box_intent_link_read_watermark", waterMark);
                setResult(1202, waterMarkIntent);
                finish();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // With a null data intent, the code 1203 is all the caller gets to tell a cancel from a
        // save.
        setResult(1203, null);
        finish();
    }

}
