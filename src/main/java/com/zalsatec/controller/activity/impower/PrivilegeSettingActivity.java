/*
 * Lets the user choose the permission for one file or folder grant from a list of preset options,
 * a custom option and, for "ent" paths, cached privilege entries appended after the presets.
 * onCreate reads the incoming ImPowerInfo and maps its mask to a list index. It then builds the
 * rows and appends any cached entries. Row clicks and the custom-detail result update the shared
 * fields selectedIndex, privilegeMask and customMask. On back, those fields are written into the
 * same ImPowerInfo, which is returned with result code 200.
 */
package com.zalsatec.controller.activity.impower;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.model.impower.ImPowerInfo;
import com.zalsatec.model.impower.PrivilegeCache;
import com.zalsatec.model.impower.PrivilegeInfo;
import com.zalsatec.util.helper.PrivilegeText;
import com.zalsatec.view.CheckSwitchButton;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeSettingActivity extends BaseActivity {
	private ListView privilegeListView;
	private PrivilegeAdapter adapter;
	private TextView defineText;
	private RelativeLayout defineLayout;
	private ImageView backImage;
	private CheckSwitchButton allowExtendsSwitch;
	private RelativeLayout allowExtendsLayout;
	private ImageView introduceImage;

	private ImPowerInfo powerInfo;//权限信息，从入口获取，设置后返回得到新的权限信息
	private List<PrivilegeInfo> privilegeItems = new ArrayList<PrivilegeInfo>();//权限标签列表
	/**
	 * Points at either dirOptions or fileOptions; its length also serves as the index of the
	 * custom option, one past the last preset.
	 */
	private String[] options;
	/**
	 * The order of these labels must match the index cases in maskToIndex and indexToMask; the
	 * last entry (index 11) maps to mask 0.
	 */
	private String[] dirOptions = new String[]{AppContext.getInstance().getString(R.string.privilege_preview),
			AppContext.getInstance().getString(R.string.privilege_upload),
			AppContext.getInstance().getString(R.string.privilege_upload_link),
			AppContext.getInstance().getString(R.string.privilege_download),
			AppContext.getInstance().getString(R.string.privilege_download_link),
			AppContext.getInstance().getString(R.string.privilege_upload_download),
			AppContext.getInstance().getString(R.string.privilege_upload_download_link),
			AppContext.getInstance().getString(R.string.privilege_editor),
			AppContext.getInstance().getString(R.string.privilege_preview_upload),
			AppContext.getInstance().getString(R.string.privilege_editor_no_link),
			AppContext.getInstance().getString(R.string.privilege_editor_no_delete),
			AppContext.getInstance().getString(R.string.privilege_forbidden)};//文件夹预设权限
	/**
	 * File presets use indices 0 to 4; the last entry (index 4) maps to mask 0.
	 */
	private String[] fileOptions = new String[]{AppContext.getInstance().getString(R.string.privilege_preview),
			AppContext.getInstance().getString(R.string.privilege_download),
			AppContext.getInstance().getString(R.string.privilege_download_link),
			AppContext.getInstance().getString(R.string.privilege_update_download_link),
			AppContext.getInstance().getString(R.string.privilege_forbidden)};//文件预设权限

	/**
	 * Non-zero only while a custom mask is in effect; onBackPressed checks it first to decide
	 * whether to return a custom privilege.
	 */
	private int customMask = 0;//自定义权限位
	private int privilegeMask = -1;//权限位
	/**
	 * Index into privilegeItems; -1 means nothing is chosen and options.length means the custom
	 * option.
	 */
	private int selectedIndex = -1;//选择的指针
	private Boolean isDir;//是文件夹/文件标识
	/**
	 * When the last preset is dropped, appended cached rows sit one position earlier than
	 * options.length plus their cache index.
	 */
	private boolean lastItemHidden = false;//是否隐藏了最后一项
	private String pathType = "";//路径类型
	/**
	 * When set, hides the inherit row and the last preset, and forces the inherit switch off.
	 */
	private boolean isAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_privilege_setting);
		powerInfo = getIntent().getParcelableExtra("box_intent_privilege_setting_impowerinfo");
		// A missing extra falls back to the file presets.
		isDir = getIntent().getBooleanExtra("box_intent_privilege_setting_isDir", false);
		pathType = getIntent().getStringExtra("box_intent_define_privilege_path_type");

		//初始化权限设置项
		if (isDir) {
			options = dirOptions;
		} else {
			options = fileOptions;
		}

		//初始化选择项
		isAll = getIntent().getBooleanExtra("box_intent_privilege_setting_all", false);
		privilegeMask = powerInfo.allowedMask;

		// privilegeId -1 leaves nothing selected. For example, a folder grant with an id below
		// 3000 and mask 1058 gets selectedIndex 1, while an id of 3000 or more selects the custom
		// index and keeps the mask as customMask.
		if (powerInfo.privilegeId != -1) {
			if (powerInfo.privilegeId < 3000) {//预设权限
				//选定对应预设项
				selectedIndex = maskToIndex(privilegeMask);
			} else {//自定义
				selectedIndex = options.length;//自定义项
				customMask = privilegeMask;
			}
		}

		// Must come before fillItems, which calls notifyDataSetChanged on the adapter created in
		// initViews.
		initViews();

		fillItems();

		//加载自定义权限项并比较
		if (pathType.equals("ent")) {
			// Cached entries are appended after the presets, so their list positions continue from
			// the preset indices.
			loadEntPrivileges();
		}
	}

	/**
	 * The inheritable flag of each row doubles as its checked state; the adapter shows the check
	 * icon from it, and this has nothing to do with the inherit switch.
	 */
	private void fillItems() {
		//列表项填入权限名
		for (int i = 0; i < options.length; i++) {
			PrivilegeInfo info = new PrivilegeInfo();
			info.name = options[i];
			info.allowedMask = indexToMask(i);

			//列表项选中
			if (selectedIndex == i) {
				info.inheritable = true;
			}

			//团队或全部设置时不显示最后一项
			if (i == options.length - 1 && ("team".equals(powerInfo.agentType) || isAll)) {
				lastItemHidden = true;
			} else {
				privilegeItems.add(info);
			}

		}
		adapter.notifyDataSetChanged();
	}

	//权限位对应的预设列表下标，未匹配时为自定义项
	private int maskToIndex(int mask) {
		// Unmatched masks fall through to options.length, the custom index. For example, mask 1541
		// gives 3 for a folder but 1 for a file, and mask 1058 on a file gives 5, which is custom.
		if (isDir) {
			switch (mask) {
				case 0:
					return 11;

				case 1025:
					return 0;

				case 1058:
					return 1;

				case 1082:
					return 2;

				case 1575:
					return 5;

				case 1599:
					return 6;

				case 1541:
					return 3;

				case 1565:
					return 4;

				case 2047:
					return 7;

				case 1187:
					return 8;

				case 2023:
					return 9;

				case 1727:
					return 10;

				default:
					break;
			}
		} else {
			if (mask == 0) {
				return 4;
			}

			if (mask == 1025) {
				return 0;
			}

			if (mask == 1541) {
				return 1;
			}

			if (mask == 1565) {
				return 2;
			}

			if (mask == 1599) {
				return 3;
			}
		}
		return options.length;
	}

	//预设列表下标对应的权限位
	private int indexToMask(int index) {

		if (isDir) {
			switch (index) {
				case 0:
					return 1025;

				case 1:
					return 1058;

				case 2:
					return 1082;

				case 5:
					return 1575;

				case 6:
					return 1599;

				case 3:
					return 1541;

				case 4:
					return 1565;

				case 7:
					return 2047;

				case 8:
					return 1187;

				case 9:
					return 2023;

				case 10:
					return 1727;

				case 11:
					return 0;

				default:
					break;
			}
		} else {
			switch (index) {
				case 0:
					return 1025;

				case 1:
					return 1541;

				case 2:
					return 1565;

				case 3:
					return 1599;

				case 4:
					return 0;

				default:
					break;
			}
		}
		return -1;
	}

	private void initViews() {
		((TextView) findViewById(R.id.activity_title)).setText(R.string.title_privilege_settings);
		backImage = (ImageView) findViewById(R.id.iv_back);
		backImage.setVisibility(View.VISIBLE);
		introduceImage = (ImageView) findViewById(R.id.im_privilege_introduce);
		introduceImage.setVisibility(View.VISIBLE);
		allowExtendsLayout = (RelativeLayout) findViewById(R.id.rel_allow_extends);
		allowExtendsSwitch = (CheckSwitchButton) findViewById(R.id.cb_allow_extends);

		//根据授权对象类型设置继承开关
		if ("user".equals(powerInfo.agentType) || isAll) {
			allowExtendsLayout.setVisibility(View.GONE);
		} else {
			allowExtendsLayout.setVisibility(View.VISIBLE);
		}

		if (powerInfo.subteamInheritable) {
			allowExtendsSwitch.setChecked(true);
		} else {
			allowExtendsSwitch.setChecked(false);
		}

		// isAll overrides subteamInheritable, so the switch starts off even when the incoming
		// grant allowed inheritance.
		if (isAll) {
			allowExtendsSwitch.setChecked(false);
		}

		defineLayout = (RelativeLayout) findViewById(R.id.rl_define);
		defineText = (TextView) findViewById(R.id.tv_define);

		//默认选择自定义选项时
		if (selectedIndex == options.length) {
			defineText.setVisibility(View.VISIBLE);
			defineText.setText(PrivilegeText.buildPrivilegeSummary(this, privilegeMask, isDir));
		}

		privilegeListView = (ListView) findViewById(R.id.lv_privilege_list);
		adapter = new PrivilegeAdapter();
		privilegeListView.setAdapter(adapter);

		privilegeListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//选择项
				customMask = 0;
				// Every row click clears the custom state and recomputes mask and id from the
				// position. For rows past the presets, indexToMask gives -1, and onBackPressed
				// reads those rows' own id and mask instead.
				selectedIndex = position;
				privilegeMask = indexToMask(selectedIndex);//权限位
				powerInfo.privilegeId = PrivilegeText.getPrivilegeCode(privilegeMask, isDir);
				// Rows are re-marked and the summary hidden only when the clicked row was not
				// already checked.
				if (!((PrivilegeInfo) adapter.getItem(position)).inheritable) {
					selectItem(position);
					defineText.setVisibility(View.GONE);
				}
			}
		});

		defineLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//文件夹/文件使用不同的详情页
				Class intentClass = isDir ? PrivilegeDetailFolderActivity.class : PrivilegeDetailFileActivity.class;
				Intent intent = new Intent(PrivilegeSettingActivity.this, intentClass);
				// The detail screen is seeded with the current mask only for ids above 3000;
				// otherwise it starts from 0. Its result arrives in onActivityResult.
				if (powerInfo.privilegeId > 3000) {
					intent.putExtra("box_intent_define_privilege_mask", privilegeMask);
				} else {
					intent.putExtra("box_intent_define_privilege_mask", 0);
				}
				startActivityForResult(intent, 0);
			}
		});

		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		introduceImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PrivilegeSettingActivity.this, PrivilegeIntroduceActivity.class);
				intent.putExtra("box_intent_privilege_introduce_isDir", isDir);
				intent.putExtra("box_intent_define_privilege_path_type", pathType);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// A custom mask takes priority, so the grant becomes id 3001 with that mask and the
		// self-defined label.
		if (customMask != 0) {
			powerInfo.privilegeId = 3001;
			powerInfo.allowedMask = customMask;
			powerInfo.privilegeName = this.getString(R.string.privilege_self_defined);
			powerInfo.privilegeMissing = true;
		} else {
			int originPrivilegeCount = privilegeItems.size();//列表项数量
			powerInfo.privilegeMissing = false;//归零
			// The offset accounts for the hidden preset. For example, in a team folder list,
			// offset is 1, so a selectedIndex from 11 up to size minus 1 refers to a cached row.
			int offset = lastItemHidden ? 1 : 0;//偏移
			//选中的是预设项之后追加的权限项
			if (isDir == true && originPrivilegeCount > dirOptions.length - offset && (selectedIndex < originPrivilegeCount && selectedIndex >= dirOptions.length - offset)
					|| isDir == false && originPrivilegeCount > fileOptions.length - offset && (selectedIndex < originPrivilegeCount && selectedIndex >= fileOptions.length - offset)) {
				// Cached rows carry their own id, mask and name, so these are copied directly
				// rather than derived.
				powerInfo.privilegeId = privilegeItems.get(selectedIndex).id;
				powerInfo.allowedMask = privilegeItems.get(selectedIndex).allowedMask;
				powerInfo.privilegeName = privilegeItems.get(selectedIndex).name;
			} else {
				// For a preset, the id and label are both derived from the mask through
				// PrivilegeText.
				int mask = indexToMask(selectedIndex);
				powerInfo.privilegeId = PrivilegeText.getPrivilegeCode(mask, isDir);
				powerInfo.allowedMask = mask;
				powerInfo.privilegeName = PrivilegeText.getPrivilegeLabelByCode(powerInfo.allowedMask, isDir);
			}
		}

		// The switch state is written back even when its row is hidden; for isAll it was forced
		// off in initViews.
		powerInfo.subteamInheritable = allowExtendsSwitch.isChecked();
		Intent data = new Intent();
		data.putExtra("box_intent_privilege_setting_result", powerInfo);
		this.setResult(200, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen returns its mask under the RESULT key, and 0 means no custom mask was
		// set. A non-zero mask unchecks every row (no row has index -1), selects the custom index
		// and shows its summary.
		int resultMask = data.getIntExtra("box_intent_define_privilege_RESULT", 0);
		if (resultMask != 0) {
			customMask = resultMask;
			this.selectedIndex = options.length;
			selectItem(-1);
			defineText.setVisibility(View.VISIBLE);
			powerInfo.privilegeId = 3001;
			privilegeMask = customMask;
			defineText.setText(PrivilegeText.buildPrivilegeSummary(this, privilegeMask, isDir));
		} else if (customMask == 0) {
			defineText.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks exactly the row at position and unchecks all others; position -1 unchecks every row.
	 */
	private void selectItem(int position) {
		for (int i = 0; i < privilegeItems.size(); i++) {
			if (i != position) {
				privilegeItems.get(i).inheritable = false;
			} else {
				privilegeItems.get(i).inheritable = true;
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void loadEntPrivileges() {
		//自定义权限项
		List<PrivilegeInfo> entPrivilegeItems = PrivilegeCache.getInstance().getPrivileges();

		//填充item
		for (int i = 0; i < entPrivilegeItems.size(); i++) {
			PrivilegeInfo item = entPrivilegeItems.get(i).copy();
			if (powerInfo.privilegeId == item.id) {
				item.inheritable = true;
				// When the incoming id is 3000 or more, selectedIndex starts at options.length, so
				// adding i gives the entry's list position. For example, with 12 folder presets
				// and a match at i = 2, the result is 14, or 13 when the last preset is hidden.
				selectedIndex += i;//确定选项
				if (lastItemHidden) {
					this.selectedIndex--;
				}
				defineText.setVisibility(View.GONE);
				// Matching a cached entry cancels the custom state set in onCreate, so
				// onBackPressed returns this entry instead.
				customMask = 0;
			}
			privilegeItems.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	class PrivilegeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return privilegeItems.size();
		}

		@Override
		public Object getItem(int position) {
			return privilegeItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PrivilegeInfo item = (PrivilegeInfo) getItem(position);
			ViewHolder holder = null;
			// Reuses recycled row views, keeping their child lookups in a ViewHolder stored as the
			// view tag.
			if (convertView == null) {
				convertView = View.inflate(PrivilegeSettingActivity.this, R.layout.layout_privilege_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_privilege_name);
				holder.checkView = (ImageView) convertView.findViewById(R.id.iv_privilege_selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(item.name);
			if (item.inheritable) {
				holder.checkView.setVisibility(View.VISIBLE);
			} else {
				holder.checkView.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			public TextView nameView;
			public ImageView checkView;
		}
	}
}
