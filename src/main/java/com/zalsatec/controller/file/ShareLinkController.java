/*
 * Decides, for one file, whether to show its existing share link or to start creating a new one,
 * and hosts the two menus used for that. tryShare checks the network type and share permission
 * first. loadShareInfo fetches the file's details and, when a delivery link exists, its first link
 * entry, filling a LinkInfo for ShareLinkMenu. Every other outcome goes to createCommonLink, which
 * reads an account setting and either opens CreateLinkMenu or passes the file to the
 * LinkActionListener. Both menus are inflated into the given container in the constructor and
 * share one listener.
 */
package com.zalsatec.controller.file;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.listener2.LinkActionListener;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.MoveFileTask;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.menu.CreateLinkMenu;
import com.zalsatec.view.menu.ShareLinkMenu;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享数据的主要控制类  负责加载分享的信息 以及创建分享链接
 *
 */
public class ShareLinkController {
    private Activity activity;

    private ViewGroup container;

    private ShareLinkMenu shareLinkMenu;
    private CreateLinkMenu createLinkMenu;

    /** 提供内部API实现新建一个链接 */
    private final FileActionController linkApi;

    /**
     * 监听分享代理部分点击操作事件
     */
    private LinkActionListener listener;

    public ShareLinkController(Activity activity, ViewGroup container) {
        // Used here for detail requests and for its loading dialog.
        linkApi = new FileActionController(activity, null);

        this.container = container;
        this.activity = activity;

        initMenus();
    }

    /**
     * 初始化选项菜单
     */
    private void initMenus() {
        /** 注意这里的ROOT  分享链接菜单最终依附这个rootView上面*/
        View rootVIew = View.inflate(activity, R.layout.layout_view_link_share, container);

        // Inflating with container as root attaches the layout to it, so both menus are found
        // inside the container's hierarchy.
        shareLinkMenu = (ShareLinkMenu) rootVIew.findViewById(R.id.sharelinkmenu);
        createLinkMenu = (CreateLinkMenu) rootVIew.findViewById(R.id.createlinkmenu);

        shareLinkMenu.setFileShareLinkHelper(this);
    }

    /**
     * Must be called before createCommonLink can finish, because that path calls
     * listener.onCreateCommonLink directly.
     */
    public void setListener(LinkActionListener listener) {
        this.listener = listener;
        shareLinkMenu.setOnShareLinkListener(listener);
        createLinkMenu.setOnShareLinkListener(listener);
    }

    /**
     * 加载主要的分享信息 - 检查是否已分享 - 弹出分享菜单 - 未分享则弹新建链接菜单
     *
     * @param file
     */
    public void loadShareInfo(final FileEntity file) {
        linkApi.loadDetailById(file.neid, new FileActionController.DataJsonListener() {
            @Override
            public void onResult(JSONObject jsonObject) {
                if (jsonObject != null) {
                    //判断是否有投递链接
                    boolean hasDelivery = jsonObject.optBoolean("has_delivery");
                    boolean mustApproval = jsonObject.optBoolean("must_approval");
                    // Approval settings are copied onto the file before any menu is chosen, so
                    // whichever menu opens sees them.
                    file.mustApproval = mustApproval;
                    file.approvers = jsonObject.optString("approvers");
                    if (hasDelivery) {
                        // Reads only the first element of "result". An empty or missing result
                        // falls back to creating a link.
                        linkApi.loadDetailPage(file.neid, 0, 1, new FileActionController.ResponseJsonListener() {
                            @Override
                            public void onResult(JSONObject data) {
                                if (data != null && data.has("result")
                                        && data.optJSONArray("result").optJSONObject(0) != null) {
                                    JSONObject result = data.optJSONArray("result").optJSONObject(0);
                                    LinkInfo linkInfo = new LinkInfo();
                                    linkInfo.file = file;
                                    linkInfo.neId = result.optInt("neid");
                                    linkInfo.approvalState = result.optInt("approval");
                                    String mode = result.optString("mode");
                                    // Each letter in mode sets one flag. Example: "rp" gives
                                    // canRead and canPreview while canWrite keeps its default.
                                    if (mode.contains("p")) {
                                        linkInfo.canPreview = true;
                                    }
                                    if (mode.contains("w")) {
                                        linkInfo.canWrite = true;
                                    }
                                    if (mode.contains("r")) {
                                        linkInfo.canRead = true;
                                    }
                                    linkInfo.password = result.optString("password");
                                    linkInfo.expiration = result.optString("expiration");
                                    linkInfo.url = result.optString("url");
                                    linkInfo.security = result.optInt("security");
                                    linkInfo.deliveryExpired = result.optBoolean("delivery_expired");
                                    showShareLinkInfo(linkInfo);
                                } else {
                                    createCommonLink(file);
                                }
                            }
                        });
                    } else {
                        createCommonLink(file);
                    }
                } else {
                    createCommonLink(file);
                }
            }
        });
    }

