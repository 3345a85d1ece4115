/*
 * Keeps two lists behind one adapter class: grants, loaded from the server for the file, and
 * found, filled by a search as the user types. Tapping a row in either list opens
 * PrivilegeSettingActivity with request code 1. editing remembers which grant row the edit came
 * from, or -1 for a search hit. The result replaces that row or adds the new grantee. OK sends the
 * whole grants list to the server through the controller's addAuth.
 */
package com.zalsatec.controller.activity.impower;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.impower.ImPowerInfo;
import com.zalsatec.util.helper.PrivilegeText;

import java.util.ArrayList;
import java.util.List;

/**
 * Privileges of one file or folder: lists who holds which privilege, finds users and teams to add,
 * opens PrivilegeSettingActivity to change a grant, and saves the list to the server.
 */
public class ImPowerActivity extends BaseActivity {
    private FileEntity file;
    private FileActionController controller;
    private List<ImPowerInfo> grants = new ArrayList<ImPowerInfo>();
    private List<ImPowerInfo> found = new ArrayList<ImPowerInfo>();
    private PowerAdapter grantAdapter = new PowerAdapter(grants);
    private PowerAdapter foundAdapter = new PowerAdapter(found);
    /**
     * Row of the grant being edited, or -1 when the entry is a search hit to be added. editGrant
     * sets it and onActivityResult reads it.
     */
    private int editing = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_impower);
        file = (FileEntity) getIntent().getSerializableExtra("box_intent_impower_file");
        controller = new FileActionController(this, null);
        ((TextView) findViewById(R.id.activity_title)).setText(file.name);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_OK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full current list is sent, so local changes reach the server only when OK is
                // pressed.
                controller.addAuth(file.path, file.neid, grants, null);
            }
        });

        ListView grantList = (ListView) findViewById(R.id.lv_impower_list);
        grantList.setAdapter(grantAdapter);
        grantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editGrant(position, grants.get(position));
            }
        });
        final ListView foundList = (ListView) findViewById(R.id.lv_impower_search);
        foundList.setAdapter(foundAdapter);
        foundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new grantee starts at preview, and the setting screen picks the real privilege.
                ImPowerInfo info = found.get(position);
                info.allowedMask = 1025;
                // privilegeId is derived from the mask together with whether the target is a
                // folder.
                info.privilegeId = PrivilegeText.getPrivilegeCode(info.allowedMask, file.isDir);
                // Clearing the hits empties the search list once a hit has been picked.
                found.clear();
                foundAdapter.notifyDataSetChanged();
                editGrant(-1, info);
            }
        });
        ((EditText) findViewById(R.id.et_impower_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change clears the old hits first, so blank input leaves the list empty and
                // sends no request.
                found.clear();
                foundAdapter.notifyDataSetChanged();
                if (s.toString().trim().length() == 0) return;
                // Searches the trimmed text with scope "all"; each reply replaces the hit list.
                controller.loadImPowerList(s.toString().trim(), "all", new FileActionController.ImPowerListListener() {
                    @Override
                    public void onLoaded(ArrayList<ImPowerInfo> infoList) {
                        found.clear();
                        found.addAll(infoList);
                        foundAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // When the reply arrives, it replaces the grants list entirely.
        controller.getImPowerList(file.path, file.neid, new FileActionController.ImPowerResultListener() {
            @Override
            public void onLoaded(ArrayList<ImPowerInfo> result) {
                grants.clear();
                grants.addAll(result);
                grantAdapter.notifyDataSetChanged();
            }
        });
    }

    private void editGrant(int position, ImPowerInfo info) {
        editing = position;
        Intent intent = new Intent(this, PrivilegeSettingActivity.class);
        // The setting screen gets the entry, whether the target is a folder, and its path type.
        intent.putExtra("box_intent_privilege_setting_impowerinfo", info);
        intent.putExtra("box_intent_privilege_setting_isDir", file.isDir);
        intent.putExtra("box_intent_define_privilege_path_type", file.pathType);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, any result code other than 200, and a missing intent.
        if (requestCode != 1 || resultCode != 200 || data == null) return;
        ImPowerInfo info = data.getParcelableExtra("box_intent_privilege_setting_result");
        // The setting screen marks a mask of its own (no preset, no group) as missing from the cache.
        info.useCustomPrivilege = info.privilegeMissing;
        // The row's display text is taken from privilegeName, so the list shows the newly chosen
        // privilege.
        info.privilegeDisplayName = info.privilegeName;
        if (editing >= 0) {
            // An edited row is replaced in place, at the same position.
            grants.set(editing, info);
        } else {
            // Walks backwards so that removing an entry does not shift indices not yet visited.
            // Any grant with the same agent id and type is dropped before the new one is appended,
            // so an agent is never listed twice.
            for (int i = grants.size() - 1; i >= 0; i--) {
                if (grants.get(i).agentId == info.agentId && String.valueOf(grants.get(i).agentType).equals(info.agentType)) grants.remove(i);
            }
            grants.add(info);
        }
        grantAdapter.notifyDataSetChanged();
    }

    /**
     * One class serves both lists. The second text shows the email for search hits and the
     * privilege name for grants, chosen by which list it holds.
     */
    class PowerAdapter extends BaseAdapter {
        private final List<ImPowerInfo> items;

        PowerAdapter(List<ImPowerInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = View.inflate(ImPowerActivity.this, R.layout.layout_impower_item, null);
            }
            ImPowerInfo item = items.get(position);
            ((TextView) convertView.findViewById(R.id.tv_impower_name)).setText(item.agentName);
            ((TextView) convertView.findViewById(R.id.tv_impower_privilege)).setText(
                    items == found ? item.email : item.privilegeDisplayName);
            return convertView;
        }
    }
}
