/*
 * Binds FileEntity records to expandable disk-listing rows with icons, a selection box and share,
 * download and attention buttons. Callers load the backing list with setItems or addItems, both of
 * which skip null input, and later read selections or drop moved entries by path. The list widget
 * pulls rows through getView, which reuses a DiskViewHolder kept in the row tag. selectMode and
 * hideToggle change the look of every row, and the public listener receives more-icon clicks.
 */
package com.zalsatec.view.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.helper.BitFlags;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.expandablelist.ExpandableBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class DiskAdapter extends ExpandableBaseAdapter {
    /**
     * Public, so it can be assigned directly as well as through setListener.
     */
    public DiskItemListener listener;
    public boolean selectMode = false;
    private LDFragmentActivity activity;
    private ArrayList<FileEntity> items;
    /**
     * Once set by hideToggle it stays true, and getView then hides the expand toggle on every row
     * it binds.
     */
    private boolean toggleHidden = false;

    public DiskAdapter(LDFragmentActivity activity) {
        this.activity = activity;
        items = new ArrayList<FileEntity>();
    }

    /**
     * Clears first, so a null list leaves the adapter empty; the caller refreshes the list
     * afterwards.
     */
    public void setItems(List<FileEntity> models) {
        items.clear();
        if (models != null) {
            items.addAll(models);
        }
    }

    public void addItems(List<FileEntity> models) {
        if (models != null) {
            items.addAll(models);
        }
    }
    public void setListener(DiskItemListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public ArrayList<FileEntity> getItems() {
        return this.items;
    }

    /**
     * Returns the same objects whose path FileTypeUtils.isSupportedType accepts, in list order.
     */
    public ArrayList<FileEntity> getFolderItems() {
        ArrayList<FileEntity> features = new ArrayList<FileEntity>();

        for (FileEntity fileInfo : items) {
            if (FileTypeUtils.isSupportedType(fileInfo.path)) {
                features.add(fileInfo);
            }
        }

        return features;
    }

    /**
     * Returns the same objects that have selected set, in list order.
     */
    public ArrayList<FileEntity> getSelectedItems() {
        ArrayList<FileEntity> selectedItems = new ArrayList<FileEntity>();

        for (FileEntity fileInfo : items) {
            if (fileInfo.selected) {
                selectedItems.add(fileInfo);
            }
        }

        return selectedItems;
    }

    public void selectAll(boolean select) {
        for (FileEntity fileInfo : items) {
            fileInfo.selected = select;
        }
    }

    public void clear() {
        items.clear();
    }

    /**
     * For each moved entry, removes the first item with an equal path; the break right after
     * removal keeps the captured len from outrunning the shrunken list.
     */
    public void removeItems(List<FileEntity> moved) {
        for (FileEntity item : moved) {
            int len = items.size();
            for (int i = 0; i < len; i++) {
                if (items.get(i).path.equals(item.path)) {
                    items.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are positions, so they shift when items are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Whatever position is passed, the flag affects every row.
     */
    public void hideToggle(int position) {
        toggleHidden = true;
    }

    /**
     * Inflates a row and caches its child views only when no recycled view is given. The icons,
     * texts and buttons below are set again on each call, so a recycled row shows the current
     * item.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FileEntity fileInfo = (FileEntity) getItem(position);
        DiskViewHolder viewHolder;

        View view;
        if (convertView == null) {
            view = View.inflate(activity, R.layout.layout_disk_item, null);
            viewHolder = new DiskViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            viewHolder.linkIcon = (ImageView) view.findViewById(R.id.link);
            viewHolder.lockIcon = (ImageView) view.findViewById(R.id.icon_lock);
            viewHolder.editingIcon = (ImageView) view.findViewById(R.id.icon_editing);
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.info = (TextView) view.findViewById(R.id.info);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            viewHolder.expandToggle = (ImageView) view.findViewById(R.id.expandable_toggle_button);
            viewHolder.shareButton = (RadioButton) view.findViewById(R.id.folder_show_bottom_share);
            viewHolder.collectionButton = (RadioButton) view.findViewById(R.id.folder_show_bottom_collection);
            viewHolder.downloadButton = (RadioButton) view.findViewById(R.id.folder_show_bottom_download);
            viewHolder.moreButton = (RadioButton) view.findViewById(R.id
                    .folder_show_bottom_more);
            viewHolder.expandableLayout = (LinearLayout) view.findViewById(R.id.expandable);
            viewHolder.versionText = (TextView) view.findViewById(R.id.tv_version);
            viewHolder.moreIcon = (ImageView) view.findViewById(R.id.iv_item_more);
            viewHolder.virusWarning = (TextView) view.findViewById(R.id.tv_warning_virus);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (DiskViewHolder) view.getTag();
        }

        // hideVersion takes priority. Otherwise a version string that parses as an integer above 1
        // shows as, for example, v2, and an empty version or 1 stays hidden.
        if (fileInfo.hideVersion) {
            viewHolder.versionText.setVisibility(View.GONE);
        } else if (!StringUtils.isEmpty(fileInfo.version) && Integer.parseInt(fileInfo.version) > 1) {
            viewHolder.versionText.setVisibility(View.VISIBLE);
            viewHolder.versionText.setText("v" + fileInfo.version);
        } else {
            viewHolder.versionText.setVisibility(View.GONE);
        }

        // The type icon is the default image; for supported types the view is also passed to
        // activity.loadImage.
        viewHolder.icon.setImageResource(fileInfo.getIconResId());

        if (FileTypeUtils.isSupportedType(fileInfo.path)) {
            activity.loadImage(fileInfo, viewHolder.icon);
        }

        if (fileInfo.isLinked()) {
            viewHolder.linkIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.linkIcon.setVisibility(View.GONE);
        }

        if (fileInfo.isEditing) {
            viewHolder.editingIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.editingIcon.setVisibility(View.GONE);
        }

        if (fileInfo.isLocked()) {
            viewHolder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lockIcon.setVisibility(View.GONE);
        }

        viewHolder.name.setText(fileInfo.name);
        viewHolder.info.setVisibility(View.VISIBLE);
        viewHolder.info.setText(fileInfo.getSizeInfo());

        // The check box and the more icon take turns, and INVISIBLE keeps each one's space so the
        // row does not shift.
        if (!selectMode) {
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            viewHolder.moreIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.moreIcon.setVisibility(View.INVISIBLE);
        }

        if (expandedPosition == position) {
            viewHolder.expandToggle.setImageDrawable(AppContext.getInstance().getResources()
                    .getDrawable(R.drawable.listview_collapse_img));
        } else {
            viewHolder.expandToggle.setImageDrawable(AppContext.getInstance().getResources()
                    .getDrawable(R.drawable.listview_expand_img));
        }

        // The check box follows fileInfo.selected on every bind. Once hideToggle has run, the
        // toggle is hidden here on every row.
        viewHolder.checkBox.setChecked(fileInfo.selected);
        if (toggleHidden) {
            viewHolder.expandToggle.setVisibility(View.GONE);
        }

        // Download needs the isBit4 check on the low 16 bits of permissions, and share needs
        // canEdit or canShare.
        if (BitFlags.isBit4(0xffff & fileInfo.permissions)) {
            viewHolder.downloadButton.setEnabled(true);
        } else {
            viewHolder.downloadButton.setEnabled(false);
        }
        if (fileInfo.canEdit() || fileInfo.canShare()) {
            viewHolder.shareButton.setEnabled(true);
        } else {
            viewHolder.shareButton.setEnabled(false);
        }
        // Attention is always enabled, and isCollected picks between the cancel-attention and
        // attention label and icon. setBounds is needed because setCompoundDrawables draws only
        // drawables that have bounds.
        viewHolder.collectionButton.setEnabled(true);
        if (fileInfo.isCollected) {
            viewHolder.collectionButton.setText(R.string.file_dis_attention);
            Drawable drawable = AppContext.getInstance().getResources()
                    .getDrawable(R.drawable.bottom_calcel_collection_img);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.collectionButton.setCompoundDrawables(null, drawable, null, null);
        } else {
            viewHolder.collectionButton.setText(R.string.file_attention);
            Drawable drawable = AppContext.getInstance().getResources()
                    .getDrawable(R.drawable.bottom_collection_img);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.collectionButton.setCompoundDrawables(null, drawable, null, null);
        }

        if (fileInfo.isVirus) {
            viewHolder.virusWarning.setVisibility(View.VISIBLE);
        } else {
            viewHolder.virusWarning.setVisibility(View.GONE);
        }

        // Reassigned on every bind so the listener receives the item now shown in this row.
        viewHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMoreClick(fileInfo);
            }
        });

        return view;
    }

    public interface DiskItemListener {
        void onMoreClick(FileEntity fileEntity);
    }

    /**
     * Static holder filled once per inflated row and kept in the view tag.
     */
    public static class DiskViewHolder {
        public ImageView icon;
        public ImageView linkIcon;
        public ImageView lockIcon;
        public ImageView editingIcon;
        public TextView name;
        public TextView info;
        public CheckBox checkBox;
        public ImageView expandToggle;
        public RadioButton shareButton;
        public RadioButton downloadButton;
        public RadioButton collectionButton;
        public RadioButton moreButton;
        public LinearLayout expandableLayout;
        public TextView versionText;
        public ImageView moreIcon;
        public TextView virusWarning;
    }
}
