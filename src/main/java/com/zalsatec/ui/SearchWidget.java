/*
 * Builds the search screen: a keyword box, back and OK buttons, and a result list of FileInfo rows
 * that open a detail view when tapped. A search only sends the typed word to MainActivity.search;
 * results come back later as a JSON string through setList, which refills mListFile and refreshes
 * the shared adapter. On a pad the local box is hidden and the OK button reads the activity's own
 * search box instead. doBack and clear reset the box, list, empty-result label and title.
 */
package com.zalsatec.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.tools.FileInfo;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.ParseJson;
import com.zalsatec.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class SearchWidget {
	private static final String TAG = "SearchWidget";
	private static final boolean mDebug = false;
	// 类对象
	private MainActivity mActivity = null;
	private ListView mList = null;
	private Params mParams = null;
	private View mView = null;// 搜索的view
	private TextView mSearchNull = null;
	// 页面上的数据
	private Button mBackBtn = null;
	private Button mOKBtn = null;
	private SearchEdit mEditStr = null;
	private MyAdapter mAdapter = null;
	/**
	 * Rows shown by the adapter; setList may replace this reference, and the adapter and click
	 * handler always read the field, so they follow the new list.
	 */
	private List<FileInfo> mListFile = new ArrayList<FileInfo>();// 当前显示的LIST
	// 标题
	private TextView mSearchDesc = null;
	private View mTopView = null;

	public SearchWidget(MainActivity activity, Params params) {
		mActivity = activity;
		mParams = params;
		mView = mActivity.getLayoutInflater().inflate(R.layout.search, null);
		mSearchDesc = (TextView) mView.findViewById(R.id.txt_search_desc);

		// 搜索条件
		mEditStr = (SearchEdit) mView.findViewById(R.id.edit_search);
		mEditStr.initWidget(mActivity, mParams);
		// On phones, submitting from the box itself triggers the same search as the OK button.
		mEditStr.SetOnSearchListener(new SearchEdit.OnSearchListener() {

			@Override
			public void search() {
				doSearch(mEditStr);
			}
		});
		// pad下没有搜索框
		if (Tools.isPad(mActivity)) {
			mEditStr.setVisibility(View.GONE);
		}

		// The top bar and list must be wired before the empty-result label is hidden and the
		// screen is shown.
		loadTop();
		loadList();
		mSearchNull = (TextView) mView.findViewById(R.id.search_null);
		mSearchNull.setVisibility(View.GONE);
	}

	// 获取view
	public View getView() {
		return mView;
	}

	// 加载top
	private void loadTop() {
		mBackBtn = (Button) mView.findViewById(R.id.search_btn_return);
		if (Tools.isPad(mActivity)) {
			mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
		}
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doBack();
			}
		});

		mOKBtn = (Button) mView.findViewById(R.id.search_btn_ok);
		if (Tools.isPad(mActivity)) {
			mOKBtn.setBackgroundResource(R.drawable.btn_pad_manage_bg);
		}
		mOKBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On a pad the local box is GONE, so the activity's box supplies the keyword; on a
				// phone the local box is used.
				if (Tools.isPad(mActivity)) {
					doSearch(mActivity.getSearchEdit());
				} else {
					doSearch(mEditStr);
				}
			}
		});
		mTopView = mView.findViewById(R.id.layout_search_top);
		// pad尺寸
		if (Tools.isPad(mActivity)) {
			mTopView.setBackgroundResource(R.drawable.pad_top_bg);
			mBackBtn.setText(R.string.main_btn_return);
		}
	}

	// 进行搜索动作
	public void doSearch(SearchEdit edittext) {
		// Empty or missing text sends nothing; a non-empty word is saved to the box's history and
		// then searched as a "TEXT" query with the current sort and sub-account.
		if (edittext != null) {
			String str = edittext.getText().toString();
			if (str != null) {
				if (!str.equals("")) {
					edittext.addSearchWord(str);
					mActivity.search("TEXT", mParams.getSort(), str,
							mParams.getRealSubAccount());
				}
			}
		}
	}

	// 加载显示的LIST
	private void loadList() {
		mList = (ListView) mView.findViewById(R.id.search_list_data);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// Only positions inside the current list open a detail view.
				if (position < mListFile.size()) {
					FileInfo fileinfo = mListFile.get(position);
					mActivity.showDescWidget(fileinfo);
				}

			}
		});

		// 适配数据
		mAdapter = new MyAdapter(mActivity);
		mList.setAdapter(mAdapter);
	}

	// 设置LIST
	public void setList(String msg) {
		mSearchDesc.setText(R.string.search_title_result);
		mListFile.clear();
		// The list handed to the parser has just been cleared, and the field then takes whatever
		// list the parser returns.
		mListFile = ParseJson.paresSearchListFile(msg, mListFile, "");
		// An empty result shows the "no result" label; any rows hide it again.
		if (mListFile.size() == 0) {
			mSearchNull.setVisibility(View.VISIBLE);
		} else {
			mSearchNull.setVisibility(View.GONE);
		}
		// 设置关注状态
		mActivity.setAttentionStatus(null, mListFile);
		// 刷新页面
		mAdapter.notifyDataSetChanged();
	}

	// 返回上一个步骤
	public boolean doBack() {
		mActivity.returnDisk();
		clear();
		// Always returns true after going back to the disk view and resetting this screen.
		return true;
	}

	// 清理内容
	public void clear() {
		mEditStr.setText("");
		mListFile.clear();
		mAdapter.notifyDataSetChanged();
		mSearchNull.setVisibility(View.GONE);
		mSearchDesc.setText(R.string.search_title);
	}

	// 刷新页面
	public void redrawList() {
		// An empty list skips the refresh.
		if (mListFile.size() != 0) {
			mAdapter.notifyDataSetChanged();
		}
	}

	// 适配器
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListFile.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			ViewHolder holder;
			// Row data is fetched first; a recycled row reuses the ViewHolder stored in its tag,
			// so inflating and findViewById happen only for new rows.
			FileInfo fileinfo = mListFile.get(position);
			if (convertview == null) {
				holder = new ViewHolder();
				convertview = mInflater.inflate(R.layout.search_item, null);
				holder.name = (TextView) convertview.findViewById(R.id.name);
				holder.info = (TextView) convertview.findViewById(R.id.info);
				holder.type = (ImageView) convertview.findViewById(R.id.type);
				holder.status = (ImageView) convertview
						.findViewById(R.id.status);
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}
			holder.name.setText(fileinfo.getName());
			Tools.calcFileStatus(fileinfo, holder.type, holder.status,
					holder.info, mActivity);
			// The info text is made visible after the status call, so it shows whatever visibility
			// that call set.
			holder.info.setVisibility(View.VISIBLE);
			return convertview;
		}
	}

	// ViewHolder
	public final class ViewHolder {
		public TextView name;
		public TextView info;
		public ImageView type;
		public ImageView status;
	}

	// 监听类，用于判断点击的是哪个
	public class CustomOnClickListener implements View.OnClickListener {
		public int mPosition = 0;

		public CustomOnClickListener(int pos) {
			mPosition = pos;

		}

		@Override
		public void onClick(View v) {
		}
	}

}
