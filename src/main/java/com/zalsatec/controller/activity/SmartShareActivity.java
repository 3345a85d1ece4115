/*
 * Opens either with a new ShareLinkInfo built from defaults or with an existing one from the
 * intent, binds its fields to the form, and writes the form back into it on submit. New links go
 * out through CreateLinkRequest; existing ones are copied into a LinkInfo and sent with
 * GetShareTask. Both use one callback. On code 200 it parses the reply into a ShareLinkInfo and
 * replaces this screen with SharelinkMenuActivity showing that link; otherwise it shows the
 * server's message.
 */
package com.zalsatec.controller.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.api.query.GetShareTask;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.controller.activity.menu.SharelinkMenuActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.link.ShareLinkInfo;
import com.zalsatec.model.listener2.ApiCallback;
import com.zalsatec.net.request.api.link.CreateLinkRequest;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.util.DateUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Settings of a smart share link (a tracked link of a previewable file): name, expiry (at most 90
 * days), who may open it, download, open reminders and a note. Creates or updates the link, then
 * opens the share menu with it, as the share menu does for its own new links.
 */
public class SmartShareActivity extends BaseKickActivity implements View.OnClickListener {
    /**
     * A position in this array is the receiverSetting value: 0 for none, 1 for email or phone, 2
     * for captcha. onCreate and submit both map through it.
     */
    private static final int[] RECEIVER_BUTTONS = {R.id.rb_receiver_none, R.id.rb_receiver_email_phone, R.id.rb_receiver_captcha};
    private FileEntity file;
    private boolean isNewLink;
    private ShareLinkInfo link;
    private EditText nameEdit, descriptionEdit;
    private TextView expirationText;
    private RadioGroup receiverGroup;
    private CheckBox downloadCheck, remindCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_smart_share);
        file = (FileEntity) getIntent().getSerializableExtra("box_intent_fileentity");
        isNewLink = getIntent().getBooleanExtra("box_intent_link_new_link", true);
        Object history = getIntent().getSerializableExtra("box_intent_link_history_link_info");
        // An existing link is edited only when the intent is not for a new link and carries a
        // ShareLinkInfo; in every other case the new-link defaults are used. When the stored link
        // has its own file, that file replaces the one from the intent.
        if (!isNewLink && history instanceof ShareLinkInfo) {
            link = (ShareLinkInfo) history;
            if (link.fileEntity != null) file = link.fileEntity;
        } else {
            link = new ShareLinkInfo();
            link.name = DateUtil.formatDateTime(System.currentTimeMillis()) + getString(R.string.text_title_end_smartshare);
            // New links start as "p" only. submit adds "r" when the download box is checked.
            link.privilege = "p";
            link.password = StringUtils.randomLetters();
            link.passwordMode = 1;
            // The default expiry comes from the preferences, capped at 90 days. For example, a
            // preference of 180 gives 90, so the expiry is now plus 90 × 86400000 ms, formatted as
            // a date.
            long days = Math.min(AppPreferences.getInstance().getLinkDefaultExpiration(), 90);
            link.expiration = DateUtil.formatDate(System.currentTimeMillis() + days * 86400000L);
        }
        // Set in both branches so the link always points to the file shown here. file must be
        // non-null at this point, because fileId is read from it.
        link.fileEntity = file;
        link.fileId = file.fileId;

        ((TextView) findViewById(R.id.activity_title)).setText(R.string.link_share_link_smartshare);
        nameEdit = (EditText) findViewById(R.id.et_link_name);
        descriptionEdit = (EditText) findViewById(R.id.et_link_description);
        expirationText = (TextView) findViewById(R.id.tv_expiration);
        receiverGroup = (RadioGroup) findViewById(R.id.rg_receiver_setting);
        downloadCheck = (CheckBox) findViewById(R.id.cb_allow_download);
        remindCheck = (CheckBox) findViewById(R.id.cb_link_remind);
        ((TextView) findViewById(R.id.tv_create_link)).setText(isNewLink ? R.string.link_create_link : R.string.link_save_link);
        for (int id : new int[]{R.id.back, R.id.rel_expiration, R.id.tv_create_link}) {
            findViewById(id).setOnClickListener(this);
        }

        nameEdit.setText(link.name);
        descriptionEdit.setText(link.description);
        // Clamping to the range 0 to 2 makes an out-of-range stored value select the nearest
        // button instead of throwing. For example, 5 selects captcha and -1 selects none.
        receiverGroup.check(RECEIVER_BUTTONS[Math.max(0, Math.min(2, link.receiverSetting))]);
        // privilege must be non-null here; the download box is checked when it contains "r".
        downloadCheck.setChecked(link.privilege.contains("r"));
        // For a file that cannot be downloaded, the box is disabled but keeps its stored state.
        downloadCheck.setEnabled(file.canDownload());
        remindCheck.setChecked(link.remindEnabled);
        refreshExpiration();
    }

    private void refreshExpiration() {
        // An empty expiration means the link never expires, and the "for ever" text is shown.
        if (StringUtils.isEmpty(link.expiration)) expirationText.setText(R.string.for_ever);
        else expirationText.setText(DateUtil.formatExpiration(DateUtil.normalizeDate(link.expiration), this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.rel_expiration) {
            Calendar c = Calendar.getInstance();
            if (!StringUtils.isEmpty(link.expiration)) {
                // Takes the first ten characters of the normalized date as year-month-day and
                // splits them on "-". Calendar months start at 0, hence the minus 1.
                String[] d = DateUtil.normalizeDate(link.expiration).substring(0, 10).split("-");
                c.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
            }
            DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // The picker's month starts at 0, so it is increased by 1 and zero-padded to
                    // the yyyy-MM-dd form.
                    String date = String.format("%d-%02d-%02d", year, month + 1, day);
                    // A date more than 90 days away is rejected with a toast, and the previous
                    // expiration stays.
                    if (DateUtil.daysUntil(date) > 90) {
                        Toast.makeText(SmartShareActivity.this, getString(R.string.link_expiration_more_than,
                                DateUtil.formatValidDays(SmartShareActivity.this, 90)), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    link.expiration = date;
                    refreshExpiration();
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // The minimum date is set just before now so that today can still be picked.
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 5000);
            dialog.show();
        } else if (id == R.id.tv_create_link) {
            submit();
        }
    }

    private void submit() {
        String name = nameEdit.getText().toString();
        // An empty name field keeps the name the link already has.
        if (!StringUtils.isEmpty(name)) link.name = name;
        link.description = descriptionEdit.getText().toString();
        // Maps the checked button back to its index. If no button matches, receiverSetting stays
        // as it was.
        for (int i = 0; i < RECEIVER_BUTTONS.length; i++) {
            if (receiverGroup.getCheckedRadioButtonId() == RECEIVER_BUTTONS[i]) link.receiverSetting = i;
        }
        // Replaces the whole privilege string with either "rp" or "p".
        link.privilege = downloadCheck.isChecked() ? "rp" : "p";
        link.remindEnabled = remindCheck.isChecked();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onResponse(int code, JSONObject obj) {
                if (code == 200) {
                    ShareLinkInfo created = ShareLinkInfo.fromJson(obj);
                    // The file is set again on the parsed link so the menu screen has it.
                    created.fileEntity = file;
                    Intent intent = new Intent(SmartShareActivity.this, SharelinkMenuActivity.class);
                    intent.putExtra("box_intent_fileentity", file);
                    intent.putExtra("box_intent_create_link_type", 3);
                    // Opens the menu for an existing link, using the server's copy of it.
                    intent.putExtra("box_intent_link_new_link", false);
                    intent.putExtra("box_intent_link_share_link_info", created);
                    startActivity(intent);
                    // Switches with no animation. Finishing here means back from the menu does not
                    // return to this form.
                    overridePendingTransition(0, 0);
                    finish();
                } else if (obj != null && !StringUtils.isEmpty(obj.optString("message"))) {
                    Toast.makeText(SmartShareActivity.this, obj.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        };
        if (isNewLink) {
            AsyncOperationEngine.execute(new CreateLinkRequest(link, callback));
        } else {
            // An existing link is updated by its code with the fields the update request reads.
            LinkInfo update = new LinkInfo();
            update.deliveryCode = update.code = link.linkCode;
            update.neid = update.neId = link.fileId;
            update.name = link.name;
            update.mode = link.privilege;
            update.password = link.password;
            update.expiration = link.expiration;
            // downloadLimit and loginRequired are not on this form, so the stored values are sent
            // back unchanged.
            update.downloadLimit = link.downloadLimit;
            update.staffOnly = link.loginRequired;
            AsyncOperationEngine.execute(new GetShareTask(update, callback));
        }
    }
}
