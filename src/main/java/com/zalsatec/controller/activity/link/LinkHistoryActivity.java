/*
 * Shows the share links of one file, passed in the intent, as a swipeable list and lets the user
 * open, edit or delete each one. onCreate wires the views and the two slide-in menus, then
 * loadLinkHistory fetches the list through FileActionController, refills the links list and tells
 * LinkAdapter to redraw. Tapping a row fills ShareLinkMenu with that link and opens it. The edit
 * button opens a share-link screen with request code 9, and onActivityResult reopens the menu with
 * the returned link. A delete and a returned edit both end in another loadLinkHistory call, so
 * links mirrors the last successful response.
 */
package com.zalsatec.controller.activity.link;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.listener2.LinkActionListener;
import com.zalsatec.util.LinkUtils;
import com.zalsatec.util.helper.DialogUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.SwipeMenuLayout;
import com.zalsatec.view.menu.CreateLinkMenu;
import com.zalsatec.view.menu.ShareLinkMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkHistoryActivity extends BaseKickActivity implements LinkActionListener {

    /**
     * File whose links are listed; it is read from the intent in onCreate and attached to every
     * loaded LinkInfo, so the edit screen receives it as FileToShare.
     */
    private FileEntity boxFile;
    /**
     * Backing data for LinkAdapter; only loadLinkHistory replaces its contents, and each change is
     * followed by notifyDataSetChanged on the main adapter.
     */
    private List<LinkInfo> links = new ArrayList<LinkInfo>();
    private FileActionController linkController;
    private ListView listView;
    private LinkAdapter adapter;
    private ShareLinkMenu shareLinkMenu;
    private CreateLinkMenu createLinkMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_link_history);

        // Must be present: loadLinkHistory dereferences boxFile.fileId for every fetch.
        boxFile = (FileEntity) getIntent().getSerializableExtra("box_intent_link_history_file");
        linkController = new FileActionController(LinkHistoryActivity.this, null);

        ImageView backImageView = (ImageView) findViewById(R.id.back);
        TextView activityTitle = (TextView) findViewById(R.id.activity_title);
        activityTitle.setText(R.string.link_title_link_history);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView = (ListView) findViewById(R.id.listview_link_history);
        adapter = new LinkAdapter();
        // The adapter is attached while links is still empty; rows appear only once the first load
        // calls notifyDataSetChanged.
        listView.setAdapter(adapter);

        shareLinkMenu = (ShareLinkMenu) findViewById(R.id.sharelinkmenu);
        // Both menus report back through the LinkActionListener methods below; toLinkInfo is the
        // only one with a body on this screen.
        shareLinkMenu.setOnShareLinkListener(this);

        createLinkMenu = (CreateLinkMenu) findViewById(R.id.createlinkmenu);
        createLinkMenu.setOnShareLinkListener(this);

        // Runs after the menus are bound because the fetch is asynchronous and its callback
        // redraws the list; the screen stays empty until it returns.
        loadLinkHistory();

    }

    /**
     * Maps links to rows by index; item ids are the positions themselves, so an id names a
     * different link after a reload.
     */
    class LinkAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return links.size();
        }

        @Override
        public Object getItem(int position) {
            return links.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LinkInfo linkInfo = (LinkInfo) getItem(position);
            LinkViewHolder linkViewHolder = null;
            // A row is inflated once and then reused; the holder kept in its tag avoids repeating
            // the findViewById lookups on recycled rows.
            if (convertView == null) {
                convertView = View.inflate(LinkHistoryActivity.this, R.layout.adapter_list, null);
                linkViewHolder = new LinkViewHolder();
                linkViewHolder.swipeContent = (RelativeLayout) convertView.findViewById(R.id.swipeLayout_content);
                linkViewHolder.approvalIcon = (ImageView) convertView.findViewById(R.id.iv_approval_state);
                linkViewHolder.linkName = (TextView) convertView.findViewById(R.id.tv_link_name);
                linkViewHolder.linkTypeIcon = (ImageView) convertView.findViewById(R.id.iv_link_type);
                linkViewHolder.approvalState = (TextView) convertView.findViewById(R.id.tv_approval_state);
                linkViewHolder.approvalRange = (TextView) convertView.findViewById(R.id.tv_approval_range);
                linkViewHolder.approvalPrivilege = (TextView) convertView.findViewById(R.id.tv_approval_privilege);
                linkViewHolder.editIcon = (ImageView) convertView.findViewById(R.id.iv_link_edit);
                linkViewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_link_delete);
                linkViewHolder.expireText = (TextView) convertView.findViewById(R.id.tv_link_expire);
                linkViewHolder.commentText = (TextView) convertView.findViewById(R.id.tv_comment_content);
                linkViewHolder.versionDesc = (TextView) convertView.findViewById(R.id.tv_version_desc);

                convertView.setTag(linkViewHolder);
            } else {
                linkViewHolder = (LinkViewHolder) convertView.getTag();
            }
            // enable swiping for the row
            SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) convertView;
            // The cast requires the root view of adapter_list to be a SwipeMenuLayout.
            swipeMenuLayout.setSwipeEnabled(true).setLeftSwipe(true);

            // Listeners are set again on every bind because a recycled row may now show a
            // different link; each one captures this call's final linkInfo.
            linkViewHolder.swipeContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same three steps as in onActivityResult: hide the history views, load this
                    // link into the menu, then toggle it open.
                    shareLinkMenu.hideHistoryLinkViews();
                    shareLinkMenu.setShareLinkInfo(linkInfo);
                    shareLinkMenu.toggleMenu();
                }
            });

            //edit
            linkViewHolder.editIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toLinkInfo(linkInfo);
                }
            });

            // Kept final so the delete callback, which runs after the network reply, can still
            // close this row's swipe menu.
            final View rowView = convertView;

            //delete
            linkViewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogUtils.showConfirmWithTitle(LinkHistoryActivity.this, R.string.info, R.string.delete, R.string.dialog_message_sure_to_delete, new DialogUtils.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // The link's code is sent through loadEntryInfo; a 200 status counts
                            // as deleted, closes the swipe, shows a toast and reloads, while any
                            // other status shows the server message only if it is not empty.
                            linkController.loadEntryInfo(linkInfo.code, new FileActionController.StatusJsonListener() {
                                @Override
                                public void onResult(int status, JSONObject json) {
                                    if (status == 200) {
                                        ((SwipeMenuLayout) rowView).quickClose();
                                        Toast.makeText(LinkHistoryActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                        loadLinkHistory();

                                    } else {
                                        String message = json.optString("message");
                                        if (!StringUtils.isEmpty(message)) {
                                            Toast.makeText(LinkHistoryActivity.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            // do nothing
                        }
                    });
                }
            });

            // States 0 (in use), 4 (passed) and 2 (refused) keep the edit button visible and 1
            // (waiting) hides it; only 4 and 2 show the approval icon, with a pass or refuse
            // image.
            if (linkInfo.approvalState == 0) {
                linkViewHolder.approvalState.setText(R.string.link_history_state_using);
                linkViewHolder.approvalState.setTextColor(getResources().getColor(R.color.link_approval_state_pass));
                linkViewHolder.approvalIcon.setVisibility(View.GONE);
                setButtonEnable(linkViewHolder.editIcon, true);
            } else if (linkInfo.approvalState == 1) {
                linkViewHolder.approvalState.setText(R.string.link_history_state_wait_approval);
                linkViewHolder.approvalState.setTextColor(getResources().getColor(R.color.link_approval_state_wait));
                linkViewHolder.approvalIcon.setVisibility(View.GONE);
                setButtonEnable(linkViewHolder.editIcon, false);
            } else if (linkInfo.approvalState == 4) {
                linkViewHolder.approvalState.setText(R.string.link_history_state_passed);
                setButtonEnable(linkViewHolder.editIcon, true);
                linkViewHolder.approvalState.setTextColor(getResources().getColor(R.color.link_approval_state_pass));
                linkViewHolder.approvalIcon.setVisibility(View.VISIBLE);
                linkViewHolder.approvalIcon.setBackgroundResource(R.drawable.icon_approval_pass);
            } else if (linkInfo.approvalState == 2) {
                setButtonEnable(linkViewHolder.editIcon, true);
                linkViewHolder.approvalState.setText(R.string.link_history_state_refuse);
                linkViewHolder.approvalState.setTextColor(getResources().getColor(R.color.link_approval_state_refuse));
                linkViewHolder.approvalIcon.setVisibility(View.VISIBLE);
                linkViewHolder.approvalIcon.setBackgroundResource(R.drawable.icon_approval_refuse);
            }

            // Checked after the state branch so an expired link overrides the state text and
            // colour and shows edit again even for state 1; the approval icon keeps whatever the
            // state branch set.
            if (linkInfo.deliveryExpired){
                setButtonEnable(linkViewHolder.editIcon, true);
                linkViewHolder.approvalState.setText(R.string.link_history_state_expire);
                linkViewHolder.approvalState.setTextColor(getResources().getColor(R.color.link_approval_state_refuse));
            }

            linkViewHolder.linkName.setText(linkInfo.name);
            // security 1 shows the secure-link marker; toLinkInfo uses the same field, where only
            // 0 opens the common link screen.
            if (linkInfo.security == 1) {
                linkViewHolder.linkTypeIcon.setVisibility(View.VISIBLE);
            } else {
                linkViewHolder.linkTypeIcon.setVisibility(View.GONE);
            }

            // onlyStaff chooses between the logged-in-only and the everyone text.
            String approvalStringId = linkInfo.onlyStaff ? getResources().getString(R.string.link_login_available) : getResources().getString(R.string.link_all_available);
            linkViewHolder.approvalRange.setText(approvalStringId);
            linkViewHolder.expireText.setText(LinkUtils.getExpireText(linkInfo, LinkHistoryActivity.this));
            linkViewHolder.approvalPrivilege.setText(LinkUtils.getPrivilegeText(linkInfo, LinkHistoryActivity.this));
            // milestoneDesc and comment must be non-null since isEmpty is called on them; an empty
            // value hides its line, otherwise the value is formatted into its string template.
            if (linkInfo.milestoneDesc.isEmpty()){
                linkViewHolder.commentText.setVisibility(View.GONE);
            }else {
                linkViewHolder.commentText.setVisibility(View.VISIBLE);
                String comment = String.format(getResources().getString(R.string.link_history_comment_content), linkInfo.milestoneDesc);
                linkViewHolder.commentText.setText(comment);
            }

            if (linkInfo.comment.isEmpty()){
                linkViewHolder.versionDesc.setVisibility(View.GONE);
            }else {
                linkViewHolder.versionDesc.setVisibility(View.VISIBLE);
                String version = String.format(getResources().getString(R.string.link_history_version_desc), linkInfo.comment);
                linkViewHolder.versionDesc.setText(version);
            }

            return convertView;
        }

    }

    /**
     * Child views of one row, cached in the row's tag so recycled rows skip the lookups.
     */
    class LinkViewHolder {
        RelativeLayout swipeContent;
        ImageView approvalIcon;
        TextView linkName;
        ImageView linkTypeIcon;
        TextView approvalState;
        TextView approvalRange;
        TextView approvalPrivilege;
        ImageView editIcon;
        ImageView deleteIcon;
        TextView expireText;
        TextView commentText;
        TextView versionDesc;
    }

    /**
     * Requests the file's links with the arguments 0 and 20 and, only for a non-null response
     * whose ResponseCode is 200, replaces links with the parsed result array; any other reply
     * leaves the current list on screen.
     */
    private void loadLinkHistory() {
        linkController.loadDetailPage(boxFile.fileId, 0, 20, new FileActionController.ResponseJsonListener() {

            @Override
            public void onResult(JSONObject response) {

                if (response != null && response.optInt("ResponseCode") == 200) {
                    JSONArray array = response.optJSONArray("result");
                    // Clearing inside the success branch keeps the old rows visible until new data
                    // has arrived.
                    links.clear();
                    for (int i = 0; i < array.length(); i++) {
                        LinkInfo info = LinkInfo.fromJson(array.optJSONObject(i));
                        // Parsed entries carry no file, so boxFile is attached here for the
                        // FileToShare extra in toLinkInfo.
                        info.file = boxFile;
                        links.add(info);
                    }
                    adapter.notifyDataSetChanged();
                }

            }
        });
    }

    @Override
    public void toLinkInfo(LinkInfo linkInfo) {
        Class<?> linkActivity = linkInfo.security == 0 ?
                ShareLinkActivity.class : ShareSecurityLinkActivity.class;
        Intent intent = new Intent(LinkHistoryActivity.this, linkActivity);
        intent.putExtra("FileToShare", linkInfo.file);
        intent.putExtra("box_intent_link_new_link", false);
        intent.putExtra("box_intent_link_history_link", true);
        intent.putExtra("box_intent_link_history_link_info", linkInfo);
        startActivityForResult(intent, 9);
    }

    /**
     * The remaining LinkActionListener callbacks have no work on this screen.
     */
    @Override
    public void startBottomButtonToDisplay() {

    }

    @Override
    public void finishBottomButtonDisplaying() {

    }

    @Override
    public void onHistoryLink(FileEntity file) {

    }

    @Override
    public void onCreateCommonLink(FileEntity file) {

    }

    @Override
    public void onCreateSecurityLink(FileEntity file) {

    }

    @Override
    public void onBackPressed() {
        if (shareLinkMenu.isMenuVisible()) {
            shareLinkMenu.hideMenu();
        } else if (createLinkMenu.isMenuVisible()) {
            createLinkMenu.hideMenu();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked: any reply to request 9 carrying a LinkInfo extra reopens
        // the share menu with it and refreshes the list, since that link may have changed.
        if (9 == requestCode && data != null) {

            LinkInfo linkInfo = (LinkInfo) data.getSerializableExtra("box_intent_link_share_link_info");

            if (linkInfo != null) {
                shareLinkMenu.hideHistoryLinkViews();
                shareLinkMenu.setShareLinkInfo(linkInfo);
                shareLinkMenu.toggleMenu();
                loadLinkHistory();
            }
        }
    }

    /**
     * Hides the view with GONE instead of disabling it, so a row whose link cannot be edited shows
     * no edit button at all.
     */
    public void setButtonEnable(ImageView imageView,boolean bEnable){
        if (bEnable){
            imageView.setVisibility(View.VISIBLE);
        }else{
            imageView.setVisibility(View.GONE);
        }
    }

}
