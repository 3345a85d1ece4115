/*
 * Shows a list of privilege names with their explanations, taken from either the folder or the
 * file string arrays depending on the isDir extra. onCreate reads the extras, initViews sets up
 * the title, the back button and the list with its adapter, and loadItems then fills items and
 * refreshes the adapter. When the path type extra equals "ent", one more row is appended for each
 * PrivilegeInfo in PrivilegeCache. That row's text is built from the entry's allowed bit mask.
 */
package com.zalsatec.controller.activity.impower;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.impower.PowerPair;
import com.zalsatec.model.impower.PrivilegeCache;
import com.zalsatec.model.impower.PrivilegeInfo;
import com.zalsatec.util.helper.BitFlags;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeIntroduceActivity extends BaseKickActivity {
	private ImageView backView;
	private TextView titleView;
	private ListView listView;
	private Boolean isDir;// item所属字符串数组,true-dir||false-file
	private String[] typeNames, introduceTexts;

	private IntroduceAdapter adapter;
	/**
	 * Backs the adapter. Rows appear in insertion order: the static entries first, then the cached
	 * ones.
	 */
	private List<PowerPair> items = new ArrayList<PowerPair>();
	private String pathType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_privilege_introduce);

		isDir = getIntent().getBooleanExtra("box_intent_privilege_introduce_isDir", false);
		pathType = getIntent().getStringExtra("box_intent_define_privilege_path_type");

		// initViews must run first, because loadItems calls notifyDataSetChanged on the adapter
		// created there.
		initViews();

		loadItems();
	}

	private void loadItems() {
		if (isDir) {
			typeNames = getResources().getStringArray(R.array.privilege_type_dir);
			introduceTexts = getResources().getStringArray(R.array.privilege_introduce_dir);
		} else {
			typeNames = getResources().getStringArray(R.array.privilege_type_file);
			introduceTexts = getResources().getStringArray(R.array.privilege_introduce_file);
		}

		// Names and texts are paired by index, so the introduce array must be at least as long as
		// the name array or the lookup throws.
		for (int i = 0; i < typeNames.length; i++) {
			PowerPair pp = new PowerPair();
			pp.first = typeNames[i];
			pp.second = introduceTexts[i];
			items.add(pp);
		}

		//获取自定图组权限
		if (pathType.equals("ent")) {
			List<PrivilegeInfo> infos = PrivilegeCache.getInstance()
					.getPrivileges();
			// Each cached entry becomes one row, named by the entry and described by
			// describePrivileges from its allowedMask.
			for (PrivilegeInfo p: infos) {
				PowerPair pp = new PowerPair();
				pp.first = p.name;
				pp.second = describePrivileges(p.allowedMask);
				items.add(pp);
			}
		}

		adapter.notifyDataSetChanged();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.activity_title);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(R.string.title_privilege_introduce);
		backView = (ImageView) findViewById(R.id.iv_back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.lv_privilege_introduce);
		adapter = new IntroduceAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * For each BitFlags test that passes, from 1 up to 512, the matching string is appended
	 * followed by 、, and the final substring drops the trailing separator. Example: mask 5 gives
	 * the preview text, 、, then the download text. No test here covers 0x400, so that bit adds no
	 * text.
	 */
	private String describePrivileges(int mask) {
		if (mask == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (BitFlags.isBit1(mask)) {
			sb.append(getString(R.string.define_privilege_preview) + "、");
		}
		if (BitFlags.isBit2(mask)) {
			sb.append(getString(R.string.define_privilege_upload) + "、");
		}
		if (BitFlags.isBit4(mask)) {
			sb.append(getString(R.string.define_privilege_download) + "、");
		}
		if (BitFlags.isBit8(mask)) {
			sb.append(getString(R.string.define_privilege_upload_link) + "、");
		}
		if (BitFlags.isBit16(mask)) {
			sb.append(getString(R.string.define_privilege_download_link) + "、");
		}
		if (BitFlags.isBit32(mask)) {
			sb.append(getString(R.string.define_privilege_new) + "、");
		}
		if (BitFlags.isBit64(mask)) {
			sb.append(getString(R.string.define_privilege_delete) + "、");
		}
		if (BitFlags.isBit128(mask)) {
			sb.append(getString(R.string.define_privilege_rename) + "、");
		}
		if (BitFlags.isBit256(mask)) {
			sb.append(getString(R.string.define_privilege_move) + "、");
		}
		if (BitFlags.isBit512(mask)) {
			sb.append(getString(R.string.define_privilege_copy) + "、");
		}
		return sb.substring(0, sb.length() - 1);
	}

	class IntroduceAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return itemAt(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public PowerPair itemAt(int position) {
			return items.get(position);
		}

		/**
		 * A row is inflated only when no recycled view is passed in. Its two TextViews are cached
		 * in a ViewHolder stored as the tag, so recycled rows skip the findViewById lookups.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PowerPair item = itemAt(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(PrivilegeIntroduceActivity.this,
						R.layout.layout_privilege_introduce_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_privilege_name);
				holder.introduceView = (TextView) convertView
						.findViewById(R.id.tv_privilege_introduce);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(item.first);
			holder.introduceView.setText(item.second);

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, which holds because items is only appended to, in
			// loadItems.
			return position;
		}

	}

	class ViewHolder {
		TextView nameView;
		TextView introduceView;
	}

}
