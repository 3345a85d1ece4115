/*
 * Shows a pull-down menu for creating a share link to one file entity and sends each choice to the
 * screen that builds it. addChildView reads the entity and two feature flags from the intent,
 * inflates the rows and decides which rows are visible; onClick handles the taps. When the entity
 * has needLinkSetting, each link kind goes to its own settings activity. Otherwise it goes to
 * SharelinkMenuActivity with a numeric type: 1 for common, 2 for security, 3 for smart share.
 * Every path that leaves the menu finishes it, so the menu never stays beneath the next screen.
 */
package com.zalsatec.controller.activity.menu;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.net.request.api.JsonRequest;
import com.zalsatec.controller.activity.BaseMenuActivity;
import com.zalsatec.controller.activity.SmartShareActivity;
import com.zalsatec.controller.activity.link.LinkHistoryActivity;
import com.zalsatec.controller.activity.link.ShareLinkActivity;
import com.zalsatec.controller.activity.link.ShareSecurityLinkActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateLinkMenuActivity extends BaseMenuActivity
        implements View.OnClickListener {
    /**
     * The entity the link is for, read from the "box_intent_fileentity" extra. Every click path
     * and the visibility checks read it, so that extra must be present.
     */
    private FileEntity fileEntity;
    private TextView cancelText;
    private RelativeLayout commonLinkLayout;
    private RelativeLayout securityLinkLayout;
    private RelativeLayout smartShareLinkLayout;
    private RelativeLayout historyLinkLayout;
    /**
     * Feature flags from the intent that allow the security and smart share rows; they are passed
     * unchanged to the link history screen.
     */
    private boolean securityLinkOpen = false;
    private boolean smartShareOpen = false;

    /**
     * Fills mPulldownMenu with the create-link rows. The rows are looked up only after the
     * inflated layout has been added, because findViewById searches the activity's own view
     * hierarchy.
     */
    @Override
    public void addChildView() {
        fileEntity = (FileEntity) getIntent().getSerializableExtra("box_intent_fileentity");
        securityLinkOpen = getIntent().getBooleanExtra("box_intent_is_open_security_link", false);
        smartShareOpen = getIntent().getBooleanExtra("box_intent_is_open_smartshare_link", false);
        View view = View.inflate(this, R.layout.layout_menu_create_link, null);
        mPulldownMenu.addView(view);
        commonLinkLayout = (RelativeLayout)findViewById(R.id.rel_common_link);
        securityLinkLayout = (RelativeLayout)findViewById(R.id.rel_serurity_link);
        smartShareLinkLayout = (RelativeLayout)findViewById(R.id.rel_smartshare_link);
        cancelText = (TextView)findViewById(R.id.tv_menu_cancel);
        historyLinkLayout = (RelativeLayout)findViewById(R.id.rel_history_link);

        commonLinkLayout.setOnClickListener(this);
        securityLinkLayout.setOnClickListener(this);
        smartShareLinkLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        historyLinkLayout.setOnClickListener(this);

        // Guests get none of the three create rows. Otherwise the common row is always shown. The
        // security row needs its flag, an "ent" path type and an entity that is not shared. The
        // smart share row needs its flag plus a file whose name FileTypeUtils accepts as
        // previewable.
        if(!AppPreferences.getInstance().isGuestMode()) {
            commonLinkLayout.setVisibility(View.VISIBLE);

            if (securityLinkOpen && fileEntity.pathType.equals("ent") && !fileEntity.isShared) {
                securityLinkLayout.setVisibility(View.VISIBLE);
            }

            if (smartShareOpen && fileEntity.isFile() && FileTypeUtils.isPreviewable(fileEntity.name)) {
                smartShareLinkLayout.setVisibility(View.VISIBLE);
            }
        }

        // The history row depends only on whether the entity already has a linkId, so it appears
        // for guests too.
        if (!TextUtils.isEmpty(fileEntity.linkId)){
            historyLinkLayout.setVisibility(View.VISIBLE);
        } else {
            historyLinkLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_common_link:
                // needLinkSetting chooses between the full settings screen and the quick share
                // menu with link type 1.
                if(fileEntity.needLinkSetting) {
                    toSettingLinkPage(ShareLinkActivity.class);
                } else {
                    openShareLinkMenu(fileEntity, 1, true);
                }
                break;
            // Opens the history list with the entity and both feature flags, then closes the menu.
            case R.id.rel_history_link:
                Intent intent = new Intent(this, LinkHistoryActivity.class);
                intent.putExtra("box_intent_link_history_file", fileEntity);
                intent.putExtra("box_intent_is_open_security_link", securityLinkOpen);
                intent.putExtra("box_intent_is_open_smartshare_link", smartShareOpen);
                startActivity(intent);
                finish();
                break;
            case R.id.rel_serurity_link:
                // A security link needs download permission on the entity; without it only a toast
                // is shown and the menu stays open.
                if (fileEntity.canDownload()) {
                    if (fileEntity.needLinkSetting) {
                        toSettingLinkPage(ShareSecurityLinkActivity.class);
                    } else {
                        openShareLinkMenu(fileEntity, 2, true);
                    }
                } else {
                    Toast.makeText(CreateLinkMenuActivity.this, R.string.link_no_download_privilege_security,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rel_smartshare_link:
                // Without real-name authentication, the user is warned that statistics emails
                // cannot be received. Confirming still creates the smart share link through the
                // same needLinkSetting choice as toSmareShareLink, and cancelling does nothing.
                if(!AppPreferences.getInstance().isRealNameAuthentication()) {
                    DialogUtils.showDialog(this, true, R.string.text_account_no_email_check_ok, true,
                            R.string.text_account_no_email_check_cancel,
                            R.string.text_account_no_email_check,
                            R.layout.layout_dialog_content_smartshare_email_no_check,
                            R.color.dialog_blue_pressed, new DialogUtils.DialogViewBinder() {
                                @Override
                                public void bindView(View contentView) {
                                    TextView titleView = (TextView) contentView.findViewById(R.id.tv_content);
                                    TextView errorInfoView = (TextView) contentView.findViewById(R.id.tv_error_info);
                                    titleView.setText(R.string.text_can_not_receive_statistics_email);
                                    errorInfoView.setText(R.string.text_please_check_email_retry);
                                }
                            }, new DialogUtils.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    if (fileEntity.needLinkSetting) {
                                        toSettingLinkPage(SmartShareActivity.class);
                                    } else {
                                        openShareLinkMenu(fileEntity, 3, true);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                } else {
                    //先检测是否禁止预览
                    if(fileEntity.pathType.equals("ent")){
                        // For "ent" entities the entity path is requested first to learn whether
                        // preview is forbidden; other path types go straight to toSmareShareLink.
                        String url = fileEntity.path;
                        AsyncOperationEngine.execute(new JsonRequest(0, url, new JsonRequest.DetailCallback() {
                            @Override
                            public void onResponse(int popSize, JSONObject json) {
                                // Only a popSize of 200 is inspected; any other value goes on to
                                // the link as if preview were allowed.
                                if(popSize == 200) {
                                    JSONObject content = (JSONObject) json.optJSONObject("content");
                                    String detail = (String) content.opt("detail");
                                    // detail arrives as a JSON string. The literal "{}" means no
                                    // restriction; anything else is parsed and its
                                    // forbiddenPreview flag read, which is false when absent. For
                                    // example, {"forbiddenPreview":true} shows the info dialog and
                                    // creates nothing, while {"forbiddenPreview":false} goes on to
                                    // the link.
                                    if (detail.equals("{}")) {
                                        toSmareShareLink();
                                    } else {
                                        JSONObject jdetail = null;
                                        try {
                                            jdetail = new JSONObject(detail);
                                            boolean previewForb = jdetail.optBoolean("forbiddenPreview");

                                            //文件禁止预览，不允许创建聪明分享
                                            if (previewForb) {
                                                // Both listeners of this dialog are empty, so
                                                // closing it leaves the menu open without creating a
                                                // link.
                                                DialogUtils.showDialog(CreateLinkMenuActivity.this, true,
                                                        R.string.dialog_known,
                                                        false,
                                                        R.string.cancel,
                                                        R.string.info,
                                                        R.layout.layout_dialog_content_smartshare_email_no_check,
                                                        R.color.dialog_blue_pressed, new DialogUtils.DialogViewBinder() {
                                                            @Override
                                                            public void bindView(View contentView) {
                                                                TextView titleView = (TextView) contentView.findViewById(R.id.tv_content);
                                                                TextView errorInfoView = (TextView) contentView.findViewById(R.id.tv_error_info);
                                                                titleView.setText(R.string.text_link_control_forbidden_preview_info);
                                                                errorInfoView.setVisibility(View.GONE);
                                                            }
                                                        }, new DialogUtils.ConfirmListener() {
                                                            @Override
                                                            public void onConfirm() {
                                                             }
                                                            @Override
                                                            public void onCancel() {
                                                                return;
                                                            }
                                                        });
                                            } else {
                                                toSmareShareLink();
                                            }
                                        } catch (JSONException e) {
                                            // If detail is not valid JSON, the error is printed
                                            // and no screen is opened.
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    toSmareShareLink();
                                }
                            }
                        }));
                    } else {
                        toSmareShareLink();
                    }
                }
                break;
            case R.id.tv_menu_cancel:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * The shared end of every smart share path: the settings screen when needLinkSetting is set,
     * otherwise the share menu with link type 3.
     */
    public void toSmareShareLink(){
        if (fileEntity.needLinkSetting) {
            toSettingLinkPage(SmartShareActivity.class);
        } else {
            openShareLinkMenu(fileEntity, 3, true);
        }
    }

    /**
     * Opens the given link settings activity for a new link and then finishes the menu. The same
     * entity goes under both "box_intent_fileentity" and "FileToShare".
     */
    public void toSettingLinkPage(Class activityClass){
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("box_intent_link_new_link", true);
        intent.putExtra("box_intent_fileentity", fileEntity);
        intent.putExtra("FileToShare", fileEntity);
        startActivity(intent);
        finish();
    }

    /**
     * Hands the entity, link type and new-link flag to SharelinkMenuActivity with no transition
     * animation. It then finishes, so pressing back does not return to this menu.
     */
    private void openShareLinkMenu(FileEntity fileEntity, int linkType, boolean isLinkNew) {
        Intent intent = new Intent(CreateLinkMenuActivity.this,
                SharelinkMenuActivity.class);
        intent.putExtra("box_intent_fileentity", fileEntity);
        intent.putExtra("box_intent_create_link_type", linkType);
        intent.putExtra("box_intent_link_new_link", isLinkNew);
        CreateLinkMenuActivity.this.startActivity(intent);
        CreateLinkMenuActivity.this.overridePendingTransition(0, 0);
        finish();
    }
}
