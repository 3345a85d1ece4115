/*
 * Lists favorite groups. The first position always appears as the ungrouped entry, and later
 * positions show their own names with cycling icons. setGroups replaces the data, and setOptions
 * decides whether rows other than the first get a more icon and who hears its clicks.
 */
package com.zalsatec.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.model.FavoriteGroup;

import java.util.ArrayList;
import java.util.List;

public class FavoriteGroupAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<FavoriteGroup> groups;
    /**
     * When false, no row shows the more icon.
     */
    private boolean showMore = false;
    private FavoriteGroupListener listener;

    /**
     * Icons for named groups, used in turn: position 1 takes the first icon, 4 the fourth and 5
     * the first again.
     */
    private static final int[] groupIcons = {
            R.drawable.favorite_group_1,
            R.drawable.favorite_group_2,
            R.drawable.favorite_group_3,
            R.drawable.favorite_group_4
    };


    @Override
    public Object getItem(int i) {
        return getGroup(i);
    }

    public FavoriteGroupAdapter(Context context) {
        this.context = context;
        groups = new ArrayList<FavoriteGroup>();
    }

    public void setGroups(List<FavoriteGroup> models) {
        groups.clear();
        groups.addAll(models);
    }

    /**
     * Both values are read at bind time; a null listener makes more-icon clicks do nothing.
     */
    public void setOptions(boolean showMore, FavoriteGroupListener listener) {
        this.showMore = showMore;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.groups.size();
    }

    public FavoriteGroup getGroup(int i) {
        return this.groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        final FavoriteGroup favoriteGroup = this.groups.get(i);
        FavoriteGroupViewHolder viewHolder;
        View view;

        if (convertView == null) {
            viewHolder = new FavoriteGroupViewHolder();
            view = View.inflate(this.context, R.layout.layout_favorite_group_item, null);
            viewHolder.icon = (ImageView) view.findViewById(R.id.group_image);
            viewHolder.nameText = (TextView) view.findViewById(R.id.group_name);
            viewHolder.quantityText = (TextView) view.findViewById(R.id.group_quantity);
            viewHolder.moreIcon = (ImageView) view.findViewById(R.id.iv_item_more);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (FavoriteGroupViewHolder) view.getTag();
        }

        // The first row never gets a more icon, even with showMore on.
        if (this.showMore) {
            if (i != 0) {
                viewHolder.moreIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.moreIcon.setVisibility(View.GONE);
            }
        } else {
            viewHolder.moreIcon.setVisibility(View.GONE);
        }

        int iconResId;

        // Position 0 ignores the group's own name and shows the fixed ungrouped label. Other
        // positions pick an icon with (i - 1) % 4, so i = 6 gives index 1.
        if (i == 0) {
            iconResId = R.drawable.favorite_group_0;
            viewHolder.nameText.setText(R.string.not_groupped);
        } else {
            iconResId = FavoriteGroupAdapter.groupIcons[(i - 1) % FavoriteGroupAdapter.groupIcons.length];
            viewHolder.nameText.setText(favoriteGroup.getName());
        }

        viewHolder.icon.setImageResource(iconResId);
        // group_count is a format string filled with the group's quantity.
        viewHolder.quantityText.setText(String.format(this.context.getString(R.string.group_count),
                favoriteGroup.getQuantity()));

        // Reassigned on every bind so a recycled row reports the group it now shows.
        viewHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FavoriteGroupAdapter.this.listener != null) {
                    FavoriteGroupAdapter.this.listener.onGroupClick(favoriteGroup);
                }
            }
        });

        return view;
    }

    class FavoriteGroupViewHolder {
        public ImageView icon;
        public TextView nameText;
        public TextView quantityText;
        public ImageView moreIcon;
    }

    public interface FavoriteGroupListener {
        void onGroupClick(FavoriteGroup group);
    }
}