    /**
     * 尝试加载之前的信息
     *
     * @param file
     */
    public void tryShare(FileEntity file) {
        // Network type 3, or a file without share permission, ends with a toast and no request.
        if (CommonUtils.getNetworkType(activity) == 3) {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
            return;
        }
        if (file.canShare()) {
            loadShareInfo(file);
        } else {
            Toast.makeText(activity, R.string.no_permission_share, Toast.LENGTH_LONG).show();
        }
    }

    // === 以下是弹出选项菜单的展示操作函数 ===

    /** 展示历史分享菜单 */
    public void showShareLinkInfo(LinkInfo linkInfo) {
        shareLinkMenu.setShareLinkInfo(linkInfo);
        shareLinkMenu.toggleMenu();
    }

    /** 展示创建新分享菜单 */
    public void showCreateLink(FileEntity file) {
        createLinkMenu.setCreateLinkInfo(file);
        createLinkMenu.showMenu();
    }

    /** 判断当前的弹出菜单是否正在显示*/
    public boolean isMenuShowing() {
        return shareLinkMenu.isMenuVisible() || createLinkMenu.isMenuVisible();
    }

    /** 把菜单隐藏起来 */
    public void dismissMenus() {
        if (shareLinkMenu.isMenuVisible())
            shareLinkMenu.hideMenu();
        if (createLinkMenu.isMenuVisible())
            createLinkMenu.hideMenu();
    }

    /**
     * 读取安全投递设置，需要时弹出链接生成选项菜单，否则直接生成普通链接
     *
     * @param file 文件实体
     */
    public void createCommonLink(final FileEntity file) {
        // Result is scanned for a "content" entry named security_delivery. Example: values ["2"]
        // turns it on, while ["1"] or a non-200 reply leaves it off.
        MoveFileTask test = new MoveFileTask("1", AppContext.accountId + "", null, new MoveFileTask.MoveFileCallback() {
            @Override
            public void onResult(int code, JSONObject data) {
                // Closes the loading dialog opened before execute, on every response.
                linkApi.hideLoading();
                boolean security_delivery = false;
                if (code == 200 && data.has("content")) {
                    JSONArray array = data.optJSONArray("content");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject content = array.optJSONObject(i);
                        String name = content.optString("name");
                        if (!StringUtils.isEmpty(name) && name.equals("security_delivery")) {
                            JSONArray values = content.optJSONArray("values");
                            security_delivery = (Integer.parseInt(values.opt(0).toString()) == 2);
                        }
                    }
                }
                // The create menu opens only for non-folder "ent" files with the setting on.
                // Everything else goes straight to the listener.
                if (security_delivery && file.pathType.equals("ent") && !file.isDir) {
                    showCreateLink(file);
                } else {
                    listener.onCreateCommonLink(file);
                }
            }
        });
        linkApi.showLoading();
        AsyncOperationEngine.execute(test);
    }


    /** 恢复菜单到初始状态 */
    public void resetMenus() {
        // Only shareLinkMenu is reset; createLinkMenu is left as it is.
        shareLinkMenu.hideHistoryLinkViews();
        shareLinkMenu.disableLinkInfoText();
    }
}
