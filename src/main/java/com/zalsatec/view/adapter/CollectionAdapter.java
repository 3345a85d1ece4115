/*
 * Binds a list of FavoriteFile records to expandable list rows, each row showing either a saved
 * link entry or a favorite file with its action buttons. Callers fill and change the backing list
 * with the set, add, update and remove methods, and they set mode and selectMode. The list widget
 * then pulls rows through getCount, getItem and getView. getView reuses recycled rows through a
 * CollectionViewHolder stored as the view tag and rebinds the row's widgets from the current item.
 * The mode value decides how the attention and delete buttons appear, and a CollectionItemListener
 * receives clicks on a row's more icon.
 */
package com.zalsatec.view.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.helper.BitFlags;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.expandablelist.ExpandableBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CollectionAdapter extends ExpandableBaseAdapter {
    /**
     * Used to inflate rows, read strings and resources, and pass icon views to loadImage.
     */
    protected LDFragmentActivity activity;
    /**
     * Backing list in display order; getItems hands out this same list, so outside edits change
     * the rows directly.
     */
    private ArrayList<FavoriteFile> items;
    /**
     * Read by getView: 0 picks the attention button from each item's collection value, and 2
     * always shows cancel-attention and gates delete on a permission bit. Other values leave those
     * two buttons as they were.
     */
    private int mode = 0;
    /**
     * When true, rows show their select check box and hide the more icon; it is read on each
     * getView, so changing it needs the list to be refreshed.
     */
    public boolean selectMode = false;
    /**
     * May stay null, in which case more-icon clicks are ignored.
     */
    private CollectionItemListener listener;

    public CollectionAdapter(LDFragmentActivity activity) {
        this.activity = activity;
        items = new ArrayList<FavoriteFile>();
    }

    /**
     * Replaces the contents rather than the list object, so a list returned by getItems stays
     * current; no change notification is sent here, so the caller refreshes the list afterwards.
     */
    public void setItems(List<? extends FavoriteFile> models) {
        items.clear();
        items.addAll(models);
    }

    /**
     * Appends in the given order after the existing rows.
     */
    public void addItems(List<? extends FavoriteFile> models) {
        items.addAll(models);
    }

    /** A new item goes to the top of the list. */
    public void addItem(FavoriteFile model) {
        items.add(0, model);
    }

    /** All items as file entities, in list order. */
    public ArrayList<FileEntity> getItemsAsFiles() {
        // Presized to the item count; each entry is a new FileEntity built by
        // FileEntity.fromFavorite.
        ArrayList<FileEntity> files = new ArrayList<FileEntity>(items.size());
        for (FavoriteFile item : items) files.add(FileEntity.fromFavorite(item));
        return files;
    }

    /**
     * Applies a changed record to the first item with the same neid, compared with ==. A record
     * marked isDelete removes that item, and any other record has its fields merged in through
     * mergeFrom. A record with no match is ignored and is not added.
     */
    public void updateItem(FavoriteFile model) {
        int position = -1;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).neid == model.neid) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            if (model.isDelete) {
                items.remove(position);
            } else {
                items.get(position).mergeFrom(model);
            }
        }
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public ArrayList<FavoriteFile> getItems() {
        return this.items;
    }

    /**
     * Like getItemsAsFiles, but keeps only the items whose path FileTypeUtils.isSupportedType
     * accepts, in list order; an empty adapter yields an empty list.
     */
    public ArrayList<FileEntity> getFileInfoList() {
        ArrayList<FileEntity> fileInfoList = new ArrayList<FileEntity>();

        for (FavoriteFile item : items) {
            if (FileTypeUtils.isSupportedType(item.getPath()))
                fileInfoList.add(FileEntity.fromFavorite(item));
        }

        return fileInfoList;
    }

    /**
     * Returns the same objects whose isFlagged is set, in list order, so toggling their flag
     * changes the adapter's selection.
     */
    public ArrayList<FavoriteFile> getSelectedItems() {
        ArrayList<FavoriteFile> selectedItems = new ArrayList<>();

        for (FavoriteFile item : items) {
            if (item.isFlagged) {
                selectedItems.add(item);
            }
        }

        return selectedItems;
    }

    /**
     * Sets isFlagged on every item; rows show the change only after they are bound again.
     */
    public void selectAll(boolean select) {
        for (FavoriteFile item : items) {
            item.isFlagged = select;
        }
    }

    /**
     * Removes only the first item whose path equals the given file's path. Capturing len once
     * works because the method returns right after the removal.
     */
    public void removeItem(FavoriteFile file) {
        int len = items.size();
        for (int i = 0; i < len; i++) {
            if (items.get(i).getPath().equals(file.getPath())) {
                items.remove(i);
                return;
            }
        }
    }

    /**
     * For each entry, removes the first item with a matching path; the break right after removal
     * keeps the captured len from outrunning the shrunken list. A path stored twice needs two
     * entries to remove both copies.
     */
    public void removeItems(List<FileEntity> models) {
        for (FileEntity model : models) {
            int len = items.size();
            for (int i = 0; i < len; i++) {
                if (items.get(i).getPath().equals(model.path)) {
                    items.remove(i);
                    break;
                }
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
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
     * Ids are positions, so they shift when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row only when no recycled view is given and otherwise reuses the holder from the
     * view tag. The item is captured as final for the click listener, which is reassigned on every
     * bind so a recycled row reports its current item rather than an earlier one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FavoriteFile item = items.get(position);
        CollectionViewHolder viewHolder;
        View view;

        if (convertView == null) {
            viewHolder = new CollectionViewHolder();
            view = View.inflate(activity, R.layout.layout_collection_item, null);
            initViews(view, viewHolder);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (CollectionViewHolder) view.getTag();
        }

        viewHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMoreClick(item);
                }
            }
        });

        // recentFileType 1 marks a saved link entry: only the link layout is shown, and the file
        // widgets, buttons and icons are not rebound in this branch.
        if (item.recentFileType == 1) {
            viewHolder.favoriteLayout.setVisibility(View.VISIBLE);
            viewHolder.favoriteFileLayout.setVisibility(View.GONE);

            viewHolder.favoriteLink.setText(item.name);
            viewHolder.favoriteSharePerson.setText(activity.getString(R.string
                    .text_link_save_share_person, item.linkPerson));
            // Drops the seconds from a value of the form year-month-day hours:minutes:seconds and
            // keeps the date plus hours:minutes; a string that does not match is shown unchanged.
            String newDate = item.linkDate.replaceAll("(\\d{2,4}\\-\\d{2}\\-\\d{2}) " +
                    "(\\d{2}:\\d{2}):\\d{2}", "$1 $2");
            viewHolder.favoriteDate.setText(newDate);

            // INVISIBLE rather than GONE keeps the check box's space, so the row text does not
            // shift when select mode toggles.
            if (!selectMode) {
                viewHolder.favoriteSelectCheckBox.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.favoriteSelectCheckBox.setVisibility(View.VISIBLE);
            }

            if (item.isFlagged) {
                viewHolder.favoriteSelectCheckBox.setChecked(true);
            } else {
                viewHolder.favoriteSelectCheckBox.setChecked(false);
            }
        }
        else {
            // File rows always hide the expand toggle here, even though its image is still set
            // further down.
            viewHolder.moreIcon.setVisibility(View.VISIBLE);
            viewHolder.expandToggle.setVisibility(View.GONE);
            viewHolder.favoriteLayout.setVisibility(View.GONE);
            viewHolder.favoriteFileLayout.setVisibility(View.VISIBLE);

            // Mode 2 always offers cancel-attention, while mode 0 offers it only when the item's
            // collection value is 1 and offers attention otherwise.
            if (mode == 2) {
                bindCancelAttentionButton(viewHolder);
            } else if (mode == 0) {
                if (item.collection == 1) {
                    bindCancelAttentionButton(viewHolder);
                } else {
                    bindAttentionButton(viewHolder);
                }
            }

            // Folders never show a version. A file shows one only when its version string parses
            // as an integer above 1, so "3" shows v3 while "1" or an empty string stays hidden.
            if (item.getIsDir()) {
                viewHolder.versionText.setVisibility(View.GONE);
            } else if (!StringUtils.isEmpty(item.version) && Integer.parseInt(item.version) > 1) {
                viewHolder.versionText.setVisibility(View.VISIBLE);
                viewHolder.versionText.setText("v" + item.version);
            } else {
                viewHolder.versionText.setVisibility(View.GONE);
            }

            viewHolder.name.setText(item.getName());

            // 选择模式
            if (!selectMode) {
                viewHolder.selectCheckBox.setVisibility(View.INVISIBLE);
                viewHolder.moreIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectCheckBox.setVisibility(View.VISIBLE);
                viewHolder.moreIcon.setVisibility(View.GONE);
            }

            // The type icon is the default image; for supported types the same view is then passed
            // to activity.loadImage.
            viewHolder.icon.setImageResource(item.getIconResId());

            if (FileTypeUtils.isSupportedType(item.path)) {
                FileEntity fileEntity = FileEntity.fromFavorite(item);
                activity.loadImage(fileEntity, viewHolder.icon);
            }

            if (item.hasDeliveryCode()) {
                viewHolder.status.setImageResource(R.drawable.status_shared);
            } else {
                viewHolder.status.setImageResource(R.drawable.img_none);
            }

            if (item.isLocked()) {
                viewHolder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lockIcon.setVisibility(View.GONE);
            }

            // A deleted item shows a fixed message in the secondary text color instead of
            // getDisplayInfo(mode).
            if (item.isDelete) {
                viewHolder.info.setText(R.string.file_del_move_rename);
                viewHolder.name.setTextColor(activity.getResources().getColor(R.color.list_txt_color_2));
            } else {
                viewHolder.info.setText(item.getDisplayInfo(mode));
                viewHolder.name.setTextColor(activity.getResources().getColor(R.color.list_txt_color_1));
            }

            // 是否已选择
            if (item.isFlagged) {
                viewHolder.selectCheckBox.setChecked(true);
            } else {
                viewHolder.selectCheckBox.setChecked(false);
            }

            if (item.hasUpdate()) {
                viewHolder.updateIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.updateIcon.setVisibility(View.GONE);
            }

            // Keeps only the low 16 bits of the access mode for the BitFlags checks below. A
            // deleted item also disables comment, download, share and, in mode 2, delete.
            int fileBit = 0xffff & item.getAccessMode();
            boolean isDeleted = item.isDelete;

            // In mode 2, delete needs the isBit64 check, and in mode 0 it is always enabled; other
            // modes leave the button's previous state.
            if (mode == 2) {
                if (BitFlags.isBit64(fileBit) && !isDeleted) {
                    viewHolder.deleteButton.setEnabled(true);
                } else {
                    viewHolder.deleteButton.setEnabled(false);
                }
            } else if (mode == 0) {
                viewHolder.deleteButton.setEnabled(true);
            }
            // Comments are allowed only on unlocked, undeleted items whose pathType is "ent".
            if (!item.isLocked() && !isDeleted && item.pathType.equals("ent")) {
                viewHolder.commentButton.setEnabled(true);
            } else {
                viewHolder.commentButton.setEnabled(false);
            }
            if (BitFlags.isBit4(fileBit) && !isDeleted) {
                viewHolder.downloadButton.setEnabled(true);
            } else {
                viewHolder.downloadButton.setEnabled(false);
            }
            // Share is enabled when either the isBit16 check or the isBit8 check passes.
            if ((BitFlags.isBit16(fileBit) || BitFlags.isBit8(fileBit)) && !isDeleted) {
                viewHolder.shareButton.setEnabled(true);
            } else {
                viewHolder.shareButton.setEnabled(false);
            }

            // The row at expandedPosition, inherited from ExpandableBaseAdapter, shows the
            // collapse image, and every other row shows the expand image.
            if (expandedPosition == position) {
                viewHolder.expandToggle.setImageDrawable(AppContext.getInstance().getResources()
                        .getDrawable(R.drawable.listview_collapse_img));
            } else {
                viewHolder.expandToggle.setImageDrawable(AppContext.getInstance().getResources()
                        .getDrawable(R.drawable.listview_expand_img));
            }

            if (item.isVirus) {
                viewHolder.virusWarning.setVisibility(View.VISIBLE);
            } else {
                viewHolder.virusWarning.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * setCompoundDrawables draws a drawable only if it already has bounds, hence setBounds with
     * its minimum size before placing it above the text.
     */
    private void bindAttentionButton(CollectionViewHolder viewHolder) {
        viewHolder.collectionButton.setText(activity.getString(R.string.file_attention));
        Drawable drawable;
        drawable = activity.getResources().getDrawable(R.drawable.bottom_collection_img);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        viewHolder.collectionButton.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Same steps as bindAttentionButton, but with the cancel-attention label and icon.
     */
    private void bindCancelAttentionButton(CollectionViewHolder viewHolder) {
        viewHolder.collectionButton.setText(activity.getString(R.string.file_dis_attention));
        Drawable drawable;
        drawable = activity.getResources().getDrawable(R.drawable.bottom_calcel_collection_img);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        viewHolder.collectionButton.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Looks up every holder field once per inflated row, so reused rows skip findViewById.
     */
    protected static void initViews(View view, CollectionViewHolder viewHolder) {
        viewHolder.name = (TextView) view.findViewById(R.id.file_or_folder_name);
        viewHolder.info = (TextView) view.findViewById(R.id.file_info);
        viewHolder.icon = (ImageView) view.findViewById(R.id.type);
        viewHolder.status = (ImageView) view.findViewById(R.id.status);
        viewHolder.updateIcon = (ImageView) view.findViewById(R.id.update_icon);
        viewHolder.lockIcon = (ImageView) view.findViewById(R.id.icon_lock);
        viewHolder.selectCheckBox = (CheckBox) view.findViewById(R.id.item_select);
        viewHolder.expandToggle = (ImageView) view.findViewById(R.id.expandable_toggle_button);
        viewHolder.shareButton = (RadioButton) view.findViewById(R.id.folder_show_bottom_share);
        viewHolder.collectionButton = (RadioButton) view.findViewById(R.id.folder_show_bottom_collection);
        viewHolder.downloadButton = (RadioButton) view.findViewById(R.id.folder_show_bottom_download);
        viewHolder.deleteButton = (RadioButton) view.findViewById(R.id.folder_show_bottom_delete);
        viewHolder.commentButton = (RadioButton) view.findViewById(R.id.folder_show_bottom_comment);
        viewHolder.versionText = (TextView) view.findViewById(R.id.tv_version);
        viewHolder.favoriteLayout = (RelativeLayout) view.findViewById(R.id.rel_favorite_link);
        viewHolder.favoriteFileLayout = (LinearLayout) view.findViewById(R.id.ll_favorite_file);
        viewHolder.favoriteLink = (TextView) view.findViewById(R.id.tv_favorite_link);
        viewHolder.favoriteDate = (TextView) view.findViewById(R.id.tv_favorite_date);
        viewHolder.favoriteSharePerson = (TextView) view.findViewById(R.id.tv_favorite_share_person);
        viewHolder.favoriteSelectCheckBox = (CheckBox) view.findViewById(R.id.item_select_link);
        viewHolder.moreIcon = (ImageView) view.findViewById(R.id.iv_item_more);
        viewHolder.virusWarning = (TextView) view.findViewById(R.id.tv_warning_virus);
    }

    public void setItemListener(CollectionItemListener itemMoreListener) {
        this.listener = itemMoreListener;
    }

    /**
     * One row layout holds both the link layout and the file layout, so the holder caches the
     * views of both.
     */
    class CollectionViewHolder {
        public ImageView icon;
        public ImageView status;
        public ImageView updateIcon;
        public ImageView lockIcon;
        public TextView name;
        public TextView info;
        public CheckBox selectCheckBox;
        public ImageView expandToggle;
        public RadioButton shareButton;
        public RadioButton collectionButton;
        public RadioButton downloadButton;
        public RadioButton deleteButton;
        public RadioButton commentButton;
        public TextView versionText;
        public RelativeLayout favoriteLayout;
        public LinearLayout favoriteFileLayout;
        public TextView favoriteLink;
        public TextView favoriteDate;
        public TextView favoriteSharePerson;
        public CheckBox favoriteSelectCheckBox;
        public ImageView moreIcon;
        public TextView virusWarning;
    }

    /**
     * Receives the item bound to the row at the moment its more icon is clicked.
     */
    public interface CollectionItemListener {
        void onMoreClick(FavoriteFile file);
    }
}
