/*
 * Shows one page of at most eight menu buttons from a shared list in a grid. The page number turns
 * local grid positions into list indexes (i + page * pageSize) in getItem, getItemId, getView and
 * the click handler, and clicks go to the FileButtonListener.
 */
package com.zalsatec.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.MenuItem;

import java.util.List;

public class FileButtonAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<MenuItem> buttons;
    private FileButtonListener listener;
    private int page;
    /**
     * Fixed to 8 in the constructor.
     */
    private int pageSize;

    public FileButtonAdapter(Context context, List<MenuItem> buttons, int page) {
        this.context = context;
        this.buttons = buttons;
        this.inflater = LayoutInflater.from(this.context);
        this.page = page;
        pageSize = 8;
    }

    /**
     * Full pages report 8 and the last page reports the remainder: with 19 buttons, pages 0 and 1
     * give 8 and page 2 gives 19 - 16 = 3.
     */
    @Override
    public int getCount() {
        return buttons.size() > (page + 1) * pageSize ? pageSize : buttons.size() - page * pageSize;
    }

    @Override
    public Object getItem(int i) {
        return buttons.get(i + page * pageSize);
    }

    /**
     * Ids are indexes into the whole button list, not grid positions.
     */
    @Override
    public long getItemId(int i) {
        return i + page * pageSize;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final FileButtonViewHolder viewHolder;
        Log.i("TAG", "position:" + i);
        if (view == null) {
            view = this.inflater.inflate(R.layout.layout_filelist_button_gradview_item, viewGroup, false);
            viewHolder = new FileButtonViewHolder();
            viewHolder.label = (TextView) view.findViewById(R.id.tv_file_list_button);
            view.setTag(viewHolder);
        } else {
            viewHolder = (FileButtonViewHolder) view.getTag();
        }

        String label = buttons.get(i + page * pageSize).label;
        viewHolder.label.setText(label);
        // The bounds must be set before setCompoundDrawables, or the icon above the label is not
        // drawn.
        Drawable drawable = AppContext.getInstance().getResources().getDrawable(buttons.get
                (i + page * pageSize).iconRes);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        viewHolder.label.setCompoundDrawables(null, drawable, null, null);

        // Set on every bind so the click reaches the button at this cell's current index.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(buttons.get(i + page * pageSize));
            }
        });

        return view;
    }

    public void setOnButtonClickListener(FileButtonListener listener) {
        this.listener = listener;
    }

    public interface FileButtonListener {
        void onClick(MenuItem button);
    }

    class FileButtonViewHolder {
        public TextView label;
    }
}
