/*
 * Lists notices fetched through FileActionController and lets the user open them or mark them
 * read. onCreate builds the views and adapter before loadNotices runs, because the result callback
 * calls adapter.notifyDataSetChanged. The callback parses the "messages" array into the shared
 * notices list. NoticeAdapter reads that list on every call, so changing it and then notifying is
 * all a refresh needs. Marking a notice read updates the local object and the list at once, then
 * sends one requestStatusById per notice.
 */
package com.zalsatec.controller.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.model.Notice;
import com.zalsatec.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeActivity extends BaseFragmentActivity {

    /**
     * Built in initViews; shown and hidden only through showProgress and dismissProgress.
     */
    private Dialog progressDialog;
    private ImageButton backButton;
    private ListView listView;
    private NoticeAdapter adapter;
    private FileActionController noticeService;
    private RelativeLayout emptyLayout;
    private TextView viewAllButton;
    /**
     * Shared by parseNotices, the adapter and both click listeners. It starts empty, so the
     * adapter reports zero rows and the empty view shows until data arrives.
     */
    private List<Notice> notices = new ArrayList<Notice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_notice);
        noticeService = new FileActionController(this, null);
        initViews();

        loadNotices();

    }

    private void loadNotices() {
        noticeService.loadSortedFileList(true, new FileActionController.StatusObjectListener() {
            @Override
            public void onResult(int state, JSONObject result) {
                // A missing "messages" key gives a null array, which parseNotices treats as
                // empty.
                JSONArray array = result.optJSONArray("messages");
                // parseNotices appends to the current list and returns that same list, so this
                // assignment keeps the adapter and the listeners on one shared object.
                notices = parseNotices(array);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds one Notice per array element from its JSON keys and appends it to notices rather than
     * starting a new list; missing keys take the opt defaults (0, empty string, false), and a null
     * or empty array leaves the list unchanged. Example: elements with ids 7 and 9 added to an
     * empty list give a two-item list in array order.
     */
    protected List<Notice> parseNotices(JSONArray array) {
        for (int i = 0; array != null && i < array.length(); i++) {
            Notice notice = new Notice();
            JSONObject value = array.optJSONObject(i);
            notice.setId(value.optInt("id"));
            notice.setBody(value.optString("body"));
            notice.setTitle(value.optString("title"));
            notice.setStatus(value.optBoolean("status"));
            notice.setViewed(value.optBoolean("isviewed"));
            notice.setTopIndex(value.optInt("top_index"));
            notice.setCtime(value.optString("ctime"));
            notice.setMtime(value.optString("mtime"));
            notices.add(notice);
        }
        return notices;
    }

    private void initViews() {
        // The back key can cancel the loading dialog, but a touch outside it cannot.
        progressDialog = new Dialog(this, R.style.noback_dialog);
        progressDialog.setContentView(R.layout.loading_dialog_content_view);
        progressDialog.setOwnerActivity(this);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                NoticeActivity.this.finish();
            }
        });
        listView = (ListView) findViewById(R.id.listview_notice);

        emptyLayout = (RelativeLayout) findViewById(R.id.current_collection_null);
        adapter = new NoticeAdapter();
        listView.setAdapter(adapter);
        // The ListView swaps in emptyLayout whenever the adapter's count is zero.
        listView.setEmptyView(emptyLayout);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // position indexes notices directly, which holds because the adapter maps rows to
                // the same list and no header rows are added.
                final Notice notice = notices.get(position);
                Intent intent = new Intent(NoticeActivity.this, NoticeDetailActivity.class);
                intent.putExtra("notice_info", notice);
                startActivity(intent);
                // Only an unread notice triggers a status request. It is flagged locally first, so
                // the unread icon disappears at once without waiting for the request.
                if (!notice.isViewed()) {
                    notice.setViewed(true);
                    adapter.notifyDataSetChanged();
                    noticeService.requestStatusById(notice.getId());
                }
            }
        });
        viewAllButton = (TextView) findViewById(R.id.tv_all_viewed);
        viewAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Sends one request per unread notice and skips notices already read; the list is
                // redrawn once after the loop rather than once per item. Example: five notices
                // with two unread send two requests.
                for (Notice notice : notices) {
                    if (!notice.isViewed()) {
                        notice.setViewed(true);
                        noticeService.requestStatusById(notice.getId());
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Reads the activity's notices field on each call, so it always reflects the current list;
     * item ids are just row positions.
     */
    class NoticeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int position) {
            return getNotice(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public Notice getNotice(int position) {
            return notices.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the ItemHolder stored in a recycled row's tag, and inflates a row and looks
            // up its views only when no row is passed in.
            ItemHolder holder = null;
            Notice notice = getNotice(position);
            if (view == null) {
                view = View.inflate(NoticeActivity.this, R.layout.item_notice_adapter, null);
                holder = new ItemHolder();
                holder.timeView = (TextView) view.findViewById(R.id.tv_mtime);
                holder.titleView = (TextView) view.findViewById(R.id.tv_notice_title);
                holder.bodyView = (TextView) view.findViewById(R.id.tv_notice_body);
                holder.unreadIcon = (ImageView) view.findViewById(R.id.iv_notice_isviewed);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }
            // List rows show the creation time, while NoticeDetailActivity shows the modification
            // time.
            holder.timeView.setText(notice.getCtime());
            holder.titleView.setText(FileUtils.toHalfWidth(notice.getTitle()));
            holder.bodyView.setText(FileUtils.toHalfWidth(notice.getBody()));
            // The unread marker is visible only while isViewed is false.
            holder.unreadIcon.setVisibility(notice.isViewed() ? View.GONE : View.VISIBLE);
            return view;
        }
    }

    class ItemHolder {
        public TextView timeView;
        public TextView titleView;
        public TextView bodyView;
        public ImageView unreadIcon;
    }

    public void showProgress() {
        // The checks keep repeated calls from showing the dialog twice, and skip the call if
        // initViews has not built the dialog yet.
        if (null != progressDialog && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        // Any exception from dismiss is ignored, so this method never throws.
        if (null != progressDialog && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
