/*
 * Runs the settings screen for a common share link: it shows the current values, lets the user
 * change each one, then sends them to the server and returns the server's link to the caller.
 * Values come first from defaults, then from a passed-in link or from the file's latest link
 * fetched in the background, then from the account's link policy. All of these arrive in any order
 * and write the same fields (expiration, password, downloadTimes, the checkboxes), and each ends
 * with refreshViews, so the screen always shows the last writer. Password and download limit are
 * edited in child screens whose results come back through onActivityResult.
 */
package com.zalsatec.controller.activity.link;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.api.query.GetFileInfoTask;
import com.zalsatec.api.query.GetListTask;
import com.zalsatec.api.query.GetShareTask;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.listener2.ApiCallback;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.MoveFileTask;
import com.zalsatec.util.DateUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.BitFlags;
import com.zalsatec.util.helper.StringUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings of a common (non-security) share link: name, expiry, password, download limit, preview
 * and staff-only. Creates a new link or updates the one given, and returns it to the caller under
 * "box_intent_link_share_link_info", as the security link screen does.
 */
public class ShareLinkActivity extends BaseKickActivity implements View.OnClickListener {
    private FileEntity file;
    private boolean isNewLink;
    private LinkInfo link = new LinkInfo();
    private AppPreferences settings = AppPreferences.getInstance();
    private EditText nameEdit;
    private TextView expirationText, passwordText, downloadTimesText;
    private CheckBox previewCheck, staffOnlyCheck;
    private String expiration;
    /**
     * New links start with a random password, so a password is shown unless the user or a loaded
     * link clears it.
     */
    private String password = StringUtils.randomLetters();
    /**
     * -1 means no download limit; refreshViews and onActivityResult both treat -1 that way.
     */
    private int downloadTimes = -1;
    /**
     * 0 means the policy sets no cap; it stays 0 until loadLinkPolicy reads one.
     */
    private int maxValidDays = 0;
    private boolean forcePassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_share_link);
        file = (FileEntity) getIntent().getSerializableExtra("FileToShare");
        // Callers may pass the file under either extra name; the second is only read when the
        // first is absent.
        if (file == null) file = (FileEntity) getIntent().getSerializableExtra("box_intent_fileentity");
        isNewLink = getIntent().getBooleanExtra("box_intent_link_new_link", false);
        // Kept as Object so the instanceof test below can turn a missing or wrongly typed extra
        // into "no history".
        Object history = getIntent().getSerializableExtra("box_intent_link_history_link_info");

        ((TextView) findViewById(R.id.activity_title)).setText(R.string.link_title);
        nameEdit = (EditText) findViewById(R.id.et_link_name);
        expirationText = (TextView) findViewById(R.id.tv_expiration);
        passwordText = (TextView) findViewById(R.id.tv_password);
        downloadTimesText = (TextView) findViewById(R.id.tv_download_times);
        previewCheck = (CheckBox) findViewById(R.id.csb_allow_preview);
        staffOnlyCheck = (CheckBox) findViewById(R.id.csb_staff_only);
        TextView createText = (TextView) findViewById(R.id.tv_create_link);
        createText.setText(isNewLink ? R.string.link_create_link : R.string.link_save_link);
        for (int id : new int[]{R.id.back, R.id.rel_expiration, R.id.rel_password, R.id.rel_download_times, R.id.tv_create_link}) {
            findViewById(id).setOnClickListener(this);
        }

        // The default expiry is a count of days turned into milliseconds; for example, a default
        // of 7 gives now + 604800000 ms, formatted as a date.
        expiration = DateUtil.formatDate(System.currentTimeMillis() + settings.getLinkDefaultExpiration() * 86400000L);
        link.name = DateUtil.formatDateTime(System.currentTimeMillis()) + getString(R.string.link_name_end);
        // Preview can only be offered, and starts checked, when bit 1 of the file's permissions is
        // set.
        previewCheck.setEnabled(BitFlags.isBit1(file.permissions));
        previewCheck.setChecked(BitFlags.isBit1(file.permissions));
        if (history instanceof LinkInfo) {
            showLink((LinkInfo) history);
        } else if (!isNewLink) {
            // The file's latest link, as the security link screen loads it.
            AsyncOperationEngine.execute(new GetListTask(file.neId, 0, 1, new GetListTask.Callback() {
                @Override
                public void onResult(int code, JSONObject obj) {
                    JSONArray arr = obj != null ? obj.optJSONArray("result") : null;
                    // A failed call, null body or empty list leaves the defaults on screen.
                    if (code == 200 && arr != null && arr.length() > 0) showLink(LinkInfo.fromJson(arr.optJSONObject(0)));
                }
            }));
        }
        // For a new link, or before the fetch returns, this shows the generated "date-time +
        // suffix" name.
        nameEdit.setText(link.name);
        refreshViews();
        // Runs for every mode, so the policy may also change the password of a link loaded for
        // editing.
        loadLinkPolicy();
    }

    /**
     * Copies a stored link into the screen state; code is kept so that submit can send it back as
     * deliveryCode.
     */
    private void showLink(LinkInfo info) {
        link.code = info.code;
        link.name = info.name;
        // An empty expiration becomes null, which refreshViews shows as "forever".
        expiration = StringUtils.isEmpty(info.expiration) ? null : DateUtil.normalizeDate(info.expiration);
        password = info.password;
        downloadTimes = info.restDownloads;
        // Preview stays unchecked when the file lacks permission bit 1, even if the stored link
        // allows it.
        previewCheck.setChecked(info.canPreview && BitFlags.isBit1(file.permissions));
        staffOnlyCheck.setChecked(info.onlyStaff);
        nameEdit.setText(link.name);
        refreshViews();
    }

    /** The account's link rules: the longest validity and whether a password is required. */
    private void loadLinkPolicy() {
        // Asks for the account's settings list and reads only the entries named delivery_max_valid
        // and delivery_need_pwd; each entry's first value is used.
        AsyncOperationEngine.execute(new MoveFileTask("1", AppContext.accountId + "", null, new MoveFileTask.MoveFileCallback() {
            @Override
            public void onResult(int code, JSONObject obj) {
                JSONArray content = obj != null ? obj.optJSONArray("content") : null;
                // Without a 200 response and a content array, both policy fields keep their
                // defaults (no cap, password optional).
                if (code != 200 || content == null) return;
                for (int i = 0; i < content.length(); i++) {
                    JSONObject item = content.optJSONObject(i);
                    JSONArray values = item.optJSONArray("values");
                    if (values == null || values.length() == 0) continue;
                    if ("delivery_max_valid".equals(item.optString("name"))) {
                        maxValidDays = Integer.parseInt(values.opt(0).toString());
                    } else if ("delivery_need_pwd".equals(item.optString("name"))) {
                        forcePassword = Boolean.parseBoolean(values.opt(0).toString());
                        // When a password is required and none is set, one is generated so the
                        // link can still be created.
                        if (forcePassword && StringUtils.isEmpty(password)) password = StringUtils.randomLetters();
                    }
                }
                // Only new links get a shorter expiry, and only when the cap is below the default;
                // for example, a default of 30 with a cap of 7 sets the expiry to now + 7 days.
                if (isNewLink && maxValidDays > 0 && maxValidDays < settings.getLinkDefaultExpiration()) {
                    expiration = DateUtil.formatDate(System.currentTimeMillis() + maxValidDays * 86400000L);
                }
                refreshViews();
            }
        }));
    }

    /**
     * Turns the state into text on screen; it is called after every change, so this is the only
     * place the labels are written.
     */
    private void refreshViews() {
        if (expiration != null) expirationText.setText(DateUtil.formatExpiration(expiration, this));
        else expirationText.setText(R.string.for_ever);
        if (StringUtils.isEmpty(password)) passwordText.setText(R.string.none);
        else passwordText.setText(password);
        if (downloadTimes == -1) downloadTimesText.setText(R.string.link_download_time_no_limit);
        else downloadTimesText.setText(String.valueOf(downloadTimes));
        // Without real-name authentication, staff-only is forced on and locked; because this runs
        // on every refresh, it also overrides a loaded link's setting.
        if (!settings.isRealNameAuthentication()) {
            staffOnlyCheck.setChecked(true);
            staffOnlyCheck.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            // Cancels without data, so the caller keeps its previous link.
            setResult(RESULT_CANCELED, null);
            finish();
        } else if (id == R.id.rel_expiration) {
            Calendar c = Calendar.getInstance();
            // The picker opens at the current expiry, read from its first ten characters as
            // year-month-day; with no expiry it opens at today.
            if (expiration != null) {
                String[] d = expiration.substring(0, 10).split("-");
                // Calendar months count from 0, so the stored month is lowered by one.
                c.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
            }
            DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // The picker's month is 0-based, so month 0 is written as "01".
                    String date = String.format("%d-%02d-%02d", year, month + 1, day);
                    // A date beyond the policy cap is refused with a toast, and the previous
                    // expiry is kept.
                    if (maxValidDays > 0 && DateUtil.daysUntil(date) > maxValidDays) {
                        Toast.makeText(ShareLinkActivity.this, getString(R.string.link_expiration_more_than,
                                DateUtil.formatValidDays(ShareLinkActivity.this, maxValidDays)), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    expiration = date;
                    refreshViews();
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // The minimum is set a few seconds before now, so today stays at or after it and can
            // be picked.
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 5000);
            dialog.show();
        } else if (id == R.id.rel_password) {
            Intent intent = new Intent(this, PasswordSettingActivity.class);
            intent.putExtra("box_intent_link_password_setting_isforcepassword", forcePassword);
            intent.putExtra("box_intent_link_password_setting_password", password);
            // Request codes 900 and 1001 are matched in onActivityResult.
            startActivityForResult(intent, 900);
        } else if (id == R.id.rel_download_times) {
            Intent intent = new Intent(this, DownloadTimesActivity.class);
            intent.putExtra("box_intent_link_dowanload_times", downloadTimes);
            intent.putExtra("box_intent_link_dowanload_times_type", 0);
            startActivityForResult(intent, 1001);
        } else if (id == R.id.tv_create_link) {
            submit();
        }
    }

    /**
     * Copies the screen state into link and sends it; new links go through GetFileInfoTask and
     * existing ones through GetShareTask, both with the same callback.
     */
    private void submit() {
        String name = nameEdit.getText().toString();
        // An empty name field falls back to the same generated name used in onCreate.
        link.name = StringUtils.isEmpty(name)
                ? DateUtil.formatDateTime(System.currentTimeMillis()) + getString(R.string.link_name_end) : name;
        // LinkInfo carries several fields under two names; each pair gets the same value here.
        link.neId = link.neid = file.neId;
        link.deliveryCode = link.code;
        link.expiration = expiration;
        link.password = password;
        // The mode is "rp" when preview is checked and "r" otherwise, and the same value is put in
        // remark.
        link.remark = link.mode = previewCheck.isChecked() ? "rp" : "r";
        link.restDownloads = link.downloadLimit = downloadTimes;
        link.onlyStaff = link.staffOnly = staffOnlyCheck.isChecked();
        // security stays 0, since this screen only handles common links.
        link.security = 0;
        link.extraInfo = "";
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onResponse(int code, JSONObject obj) {
                // On 200 the server's copy of the link, with the file attached, goes back to the
                // caller and the screen closes.
                if (code == 200) {
                    LinkInfo result = LinkInfo.fromJson(obj);
                    result.file = file;
                    Intent data = new Intent();
                    data.putExtra("box_intent_link_share_link_info", result);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (obj != null && !StringUtils.isEmpty(obj.optString("message"))) {
                    Toast.makeText(ShareLinkActivity.this, obj.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        };
        AsyncOperationEngine.execute(isNewLink ? new GetFileInfoTask(link, callback) : new GetShareTask(link, callback));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen closed without data changes nothing.
        if (data == null) return;
        if (requestCode == 900) {
            password = data.getStringExtra("box_intent_link_password_setting_password");
        } else if (requestCode == 1001) {
            // A missing count falls back to -1, which means no limit.
            downloadTimes = data.getIntExtra("box_intent_link_dowanload_times", -1);
        }
        refreshViews();
    }
}
