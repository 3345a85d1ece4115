/*
 * Shows, in a grid, every activity that can receive a plain-text SEND intent, with a fixed
 * copy-link entry first. The link and file path from the intent go to ShareItemClickListener for
 * item clicks. The cancel and settings buttons get their own listeners, and onClick itself does
 * nothing.
 */
package com.zalsatec.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.zalsatec.R;
import com.zalsatec.models.ShareTarget;
import com.zalsatec.ui.adapter.ShareTargetAdapter;
import com.zalsatec.ui.base.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class ChoseShareWayActivity extends BaseFragmentActivity {
    GridView shareGrid = null;
    ShareTargetAdapter shareAdapter = null;

    private ImageButton settingBtn = null;
    private Button cancelBtn = null;

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_share_way);
        this.shareGrid = (GridView) this.findViewById(R.id.share_way_grid);
        this.settingBtn = (ImageButton) this.findViewById(R.id.share_setting);
        this.cancelBtn = (Button) this.findViewById(R.id.cancel);

        List datas = this.loadShareTargets();
        ShareTarget copyLink = new ShareTarget();
        copyLink.setLabel("复制链接");
        copyLink.setIcon(this.getResources().getDrawable(R.drawable.copy_link_icon));
        // The copy-link entry takes index 0, so resolved apps start at index 1 in the adapter.
        datas.add(0, copyLink);
        shareAdapter = new ShareTargetAdapter(context, datas);
        shareGrid.setAdapter(shareAdapter);
        Bundle bundle = this.getIntent().getExtras();
        String filePath = bundle.getString("Object_main");
        String linkUrl = bundle.getString("linkUrl");
        String type = bundle.getString("_share");
        shareGrid.setOnItemClickListener(new ShareItemClickListener(this, linkUrl, filePath));
        this.cancelBtn.setOnClickListener(new ShareCancelListener(this));
        this.settingBtn.setOnClickListener(new ShareSettingListener(this));
    }

    /**
     * Turns each resolved activity into a ShareTarget with its package, class name, label and
     * icon, in the order the package manager returned them; a null result from the query yields
     * null.
     */
    private List loadShareTargets() {
        List ret = null;
        List shareTargetActivities = new ArrayList();
        PackageManager pm = this.getPackageManager();
        List resList = this.queryShareActivities(context);
        if (resList == null) {
            ret = null;
        } else {
            ret = shareTargetActivities;
            for (ResolveInfo resInfo : (List<ResolveInfo>) resList) {
                ShareTarget shareTarget = new ShareTarget();
                shareTarget.setPackageName(resInfo.activityInfo.packageName);
                shareTarget.setActivityName(resInfo.activityInfo.name);
                String appName = resInfo.loadLabel(pm).toString();
                shareTarget.setLabel(appName);
                shareTarget.setIcon(resInfo.loadIcon(pm));
                ret.add(shareTarget);
            }
        }

        return ret;
    }

    public List queryShareActivities(Context context) {
        List resolveInfos = new ArrayList();
        Intent intent = new Intent("android.intent.action.SEND", null);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setType("text/plain");
        PackageManager pManager = context.getPackageManager();
        // Flags of 0 add no extra filtering, so every activity whose filter accepts SEND with the
        // DEFAULT category and text/plain is returned.
        return pManager.queryIntentActivities(intent, 0);
    }

}
