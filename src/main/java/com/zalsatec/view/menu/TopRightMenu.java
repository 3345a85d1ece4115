/*
 * A drop-down popup with eight fixed rows; a tap closes the popup, then calls the matching
 * BottomBarListener method. Rows are kept in groups so the screen can hide a group before calling
 * show(anchor). Nothing here makes a hidden row visible again, so a hide lasts for the life of the
 * instance. Showing and every dismissal are reported through onMenuShown and onMenuHidden.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.model.listener2.BottomBarListener;

/**
 * The "+" menu of the file list: uploads, new folder, template folder, new note or text. The
 * screen hides the rows the folder does not allow, then shows it under an anchor.
 */
public class TopRightMenu extends PopupWindow {
    private final LinearLayout content;
    private final TextView[] uploadItems, createItems;
    private final TextView newFolderItem, templateItem;
    private BottomBarListener listener;

    public TopRightMenu(Context context) {
        super(context);
        // content must exist before any item call, since item takes its context from it and adds
        // each row to it.
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        setContentView(content);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Rows appear in the order of the item calls: the four uploads, new folder, template
        // folder, then note and text.
        uploadItems = new TextView[]{
                item(R.string.add_menu_upload_pic_video, new Runnable() { public void run() { listener.uploadPicVideo(); } }),
                item(R.string.add_menu_upload_file, new Runnable() { public void run() { listener.uploadFile(); } }),
                item(R.string.add_menu_take_picture, new Runnable() { public void run() { listener.takePicture(); } }),
                item(R.string.add_menu_upload_video, new Runnable() { public void run() { listener.uploadVideo(); } })};
        newFolderItem = item(R.string.add_menu_new_folder, new Runnable() { public void run() { listener.createFolder(); } });
        templateItem = item(R.string.add_menu_template_folder, new Runnable() { public void run() { listener.createTemplateFolder(); } });
        createItems = new TextView[]{
                item(R.string.add_menu_new_note, new Runnable() { public void run() { listener.createNote(); } }),
                item(R.string.add_menu_new_txt, new Runnable() { public void run() { listener.createTxt(); } })};
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() { if (listener != null) listener.onMenuHidden(); }
        });
    }

    /**
     * Each action reads listener when tapped, so setListener may come after construction; with no
     * listener set, a tap only closes the popup.
     */
    private TextView item(int textRes, final Runnable action) {
        TextView row = new TextView(content.getContext());
        row.setText(textRes);
        row.setTextColor(Color.rgb(33, 33, 33));
        row.setPadding(40, 28, 60, 28);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing also calls onMenuHidden through the dismiss listener set in the
                // constructor.
                dismiss();
                if (listener != null) action.run();
            }
        });
        content.addView(row);
        return row;
    }

    public void setListener(BottomBarListener l) {
        this.listener = l;
    }

    public void hideUploadItems() {
        for (TextView t : uploadItems) t.setVisibility(View.GONE);
    }

    public void hideCreateItems() {
        for (TextView t : createItems) t.setVisibility(View.GONE);
    }

    public void hideNewFolderItem() {
        newFolderItem.setVisibility(View.GONE);
    }

    public void hideTemplateItem() {
        templateItem.setVisibility(View.GONE);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
        // Reported after showAsDropDown, so the listener runs with the popup already open.
        if (listener != null) listener.onMenuShown();
    }
}
