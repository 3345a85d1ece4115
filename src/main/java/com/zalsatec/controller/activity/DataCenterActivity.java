/*
 * Shows a list of data centers fetched from the server and lets the user mark one as selected,
 * handing it back to the caller when the screen is left. The id of the chosen center arrives as an
 * intent extra and is kept in selectedId; a row click replaces it and asks the adapter to redraw.
 * While drawing rows, the adapter compares each row's id with selectedId, shows the check icon on
 * the match and records that item in selectedDataCenter, which onBackPressed puts in the result
 * intent. The list stays empty until the asynchronous fetch replaces it.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.DataCenter;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FetchInfoTask;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.util.helper.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DataCenterActivity extends BaseKickActivity {

    private ListView listView;

    /**
     * The adapter reads this field on every call, so replacing the list and calling
     * notifyDataSetChanged is enough to show new data; until then the adapter reports zero rows.
     */
    private List<DataCenter> dataCenters = new ArrayList<>();
    private DataCenterAdapter adapter;
    /**
     * Defaults to -1 when the caller passes no id, so no row is marked unless some center has id
     * -1.
     */
    private int selectedId;
    /**
     * Stays null until a row whose id equals selectedId has been drawn.
     */
    private DataCenter selectedDataCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_data_center);
        selectedId = getIntent().getIntExtra("box_intent_data_center_id", -1);
        // initViews must run first because the fetch callback calls adapter.notifyDataSetChanged,
        // and the adapter is created in initViews.
        initViews();
        loadDataCenters();
    }

    private void loadDataCenters() {
        AsyncOperationEngine.execute(new FetchInfoTask(new FetchInfoTask.InfoCallback() {
            @Override
            public void onResult(int id, JSONObject json) {
                // The callback's first argument is compared with HTTP 200; any other value takes
                // the failure branch.
                if (id == HttpURLConnection.HTTP_OK) {
                    dataCenters = DataCenter.parseList(json.optJSONArray("result"));
                    adapter.notifyDataSetChanged();
                } else {
                    // On failure the server's message, if any, is shown as a toast and the screen
                    // is closed with finish, which skips onBackPressed, so no result intent is
                    // set.
                    String errorTip = json.optString("message");
                    if (!StringUtils.isEmpty(errorTip)) {
                        AppContext.getInstance().showToast(errorTip, 0);
                    }
                    finish();
                }
            }
        }));
    }

    private void initViews() {
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        listView = (ListView) findViewById(R.id.lv_data_center_listview);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataCenterActivity.this.onBackPressed();
            }
        });
        adapter = new DataCenterAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes dataCenters directly, the same list the adapter
                // draws from.
                DataCenter selectedCenter = dataCenters.get(position);
                selectedId = selectedCenter.id;
                // Only selectedId changes here; selectedDataCenter follows when the redraw reaches
                // the matching row.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The selection is returned in the extra with RESULT_CANCELED as the result code; the
        // extra is null if no matching row was ever drawn.
        Intent result = new Intent();
        result.putExtra("box_intent_select_data_center", selectedDataCenter);
        setResult(RESULT_CANCELED, result);
        DataCenterActivity.this.finish();
    }

    class DataCenterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataCenters.size();
        }

        public DataCenter getDataCenter(int position) {
            return dataCenters.get(position);
        }

        @Override
        public Object getItem(int i) {
            return getDataCenter(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DataCenter item = getDataCenter(position);
            DataCenterItemHolder holder = null;
            // Each inflated row keeps its views in a holder stored as the tag, so a recycled row
            // skips findViewById.
            if (convertView == null) {
                convertView = View.inflate(DataCenterActivity.this, R.layout.layout_item_data_center, null);
                holder = new DataCenterItemHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_data_center_name);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select);
                convertView.setTag(holder);
            } else {
                holder = (DataCenterItemHolder) convertView.getTag();
            }
            holder.nameView.setText(item.name);
            // For example, with selectedId 3 and rows with ids 1, 3 and 5, only the second row
            // shows the icon and becomes selectedDataCenter.
            if (item.id == selectedId) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                // the selected entry is returned from onBackPressed
                selectedDataCenter = item;
            } else {
                holder.selectIcon.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    class DataCenterItemHolder {

        public TextView nameView;
        public ImageView selectIcon;
    }
}
