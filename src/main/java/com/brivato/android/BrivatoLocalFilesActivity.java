/*
 * A browser for files on device storage: it starts at the storage root and lists the current
 * folder's entries. Tapping a file opens it in another app, and tapping a folder enters it.
 * getLocalFileModels fills a list through GstarFileUtils and posts it to handlerMain as message
 * 100; the handler passes it to formatFileModels, which sorts it, swaps it into m_ListFileModels
 * and refreshes the adapter. strCurrectPath is the shared position, kept in step with
 * textViewPath. The back button climbs one level, or closes the screen at the root.
 */
package com.brivato.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.stone.tools.GstarFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/***
 * 本地模块实现
 */
public class BrivatoLocalFilesActivity extends Activity {
	
	/**
	 * Set to the activity in onCreate and passed to every BrivatoMResource lookup and
	 * GstarFileUtils call.
	 */
	private Context												mContext = null;
	 /**存放文件夹信息*/
	private List<BrivatoFileModel>	m_ListFileModels				= null;
	/**
	 * Created in initControl; until then formatFileModels sorts the data but does not store or
	 * show it.
	 */
	private LocalFileModelsAdapter	m_LocalFileModelsAdapter		= null;
    /** 当前的文件路径 **/
	private String					strCurrectPath					="";

	private Button					buttonBack;
	private TextView				textViewPath;
	private ListView				listViewShowData;
	/**是否正处于搜索状态中**/
	private boolean					boolSerachStatus				= false;

	private static final int		FILE_OPEN					= 10;
	private static final int		FILE_COPY_OR_MOVE			= 20;

