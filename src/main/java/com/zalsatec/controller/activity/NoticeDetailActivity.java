/*
 * Shows one notice passed in by NoticeActivity under the "notice_info" extra, with its title, body
 * and modification time, and a back button that finishes the activity.
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.Notice;

public class NoticeDetailActivity extends BaseKickActivity {

    private ImageButton backButton;
    private Notice notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_notice_detail);
        // The extra is read as a Serializable and cast to Notice; showNotice dereferences it, so
        // the launching intent must carry it.
        notice = (Notice) getIntent().getSerializableExtra("notice_info");
        showNotice();
    }

    private void showNotice() {
        TextView titleView = (TextView) findViewById(R.id.tv_notice_title);
        TextView bodyView = (TextView) findViewById(R.id.tv_notice_body);
        TextView timeView = (TextView) findViewById(R.id.tv_mtime);
        // Unlike the list rows, title and body are shown as stored, without half-width conversion.
        titleView.setText(notice.getTitle());
        bodyView.setText(notice.getBody());
        timeView.setText(notice.getMtime());
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                NoticeDetailActivity.this.finish();
            }
        });
    }

}
