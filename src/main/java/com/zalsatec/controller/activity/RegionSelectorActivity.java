/*
 * Shows a country and region picker and returns the chosen dial code to the caller. onCreate loads
 * the regions from a JSON table picked by the device language, gives each one an uppercase sort
 * letter, and binds them to a list whose header holds a fixed set of common regions. Building
 * RegionAdapter also fills letterPositions and letters, which the alphabet bar listener uses to
 * jump the list and flash the letter in a floating overlay window. Tapping a header row or a list
 * row ends the activity with RESULT_OK and the dial code under the extra "region_code". The
 * overlay is added to the window manager in onCreate and removed in onDestroy.
 */
package com.zalsatec.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.ChineseRegions;
import com.zalsatec.model.DefaultRegions;
import com.zalsatec.model.Region;
import com.zalsatec.view.AlphabetBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地区选择界面
 */
public class RegionSelectorActivity extends Activity {
        private BaseAdapter adapter;
        private ListView regionList;
        private ArrayList<Region> regions;
        private TextView overlayView;
        private AlphabetBar alphabetBar;
        /**
         * Maps each sort letter to the list index of the first region carrying it; it is rebuilt
         * whenever a RegionAdapter is constructed.
         */
        private HashMap<String, Integer> letterPositions;
        /**
         * Same length as the region list; holds the sort letter only at indexes where a new letter
         * group starts, and null elsewhere.
         */
        private String[] letters;
        private Handler handler;
        /**
         * A single shared instance, so removeCallbacks can cancel a pending hide before a new one
         * is posted.
         */
        private HideOverlayTask hideOverlayTask;
        View.OnClickListener regionClickListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.layout_activity_region_selector);

            ((TextView) this.findViewById(R.id.activity_title)).setText(R.string.region_select);
            ((ImageButton) this.findViewById(R.id.back)).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            RegionSelectorActivity.this.finish();
                        }
                    });

            regionList = (ListView) findViewById(R.id.city_list);
            alphabetBar = (AlphabetBar) findViewById(R.id.cityLetterListView);
            // Regions must be loaded before updateAdapter, which reads this list to compute the
            // letter positions.
            regions = loadRegions();
            alphabetBar
                    .setOnTouchingLetterChangedListener(new LetterChangedListener());

            letterPositions = new HashMap<String, Integer>();
            handler = new Handler();
            hideOverlayTask = new HideOverlayTask();

            // Adds the overlay window now, so overlayView exists before any letter touch needs it
            // and onDestroy has a view to remove.
            showOverlay();

            updateAdapter(regions);

            regionList.setOnItemClickListener(new ItemClickListener());

            // The header is added after the adapter is set; it takes list position 0, which is why
            // row clicks and letter jumps account for it.
            setupHeader();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            WindowManager manager = (WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE);
            // The overlay lives in its own window rather than in the layout, so it is removed
            // here; otherwise the window manager would still hold it after the activity is gone.
            manager.removeView(overlayView);
        }

        private void setupHeader() {
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

            View commonRegions = View.inflate(this, R.layout.region_common, null);
            commonRegions.setLayoutParams(layoutParams);
            regionList.addHeaderView(commonRegions);
            regionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each common-region row carries its dial code as its tag, so one listener
                    // serves all rows; for example, tapping the Japan row returns "+81".
                    String selectedCode = (String) v.getTag();
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("region_code", selectedCode);
                    RegionSelectorActivity.this.setResult(RESULT_OK, resultIntent);
                    RegionSelectorActivity.this.finish();
                }
            };

            // The tag is read only at click time, so setting it after the listener makes no
            // difference.
            commonRegions.findViewById(R.id.rl_china).setOnClickListener(regionClickListener);
            commonRegions.findViewById(R.id.rl_china).setTag("+86");
            commonRegions.findViewById(R.id.rl_hongkong).setOnClickListener(regionClickListener);
            commonRegions.findViewById(R.id.rl_hongkong).setTag("+852");
            commonRegions.findViewById(R.id.rl_taiwan).setOnClickListener(regionClickListener);
            commonRegions.findViewById(R.id.rl_taiwan).setTag("+886");
            commonRegions.findViewById(R.id.rl_america).setOnClickListener(regionClickListener);
            commonRegions.findViewById(R.id.rl_america).setTag("+1");
            commonRegions.findViewById(R.id.rl_germany).setOnClickListener(regionClickListener);
            commonRegions.findViewById(R.id.rl_germany).setTag("+49");
            commonRegions.findViewById(R.id.rl_france).setOnClickListener(regionClickListener);
            commonRegions.findViewById(R.id.rl_france).setTag("+33");
            commonRegions.findViewById(R.id.rl_japan).setOnClickListener(regionClickListener);
            commonRegions.findViewById(R.id.rl_japan).setTag("+81");
            commonRegions.findViewById(R.id.rl_south_korea).setOnClickListener(regionClickListener);
            commonRegions.findViewById(R.id.rl_south_korea).setTag("+82");
            commonRegions.findViewById(R.id.rl_singapore).setOnClickListener(regionClickListener);
            commonRegions.findViewById(R.id.rl_singapore).setTag("+65");
            commonRegions.findViewById(R.id.rl_india).setOnClickListener(regionClickListener);
            commonRegions.findViewById(R.id.rl_india).setTag("+91");
        }

        private ArrayList<Region> loadRegions() {
            ArrayList<Region> data = new ArrayList<Region>();
            JSONArray jsonArray;
            // Any Chinese locale, such as zh-CN or zh-TW, reports the language "zh" and selects
            // the Chinese table; every other language uses the default table.
            String language = AppContext.getInstance().getResources().getConfiguration().locale.getLanguage();
            if (language.startsWith("zh")) {
                jsonArray = ChineseRegions.getRegions();
            } else {
                jsonArray = DefaultRegions.getRegions();
            }

            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                // A malformed entry is logged and skipped, so one bad object does not stop the
                // rest from loading.
                try {
                    JSONObject jsonOjb = jsonArray.getJSONObject(i);
                    Region cityBean = new Region();
                    // Only the first character of the name decides the sort letter: it goes
                    // through the pinyin helper, and the first character of the result is
                    // uppercased. No sorting happens here, so the letter groups follow the order
                    // of the JSON table.
                    String firstPinyin = jsonOjb.getString("name").substring(0, 1);

                    String pinyin = ChineseRegions.PinyinHelper.getInstance().toPinyin(firstPinyin);
                    cityBean.setName(jsonOjb.getString("name"));
                    cityBean.setSortLetter(pinyin.substring(0, 1).toUpperCase());
                    cityBean.setDialCode(jsonOjb.getString("dial_code"));

                    data.add(cityBean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return data;
        }

        /**
         * A null list leaves the existing adapter in place; creating a new RegionAdapter also
         * rebuilds letterPositions and letters as a side effect.
         */
        private void updateAdapter(List<Region> regions) {
            if (regions != null) {
                adapter = new RegionAdapter(this, regions);
                regionList.setAdapter(adapter);
            }
        }

        class ItemClickListener implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // With a header present, the list's adapter wraps RegionAdapter and shifts
                // positions by one; position 0 is the header, whose item is null, and the check
                // below ignores it.
                Region city = (Region) regionList.getAdapter().getItem(position);
                if (city == null) {
                    return;
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("region_code", city.getDialCode());
                RegionSelectorActivity.this.setResult(RESULT_OK, resultIntent);
                RegionSelectorActivity.this.finish();
            }
        }

        private class RegionAdapter extends BaseAdapter {
            private List<Region> regions;
            private LayoutInflater inflater;

            public RegionAdapter(Context context, List<Region> regions) {
                this.inflater = LayoutInflater.from(context);
                this.regions = regions;

                // Scans consecutive regions and records each index where the sort letter changes.
                // With letters A, A, B, C, C the map becomes A→0, B→2, C→3, and letters becomes
                // [A, null, B, C, null]. If a letter reappears in a later, separate run, the later
                // index replaces the earlier one.
                letterPositions = new HashMap<String, Integer>();
                letters = new String[regions.size()];

                for (int i = 0; i < regions.size(); i++) {
                    String currentStr = regions.get(i).getSortLetter();
                    // A single space as the previous letter for index 0 makes the first region
                    // start a group.
                    String previousStr = (i - 1) >= 0 ? regions.get(i - 1).getSortLetter() : " ";
                    if (!previousStr.equals(currentStr)) {
                        String name = regions.get(i).getSortLetter();
                        letterPositions.put(name, i);
                        letters[i] = name;
                    }
                }
            }

            @Override
            public int getCount() {
                return regions.size();
            }

            @Override
            public Object getItem(int index) {
                return regions.get(index);
            }

            @Override
            public long getItemId(int index) {
                return index;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                // Rows are recycled through convertView; the ViewHolder stored as its tag saves
                // repeated findViewById calls.
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_region, null);
                    viewHolder = new ViewHolder();
                    viewHolder.alphaView = (TextView) convertView.findViewById(R.id.alpha);
                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.codeView = (TextView) convertView.findViewById(R.id.code);
                    viewHolder.topLine = convertView.findViewById(R.id.view_item_top_line);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                viewHolder.nameView.setText(regions.get(i).getName());
                viewHolder.codeView.setText(regions.get(i).getDialCode());

                // Uses the same run test as the constructor. The first row of each letter group
                // shows the letter heading and hides the divider; later rows hide the heading and
                // show the divider. Both branches set both views, because a recycled row keeps the
                // visibility of the row it last showed.
                String currentStr = regions.get(i).getSortLetter();
                String previousStr = (i - 1) >= 0 ? regions.get(i - 1).getSortLetter() : " ";
                if (!previousStr.equals(currentStr)) {
                    viewHolder.alphaView.setVisibility(View.VISIBLE);
                    viewHolder.alphaView.setText(currentStr);
                    viewHolder.topLine.setVisibility(View.GONE);
                } else {
                    viewHolder.alphaView.setVisibility(View.GONE);
                    viewHolder.topLine.setVisibility(View.VISIBLE);
                }

                return convertView;
            }

            private class ViewHolder {
                TextView alphaView;
                TextView nameView;
                TextView codeView;
                View topLine;
            }

        }

        private class LetterChangedListener implements AlphabetBar.OnTouchingLetterChangedListener {

            @Override
            public void onLetterChanged(String s) {
                // Letters with no region in the list are ignored, so the overlay appears only for
                // letters that exist.
                if (letterPositions.get(s) != null) {
                    int position = letterPositions.get(s);
                    // Adds one because the common-regions header sits at list position 0; region
                    // index 0 is list position 1.
                    regionList.setSelection(position + 1);
                    overlayView.setText(letters[position]);
                    overlayView.setVisibility(View.VISIBLE);
                    // Cancels any pending hide first, so the overlay stays up until one second
                    // after the latest letter change.
                    handler.removeCallbacks(hideOverlayTask);
                    handler.postDelayed(hideOverlayTask, 1000);
                }
            }
        }

        private void showOverlay() {
            overlayView = (TextView) LayoutInflater.from(this).inflate(R.layout.region_overlay, null);
            overlayView.setVisibility(View.INVISIBLE);

            // Wrap-sized, non-touchable and non-focusable, so the overlay floats above the
            // activity without taking touches or key focus from the list and the alphabet bar;
            // TRANSLUCENT lets its background show through.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            WindowManager windowManager = (WindowManager) this
                    .getSystemService(WINDOW_SERVICE);
            windowManager.addView(overlayView, lp);
        }

        private class HideOverlayTask implements Runnable {
            @Override
            public void run() {
                // Uses GONE although the view starts INVISIBLE; either way it stays hidden until
                // the next letter change sets it VISIBLE.
                overlayView.setVisibility(View.GONE);
            }
        }

}