	//======================================================================
	//主线程管理，涉及界面显示变动,必须放在主线程中处理
	private Handler handlerMain = new Handler() {

		// The suppression covers the unchecked cast of msg.obj to a List. Only what == 100 is
		// handled; any other message is ignored.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// 100 is the code set by getLocalFileModels.
			if (msg.what == 100) {
				try {
					List<BrivatoFileModel> objFileModels = new ArrayList<BrivatoFileModel>();
					if (msg.obj != null) {
						// msg.obj is expected to hold a List of BrivatoFileModel; a null payload
						// becomes an empty list, so the adapter is still refreshed and shows
						// nothing.
						objFileModels = (List<BrivatoFileModel>) msg.obj;
					}
					formatFileModels(objFileModels);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	//==========================有触控的响应====================================
	private View.OnClickListener myClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// View ids are resolved by name at runtime, so the comparison uses the same lookup as
			// the layout.
			if(v.getId()==BrivatoMResource.getIdByName(mContext, "R.id.buttonBack")){
				goBackPath();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		setContentView(BrivatoMResource.getIdByName(mContext, "R.layout.gstarlocalfiles_activity"));
		// initBindData must run first so strCurrectPath is set before initControl shows it. Its
		// posted message is handled only after onCreate returns, when the adapter exists.
		initBindData();
		initControl();

	}
		
	private void initBindData() {
		try{
			// If no root path is returned, nothing is listed and the list stays empty.
			strCurrectPath=GstarFileUtils.getStorageRootPath(mContext);
			if(!TextUtils.isEmpty(strCurrectPath)){
		    	getLocalFileModels(true, strCurrectPath);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
			   
	}

    @Override
    public void onBackPressed() {
    	// The back key closes the screen directly instead of climbing a folder like buttonBack.
    	finish();
    }
	/**
	 * 获取当前目录路径下的文件或文件夹
	 * 
	 * @param currectPath
	 *            当前路径
	 */
	private void getLocalFileModels(final boolean boolShowProgressDialog, final String currectPath) {
		// Lists the folder on the calling thread, then posts the result, so the list changes on a
		// later handler turn. If listing throws, no message is sent and the previous contents stay
		// on screen.
		try {
			List<BrivatoFileModel> objFileModels = new ArrayList<BrivatoFileModel>();
			// /////////////////////////遍历文件/////////////////////
			GstarFileUtils.getFileModelListCurrent(mContext, new File(currectPath), objFileModels);
			// ///////////////////////////////////////////////////
			// 发送消息
			Message msgDisplay = handlerMain.obtainMessage();
			msgDisplay.what = 100;
			msgDisplay.obj = objFileModels;
			handlerMain.sendMessage(msgDisplay);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 格式化数据
	 * 
	 * @param objFileModels
	 */
	private void formatFileModels(List<BrivatoFileModel> objFileModels) {
		try {
			if (objFileModels != null && objFileModels.size() > 0) {
				int count = objFileModels.size();
				// 进行排序处理，按文件名称
				if (objFileModels != null && objFileModels.size() > 1) {
					// Sorts in place keyed on "fileName"; lists of zero or one entry are left as
					// they are.
					GstarFileUtils.sortFileModelList(objFileModels, "fileName", true);
				}
			}
			// 刷新数据
			if(m_LocalFileModelsAdapter != null){
				if (null == objFileModels) {
					objFileModels = new ArrayList<BrivatoFileModel>();
				}
				if (null == m_ListFileModels) {
					m_ListFileModels = new ArrayList<BrivatoFileModel>();
				}
				// The adapter reads this field directly, so after this assignment positions index
				// the new list.
				m_ListFileModels = objFileModels;
				// Selections are stored as positions, which would point at different entries in
				// the new list, so they are dropped.
				m_LocalFileModelsAdapter.clearSelect();

				m_LocalFileModelsAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	 /**初始化控件*/
	private void initControl() {
		try{
			buttonBack = (Button) findViewById(BrivatoMResource.getIdByName(mContext, "R.id.buttonBack"));
			buttonBack.setOnClickListener(myClickListener);
			textViewPath=(TextView) findViewById(BrivatoMResource.getIdByName(mContext, "R.id.textViewPath"));
			textViewPath.setText(strCurrectPath);
			listViewShowData = (ListView) findViewById(BrivatoMResource.getIdByName(mContext, "R.id.listViewShowData"));

			m_LocalFileModelsAdapter = new LocalFileModelsAdapter();

			listViewShowData.setAdapter(m_LocalFileModelsAdapter);
			listViewShowData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes m_ListFileModels directly; this works because getCount
					// returns that list's size.
					String filePath = m_ListFileModels.get(position).getFilePath();
					File fileObj = new File(filePath);
					// Anything that is not a regular file is treated as a folder: it becomes the
					// new current path and its contents are loaded.
					if (fileObj.isFile()) {
						GstarFileUtils.openFileByApp(mContext, filePath);
					} else {
						strCurrectPath = filePath;
						textViewPath.setText(strCurrectPath);
						getLocalFileModels(true, strCurrectPath);
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/** 返回上一级目录 **/
	private void goBackPath() {
		try {
			// At the storage root, back closes the screen; otherwise it moves to the path from
			// getStorageBackPath and reloads.
			if (!GstarFileUtils.isStorageRootPath(mContext, strCurrectPath)) {
				//修改数据源
				strCurrectPath = GstarFileUtils.getStorageBackPath(mContext, strCurrectPath);
				textViewPath.setText(strCurrectPath);
				getLocalFileModels(false, strCurrectPath);
			} else {
				finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**资源目录显示适配器*/
	public class LocalFileModelsAdapter extends BaseAdapter {
		/**选择项目的路径**/
		private List<String>	selectFilePath			= new ArrayList<String>();
		/**选择项目的位置**/
		private List<String>	selectPosition			= new ArrayList<String>();
		/**获取选择项目的路径**/
		public List<String> getSelectFilePath() {
			// Returns the live list, not a copy, so changes made by the caller affect the
			// selection.
			return selectFilePath;
		}
		/**检查Position是否选择了**/
		public boolean checkSelectPosition(int position) {

			if (selectPosition != null && selectPosition.size() > 0) {
				String positionTemp = String.valueOf(position);
				// Positions are kept as decimal strings, e.g. 3 is stored as "3".
				return selectPosition.contains(positionTemp);
			}
			return false;
		}
		/**获取选择的Position,如果需要将list进行反转**/
		public List<String> getSelectPosition() {
			return selectPosition;
		}
		/**选择单个点击的路径**/
		public void setSelectPosition(int position, String clickedFilePath) {
			try {
				// Positions outside 0..size-1 are ignored.
				if (m_ListFileModels.size() > 0 && m_ListFileModels.size() > position && position >= 0) {
					String positionTemp = String.valueOf(position);
					// A second click on a selected position unselects it; remove(Object) drops the
					// first equal path.
					if (selectPosition.contains(positionTemp)) {
						selectPosition.remove(positionTemp);
						selectFilePath.remove(clickedFilePath);
					} else {
						selectPosition.add(positionTemp);
						selectFilePath.add(clickedFilePath);
					}
					//内部进行反转
					Collections.reverse(selectPosition);
					Collections.reverse(selectFilePath);
					notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**清除单个点击的路径**/
		public void removeSelectPosition(int position, String clickedFilePath) {
			try {
				if (m_ListFileModels.size() > 0 && m_ListFileModels.size() > position && position >= 0) {
					String positionTemp = String.valueOf(position);
					// Unlike setSelectPosition, this does not call notifyDataSetChanged, so the
					// caller must refresh the list.
					selectPosition.remove(positionTemp);
					selectFilePath.remove(clickedFilePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void clearSelect() {
			selectFilePath.clear();
			selectPosition.clear();
		}
		@Override
		public int getCount() {
			if (m_ListFileModels != null) {
				return m_ListFileModels.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// No bounds check; an out-of-range position throws from List.get.
			return m_ListFileModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			try {
				// 使用现有缓存的view，不用重新inflate，这样可以加快列表滚动速度
				if (convertView != null) {
					// A recycled row reuses the holder stored in its tag, so no inflate or
					// findViewById is needed.
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					convertView = View.inflate(mContext, BrivatoMResource.getIdByName(mContext, "R.layout.gstarlocalfiles_listitems"), null);
					viewHolder = new ViewHolder();
					viewHolder.imageViewFileIcon = (ImageView) convertView.findViewById(BrivatoMResource.getIdByName(mContext, "R.id.imageViewFileIcon"));
					viewHolder.textViewFileName = (TextView) convertView.findViewById(BrivatoMResource.getIdByName(mContext, "R.id.textViewFileName"));
					viewHolder.viewFileSizeAndTime = convertView.findViewById(BrivatoMResource.getIdByName(mContext, "R.id.viewFileSizeAndTime"));
					viewHolder.textViewFileSize = (TextView) convertView.findViewById(BrivatoMResource.getIdByName(mContext, "R.id.textViewFileSize"));
					viewHolder.textViewFileLastModifiedTime = (TextView) convertView
							.findViewById(BrivatoMResource.getIdByName(mContext, "R.id.textViewFileLastModifiedTime"));
					convertView.setTag(viewHolder);
				}

				// The size and time row starts hidden, so a recycled file row cannot leak it into
				// a folder row.
				viewHolder.viewFileSizeAndTime.setVisibility(View.GONE);

				// 构建实体对象
				BrivatoFileModel objFileModel = m_ListFileModels.get(position);
				String fileName = objFileModel.getFileName();
				String filePath = objFileModel.getFilePath();
				int fileIcon=objFileModel.getFileIcon();
				String fileSize = objFileModel.getFileSizeShow();
				String lastModifiedTime = objFileModel.getFileDateShow();
				if (objFileModel.isFile()) {// 如果是文件
					viewHolder.viewFileSizeAndTime.setVisibility(View.VISIBLE);
					viewHolder.textViewFileSize.setText(fileSize);

					viewHolder.textViewFileLastModifiedTime.setText(lastModifiedTime);
					// Every file row gets the same drawable and folders get another, whatever the
					// file type.
					viewHolder.imageViewFileIcon.setImageResource(BrivatoMResource.getIdByName(mContext, "R.drawable.icon_dwg"));
				} else {
					viewHolder.viewFileSizeAndTime.setVisibility(View.GONE);
					viewHolder.imageViewFileIcon.setImageResource(BrivatoMResource.getIdByName(mContext, "R.drawable.icon_folder"));
				}

				viewHolder.textViewFileName.setText(fileName);

				convertView.setTag(viewHolder);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		//页面显示
		private class ViewHolder {
			public ImageView imageViewFileIcon;
			public TextView textViewFileName;
			public TextView textViewFileSize;
			public TextView textViewFileLastModifiedTime;
			public View viewFileSizeAndTime;
		}
	}

}
