/*
 * Adds grouping of recent pictures to CollectionAdapter, plus a click handler on a picture row's
 * type icon. regroup rewrites the items so each run of consecutive pictures with the same recent
 * id becomes one row. That row's head holds the whole run as its children. getView lets the icon
 * report the head and whether it stands for a group.
 */
package com.zalsatec.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.RecentFile;
import com.zalsatec.util.FileTypeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The recently browsed files. regroup folds pictures of one recent record into one row (the
 * first, holding the record's pictures as children, as RecentImageAcivity lists them); a tap on a
 * picture row's icon opens the picture, or the whole group.
 */
public class FileListAdapter extends CollectionAdapter {
    private final FileListAdapterListener listener;

    public FileListAdapter(LDFragmentActivity activity, FileListAdapterListener listener) {
        super(activity);
        this.listener = listener;
    }

    private static boolean isPicture(FavoriteFile f) {
        return f instanceof RecentFile && !((RecentFile) f).isFolder() && FileTypeUtils.isImage(f.path);
    }

    public void regroup() {
        List<FavoriteFile> grouped = new ArrayList<FavoriteFile>();
        RecentFile head = null;
        for (FavoriteFile f : getItems()) {
            if (isPicture(f)) {
                RecentFile r = (RecentFile) f;
                // Only consecutive pictures merge, because any other item resets head. Example:
                // p1, p2, p3 with recent id 7 in a row give one row p1 with children [p1, p2, p3].
                if (head != null && head.getRecentId() == r.getRecentId()) {
                    if (r != head) head.getChildren().add(r);
                    continue;
                }
                head = r;
                // A fresh head lists itself first, so the row's own picture sits at children index
                // 0.
                if (r.getChildren().isEmpty()) r.getChildren().add(r);
            } else {
                head = null;
            }
            grouped.add(f);
        }
        setItems(grouped);
    }

    /** The listed entry of this folder or file (same neid), or null. */
    public FavoriteFile findFavorite(FileEntity file) {
        // Matches by neid alone and returns the first hit.
        for (FavoriteFile f : getItems()) if (f.neid == file.neid) return f;
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        final FavoriteFile item = (FavoriteFile) getItem(position);
        View icon = row.findViewById(R.id.type);
        if (icon != null) {
            // Non-picture rows get a null listener, which clears any handler left on a recycled
            // row.
            icon.setOnClickListener(!isPicture(item) ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecentFile r = (RecentFile) item;
                    if (r.getChildren().isEmpty()) r.getChildren().add(r);
                    // Opens at children index 0; the flag is true only when the row stands for
                    // more than one picture.
                    listener.onImageClick(r, 0, r.getChildren().size() > 1);
                }
            });
        }
        return row;
    }

    public interface FileListAdapterListener {
        void onImageClick(RecentFile item, int position, boolean expandGroup);
    }
}
