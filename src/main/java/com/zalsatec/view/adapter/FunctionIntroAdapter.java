/*
 * Shows a fixed list of feature introductions, each row an icon, a title and a description. Rows
 * reuse a FunctionIntroViewHolder kept in the view tag, and the texts and image come from resource
 * ids stored on each FunctionIntro item.
 */
package com.zalsatec.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.model.FunctionIntro;

import java.util.List;

public class FunctionIntroAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept as given, not copied, so changes to the caller's list show once the list is refreshed.
     */
    private List<FunctionIntro> items;
    public FunctionIntroAdapter(Context context, List<FunctionIntro> items) {
        this.items = items;
        this.context = context;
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
     * Ids are positions.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row and caches its views only when no recycled view is given; iconId goes to
     * setImageResource, and titleId and infoId go to setText.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FunctionIntro functionIntro = (FunctionIntro) getItem(position);
        FunctionIntroViewHolder viewHolder;

        View view;
        if (convertView == null) {
            view = View.inflate(this.context, R.layout.layout_function_introduce_item, null);
            viewHolder = new FunctionIntroViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.iv_funcion_intro_icon);
            viewHolder.titleText = (TextView) view.findViewById(R.id.tv_function_intro_title);
            viewHolder.infoText = (TextView) view.findViewById(R.id.tv_function_intro_info);
            view.setTag(viewHolder);
        }
        else {
            view = convertView;
            viewHolder = (FunctionIntroViewHolder) view.getTag();
        }

        viewHolder.icon.setImageResource(functionIntro.iconId);
        viewHolder.titleText.setText(functionIntro.titleId);
        viewHolder.infoText.setText(functionIntro.infoId);

        return view;
    }

    class FunctionIntroViewHolder {
        public ImageView icon;
        public TextView titleText;
        public TextView infoText;
    }
}
