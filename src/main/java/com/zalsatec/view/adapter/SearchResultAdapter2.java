/*
 * Turns a list of FileEntity search results into list rows. Each row shows a type icon or image
 * thumbnail, link and lock markers, an info line for files, and the name with the current keyword
 * coloured. getView reads the list and activity passed to the constructor directly. setKeyword
 * sets the keyword used by later binds, and getPreviewableItems filters the same list down to
 * image files. Rows are recycled through a SearchViewHolder kept in each view's tag.
 */
package com.zalsatec.view.adapter;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.activity.SearchActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter2 extends BaseAdapter {

    /**
     * Held by reference rather than copied. getCount and getView read it directly, so changes to
     * the caller's list appear when the list view next redraws.
     */
    private List<FileEntity> items = null;

    private LayoutInflater inflater;

    private SearchActivity activity = null;

    // 搜索关键字
    private String keyword;

    // 关键字高亮颜色
    public static int highlightColor = 0xFFEA691D;

    public SearchResultAdapter2(SearchActivity activity, List<FileEntity> items) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.items = items;
    }

    /**
     * Builds a new list on each call holding only the entries whose path FileTypeUtils treats as
     * an image, in the same order as items.
     */
    public ArrayList<FileEntity> getPreviewableItems() {
        ArrayList<FileEntity> previewableFiles = new ArrayList<FileEntity>();
        for (FileEntity file : items) {
            if (FileTypeUtils.isImage(file.path)) {
                previewableFiles.add(file);
            }
        }
        return previewableFiles;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    class SearchViewHolder {
        public ImageView icon;
        public TextView name;
        // 锁定状态
        public ImageView lockIcon;
        public TextView info;
        public ImageView link;

        public CheckBox checkBox;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) {
        FileEntity item = items.get(pos);

        SearchViewHolder holder;

        // Inflates a row and caches its child views in a holder only when the list has no view to
        // reuse. A reused view brings its holder back through its tag.
        if (convertView == null) {
            holder = new SearchViewHolder();
            convertView = inflater.inflate(R.layout.layout_movecopylist_item,
                    null);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.info = (TextView) convertView.findViewById(R.id.info);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.icon_lock);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.link = (ImageView) convertView.findViewById(R.id.link);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        // 文件图标
        int type = item.getIconResId();

        // The type icon is set first so a recycled row never keeps the previous file's picture.
        // For images, the thumbnail load then replaces it.
        holder.icon.setImageResource(type);

        if (FileTypeUtils.isImage(item.path)) {
            ImageLoader.loadThumbnail(activity, item, 0, holder.icon, null);
        }

        // Both branches set visibility because a recycled row still carries the previous item's
        // markers.
        if (item.hasLink()) {
            holder.link.setVisibility(View.VISIBLE);
        } else {
            holder.link.setVisibility(View.GONE);
        }
        if (item.isLocked()) {
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }
        // While no keyword has been set, highlightMatch returns null and the name text is set from
        // that null.
        SpannableString name = highlightMatch(item.name, this.keyword);

        holder.name.setText(name);

        if (item.isDir) {
            holder.info.setVisibility(View.GONE);
        } else {
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setText(item.getInfoText());
        }

        return convertView;

    }

    /**
     * @param  keyword 要搜索文字
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * paint文字极其颜色
     * @param fileName  文件全路径文件夹名
     * @param keyword   搜索关键字
     * @return  pain之后的SpannableString
     */
    private SpannableString highlightMatch(String fileName, String keyword) {
        // If either argument is null, the method returns null rather than a SpannableString.
        if (fileName == null || keyword == null)
            return null;
        SpannableString builder = new SpannableString(fileName);
        // highlightColor is static, so a change to it applies to rows in every instance that are
        // bound afterwards.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                highlightColor);
        String loweredFileName = fileName.toLowerCase();
        String loweredkeyword = keyword.toLowerCase();
        // Only the first case-insensitive match is coloured. For "Report.PDF" and "pdf", the
        // lowered name "report.pdf" gives index 7 and endIndex 10, so "PDF" is coloured. With no
        // match, index is -1 and the name comes back unstyled.
        int index = loweredFileName.indexOf(loweredkeyword);
        int endIndex = index + keyword.length();
        if (index >= 0) {
            builder.setSpan(colorSpan, index, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
