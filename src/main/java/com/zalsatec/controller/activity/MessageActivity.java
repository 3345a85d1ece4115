/*
 * Shows the user's messages as a paged list, loading 50 at a time through
 * FileActionController.loadEntryInfo and appending each page to one shared list that the inner
 * adapter reads. When the list comes to rest on its last row, the next page is requested with the
 * current list size as offset. The hasMore and loading flags stop extra requests. Tapping a row
 * that carries a url hands its category and url to openMessage, and a folder result opens
 * FileBrowserActivity.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.message.NoticeItem;
import com.zalsatec.util.helper.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageActivity extends BaseActivity {
    private ListView listView;
    private FileActionController messageController;
    /**
     * Backing list for the adapter. Pages are only ever appended here, so its size is also the
     * offset of the next page.
     */
    private List<NoticeItem> messages = new ArrayList<NoticeItem>();
    private MessageAdapter adapter;
    /**
     * Cleared once a page comes back shorter than pageSize. After that, scrolling to the end
     * requests nothing more.
     */
    private boolean hasMore = true;
    private final int pageSize = 50;
    /**
     * Set by the scroll listener before a request and cleared by either callback. This keeps at
     * most one scroll-triggered request in flight.
     */
    private boolean loading = false;
    private ImageView backButton;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_messageactivity);
        messageController = new FileActionController(this, null);
        initViews();
        loadMessages(0);
    }

    /**
     * offset is the number of messages already held: 0 on create, then messages.size() from the
     * scroll listener.
     */
    private void loadMessages(final int offset) {
        showProgress();
        messageController.loadEntryInfo(pageSize, offset,
                new FileActionController.FileListListener() {
                    @Override
                    public void onLoaded(List<NoticeItem> response) {
                        dismissProgress();
                        // A full page means more may follow. For example, 50 items keep hasMore
                        // true, while 37 items set it false and end paging.
                        if (response.size() < pageSize) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                        // The page is appended after the earlier pages, and notifyDataSetChanged
                        // makes the ListView re-read getCount and getView.
                        messages.addAll(response);
                        adapter.notifyDataSetChanged();
                        loading = false;
                    }

                    @Override
                    public void onFailure() {
                        dismissProgress();
                        // Only the progress and the flag are reset here, so the next scroll to the
                        // bottom retries the same offset.
                        loading = false;
                    }
                });
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.activity_title);
        titleView.setText(R.string.all_message);
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.lv_message);

        // The adapter must be created before the first onLoaded callback, which calls
        // adapter.notifyDataSetChanged().
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final NoticeItem m = adapter.getMessage(position);
                // Rows without a url are display-only. getView greys their title, and a tap on
                // them does nothing.
                if (StringUtils.isEmpty(m.url)){
                    return;
                }
                messageController.openMessage(m.category,
                        m.url,
                        new FileActionController.MessageOpenCallback() {
                            @Override
                            public void onOpenFolder(FileEntity file) {
                                Intent intent = new Intent(MessageActivity.this, FileBrowserActivity.class);
                                intent.putExtra("OpenFolder", file);
                                // Passed as false so the opened browser is told not to show its
                                // message button.
                                intent.putExtra("box_intent_has_message_button", false);
                                startActivity(intent);
                            }

                            @Override
                            public void onNoticeDetail(JSONObject result) {

                            }
                        });
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // load the next page once the list rests on its last item
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    Log.i("message_size", view.getCount() + "");
                    // The offset is the number already loaded. After two full pages it is 100, so
                    // the third request starts at item 100.
                    if (hasMore && !loading) {
                        loading = true;
                        loadMessages(messages.size());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        public ImageView icon;
        public TextView titleText;
        public TextView timeText;
    }

    public class MessageAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getMessage(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads of the list.
            return position;
        }

        public NoticeItem getMessage(int position) {
            return messages.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoticeItem m = getMessage(position);
            ViewHolder holder;
            // A null convertView means no recycled row is available. The layout is inflated and
            // its holder stored as the tag; otherwise the tag set here is reused.
            if (convertView == null) {
                convertView = View.inflate(MessageActivity.this, R.layout.layout_message_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_message_title);
                holder.timeText = (TextView) convertView.findViewById(R.id.tv_ctime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleText.setText(m.content);
            holder.timeText.setText(m.time);
            // A title with a url is drawn black, and one without is drawn in the secondary list
            // color, matching the click handler that ignores such rows.
            if (!StringUtils.isEmpty(m.url)){
                holder.titleText.setTextColor(getResources().getColor(R.color.black));
            }else {
                holder.titleText.setTextColor(getResources().getColor(R.color.list_txt_color_2));
            }
            // The icon is picked by category string: change, notice, comment or data. Any other
            // category falls back to the notice icon.
            if (m.category.equals("change")){
                holder.icon.setImageResource(R.drawable.message_change);
            } else if (m.category.equals("notice")){
                holder.icon.setImageResource(R.drawable.message_notice);
            } else if (m.category.equals("comment")){
                holder.icon.setImageResource(R.drawable.message_comment);
            } else if (m.category.equals("data")){
                holder.icon.setImageResource(R.drawable.message_data);
            } else {
                holder.icon.setImageResource(R.drawable.message_notice);
            }
            return convertView;
        }
    }
}
