/*
 * Lists local files of one category so the user can pick some to upload into a destination folder
 * shown in the path bar. onCreate reads the destination and a category code from the intent,
 * initViews loads a matching extension set through FileLoadTask on AsyncOperationEngine, and
 * onLoaded sorts the result into FileListAdapter. Row taps flip each FileItem's selected flag and
 * keep selectedItems and the count label in step; for documents, a ClassifyAdapter chip row
 * reloads the list with a narrower type set. When the path bar calls Upload, each selected item
 * becomes a queued upload TaskInfo and the screen closes with result 520.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.request.task.local.FileLoadTask;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.FileItem;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.ChoseUploadPathBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers itself with the path bar as its UploadOperationListener, so the bar's upload action
 * arrives in Upload together with a destination.
 */
public class ChoseDocumentActivity extends BaseActivity implements ChoseUploadPathBar.UploadOperationListener {
	private TextView cancelButton;
    private ImageView backButton;
	private ChoseUploadPathBar pathBar;
	private TextView selectCountText;
	private TextView filtrateTypeText;
	private RecyclerView filtrateRecycler;
	private RecyclerView fileRecycler;

	/**
	 * Filter chips for the document category; filled only when classifyType is 1000.
	 */
	private List<ClassifyItem> classifyItems = new ArrayList<ClassifyItem> ();
	/**
	 * Files of the latest load; it is reassigned to each load result, so after the first load it
	 * is a different list object from the one fileAdapter holds, though both contain the same
	 * FileItem objects.
	 */
	private List<FileItem> fileItems = new ArrayList<FileItem> ();
	/**
	 * Mirrors the items whose selected flag is set and feeds only the count label; Upload reads
	 * the flags on fileItems instead.
	 */
	private List<FileItem> selectedItems = new ArrayList<FileItem> ();
	/**
	 * Upload target; it starts from the intent extra and is replaced by any FileEntity returned to
	 * onActivityResult.
	 */
	private FileEntity destFile;
	
    private ClassifyAdapter classifyAdapter;
    private FileListAdapter fileAdapter;
    
	/**
	 * Category code: 1000 for documents (also the default when the extra is absent), 2000 for
	 * archives and 3000 for music; any other value loads nothing and leaves the filter label
	 * unset.
	 */
	private int classifyType;

	/**
	 * The intent extras are read before initViews because initViews passes destFile to the path
	 * bar and branches on classifyType.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.chose_upload_file_document);
		
		destFile = (FileEntity) this.getIntent().getSerializableExtra("box_intent_fileentity");
		classifyType = this.getIntent().getIntExtra("box_intent_file_classify_type",
				1000);
        
		initViews();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.chose_upload_position_back);
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Cancel finishes with result code 520, the same code a completed Upload sets,
				// while the back button finishes without setting a result.
				setResult(520);
				finish();
				
			}
		});
		
		selectCountText = (TextView) findViewById(R.id.select_count);
		pathBar = (ChoseUploadPathBar) findViewById(R.id.chose_uplpad_path_bar);
		pathBar.setDestFile(destFile);
		pathBar.setUploadOperationListenr(this);
		
		fileRecycler = (RecyclerView) findViewById(R.id.recycler_file_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        fileRecycler.setLayoutManager(layoutManager);
		// The adapter is built on the list object that fileItems starts with, and setFiles later
		// refills that same list in place.
		fileAdapter = new FileListAdapter(fileItems);
        fileRecycler.setAdapter(fileAdapter);

		filtrateTypeText = (TextView) findViewById(R.id.tv_filtrate_type);
        
		// Only the document category shows the filter row; archives and music get just the label
		// and a single load.
		if (classifyType == 1000) {
			filtrateTypeText.setText(String.format(getString(R.string.text_filtrate_type),
							getString(R.string.text_classify_ducument)));
			
			filtrateRecycler = (RecyclerView) findViewById(R.id.recycler_filtrate_type);
			filtrateRecycler.setVisibility(View.VISIBLE);
			
            LinearLayoutManager type_layoutManager = new LinearLayoutManager(this);
            type_layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            filtrateRecycler.setLayoutManager(type_layoutManager);
			
            // The chips must exist before the adapter is created on classifyItems, and the first
            // chip starts selected to match the DOCUMENTS load below.
            initClassifyItems();
            
            classifyAdapter = new ClassifyAdapter(classifyItems);
            filtrateRecycler.setAdapter(classifyAdapter);
			
            // 扫描所有文档文件
			loadFiles(FileTypeUtils.DOCUMENTS);
		} else if (classifyType == 2000) {
			filtrateTypeText.setText(String.format(getString(R.string.text_filtrate_type),
							getString(R.string.text_classify_zip)));

            // 扫描所有zip文件
			loadFiles(FileTypeUtils.ARCHIVES);
		} else if (classifyType == 3000) {
			filtrateTypeText.setText(String
					.format(getString(R.string.text_filtrate_type),
							getString(R.string.text_classify_music)));

            // 扫描所有音乐文件
			loadFiles(FileTypeUtils.MUSIC);
		}
	}

	/**
	 * Each call starts a fresh scan; the progress indicator stays up until onLoaded runs, and
	 * every completed load resets the selection.
	 */
	private void loadFiles(String[] types) {
		FileLoadTask task = new FileLoadTask(this, types, new FileLoadTask.FileLoadListener()
		{
			@Override
			public void onLoaded(List<FileItem> result) {
				// Sorts by the decimal text of each lastModified value in reverse string order;
				// for example "1700000000000" sorts before "1600000000000", so when the digit
				// counts match, newer files come first.
				Collections.sort(result, new Comparator() {  
		            public int compare(Object o1, Object o2) {  
		            	FileItem item1 = (FileItem)o1;
		            	FileItem item2 = (FileItem)o2;
		            	String time1 = "" + item1.file.lastModified();
		            	String time2 = "" + item2.file.lastModified();
		                return time2.compareTo(time1);  
		            }  
		        });
				
                dismissProgress();

	 			// From here fileItems refers to the result list itself, which Upload later scans
	 			// for selected flags.
	 			fileItems = result;//本地文件列表
	 			
                // setFiles copies the result into the adapter's own list, and the
                // notifyDataSetChanged call below redraws the rows.
                fileAdapter.setFiles(fileItems);
	 			
	 			// A new load replaces the visible files, so the earlier selection is dropped and
	 			// the count label shows zero.
	 			selectedItems.clear();
	 			selectCountText.setText(String.format(getString(R.string.selected_count),
						"" + selectedItems.size()));
	 			
	 			fileAdapter.notifyDataSetChanged();
			}
		});

        // Progress is shown before execute, and only onLoaded dismisses it.
        showProgress();

		AsyncOperationEngine.execute(task);
	}
	
	/**
	 * Builds the six document filters in display order; each ClassifyItem is keyed by its label
	 * string resource, which the ClassifyAdapter click handler compares to pick the extension set.
	 */
	private void initClassifyItems(){
		ClassifyItem item_1 = new ClassifyItem();
		item_1.typeRes = R.string.text_document_classify_all;
		item_1.selected = true;
		
		ClassifyItem item_2 = new ClassifyItem();
		item_2.typeRes = R.string.text_document_classify_doc;
		
		ClassifyItem item_3 = new ClassifyItem();
		item_3.typeRes = R.string.text_document_classify_xls;
		
		ClassifyItem item_4 = new ClassifyItem();
		item_4.typeRes = R.string.text_document_classify_ppt;
		
		ClassifyItem item_5 = new ClassifyItem();
		item_5.typeRes = R.string.text_document_classify_pdf;
		
		ClassifyItem item_6 = new ClassifyItem();
		item_6.typeRes = R.string.text_document_classify_txt;
		
		classifyItems.add(item_1);
		classifyItems.add(item_2);
		classifyItems.add(item_3);
		classifyItems.add(item_4);
		classifyItems.add(item_5);
		classifyItems.add(item_6);
	}
	
	/**
	 * Path bar callback: it gathers the selected files, requires between 1 and 999 of them, queues
	 * one upload per file to the given destination and closes.
	 */
	@Override
	public void Upload(FileEntity destFile)
	{
		List<FileItem> upList = new ArrayList<FileItem>();
		// The selection is read from the flags on fileItems, not from selectedItems, so it matches
		// the currently loaded list.
		for(FileItem item:fileItems){
			if(item.selected){
				upList.add(item);
			}
		}

		// With nothing selected, a toast asks for a file and the screen stays open.
		if(upList.size() == 0)
		{
			Toast.makeText(this, R.string.please_select_an_file, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// More than 999 files are refused with a message built from the same limit; for example,
		// 1000 selected files show the limit text and queue nothing.
		if (upList.size() > 999){
			String error_info = String.format(getString(
					R.string.text_select_most), 999);
			AppContext.getInstance().showToastShort(error_info);
			return;
		}

		ArrayList<TaskInfo> uploadTaskList = new ArrayList<TaskInfo>();
		TaskInfo mTaskInfo = null;
		
		for (int i=0;i < upList.size(); i++)
		{
			FileItem item = upList.get(i);
			
			mTaskInfo = new TaskInfo();
			// localPath and id both take the absolute local path.
			mTaskInfo.localPath = item.file.getAbsolutePath();
			mTaskInfo.direction = TaskInfo.Direction.UPLOAD.toString();
			mTaskInfo.id = item.file.getAbsolutePath();
			// Each task targets the destination's path and copies its pathType, neid, from and
			// prefixNeid, so all files from one call share the destination passed to Upload.
			mTaskInfo.remoteUrl = destFile.path;
			mTaskInfo.state = 1;
			// Each task is stamped with the current time and the user id held by AppContext.
			mTaskInfo.time = System.currentTimeMillis();
			mTaskInfo.uid = AppContext.userId;
			mTaskInfo.pathType = destFile.pathType;
			mTaskInfo.neid = destFile.neid;
			mTaskInfo.from = destFile.from;
			mTaskInfo.prefixNeid = destFile.prefixNeid;

			uploadTaskList.add(mTaskInfo);
		}
		
		// All tasks are handed to TransmissionManager in a single call once the list is complete.
		TransmissionManager.getInstance().addTasks(uploadTaskList);

		String att = getResources().getString(R.string.avatar_upload_click_complete_type_file);
		// The confirmation text is formatted with the number of queued tasks.
		MessageUtil.show(att, uploadTaskList.size());
		
		// Same result code as Cancel.
		this.setResult(520);
		this.finish();
	}

	@Override
	public void UploadFinish(){}
	
	/**
	 * Any returned intent that carries a FileEntity replaces the upload destination, whatever the
	 * request code, and the path bar is updated to match.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  
	{ 
		super.onActivityResult(requestCode, resultCode, data);
		
		if (null != data)
		{
			FileEntity returnFile = (FileEntity) data
					.getSerializableExtra("box_intent_fileentity");
			if (null != returnFile)
			{
				destFile = returnFile;
				pathBar.setDestFile(destFile);
			}
		}
	}  
	
	/**
	 * Adapter for the file rows; its list is filled by setFiles, and a row tap toggles that row's
	 * FileItem and refreshes the selection count.
	 */
	public class FileListAdapter extends RecyclerView.Adapter
	{
	    private List<FileItem> items;

        public FileListAdapter(List<FileItem> items)
	    {
	        this.items = items;
	    }
        
        /**
         * Refills the list given to the constructor in place, clearing it first so old rows are
         * dropped; the caller must notify afterwards.
         */
        public void setFiles(List<FileItem> items)
        {
            this.items.clear();
            this.items.addAll(items);
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {

            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {

            bindFileItem((FileViewHolder) holder, position);
        }
        
        /**
         * The click listener is attached once per created holder and looks up the current item
         * through getAdapterPosition, so a recycled row toggles the file it currently shows.
         */
        public FileViewHolder createItemViewHolder(ViewGroup parent, int viewType)
        {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.upload_position_listview_item, parent, false);
            final FileViewHolder itemHolder = new FileViewHolder(rootView);
            
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileItem item = items.get(itemHolder.getAdapterPosition());
                    item.selected = !item.selected;
                    
                    // The whole list is redrawn so the checkbox reflects the new flag.
                    fileAdapter.notifyDataSetChanged();

                    // selectedItems follows the flipped flag so the label below shows the current
                    // count.
                    if (item.selected) {
                        selectedItems.add(item);
                    }
                    else {
                        selectedItems.remove(item);
                    }
                    
                    selectCountText.setText(String.format(getString(R.string.selected_count),
                            "" + selectedItems.size()));
                }
            });
            
            return itemHolder;
        }

        /**
         * Every row shows a name and a type icon; files also get a checkbox and a "time    size"
         * line, while folders hide both.
         */
        public void bindFileItem(FileViewHolder holder, int position)
        {
            FileItem item = items.get(position);
            String fileType = "file";
            long lastmodified = 0;
            holder.icon.setBackgroundResource(FileUtils.getFileIconRes(item.file.getName()));

            holder.nameText.setText(item.file.getName());

            if (item.file.isFile()) {
                fileType = "file";
                lastmodified = item.file.lastModified();
            }
            else {
                fileType = "folder";
                lastmodified = item.file.lastModified();
            }

            // The checkbox is made non-clickable so a tap is handled by the row listener, which
            // flips the selection.
            holder.checkBox.setClickable(false);

            if (fileType.equals("file")) {
                holder.checkBox.setVisibility(View.VISIBLE);

                // StorageUtil formats the byte length, which is shown after the timestamp with
                // four spaces between them.
                String file_size = StorageUtil.formatSize(item.file.length());
                holder.infoText.setVisibility(View.VISIBLE);
                holder.infoText.setText(StringUtils.formatTimestamp(lastmodified)
                        + "    " + file_size);

                // The checked state is set on both branches because holders are reused across
                // rows.
                if (item.selected) {
                    holder.checkBox.setChecked(true);
                }
                else {
                    holder.checkBox.setChecked(false);
                }
            }
            else {
                holder.checkBox.setVisibility(View.GONE);
                holder.infoText.setVisibility(View.GONE);
            }
        }
        
        @Override
        public int getItemCount()
        {
            return items.size();
        }
        
        class FileViewHolder extends RecyclerView.ViewHolder
        {
            public ImageView icon;
            TextView nameText;
            TextView infoText;
            CheckBox checkBox;
            
            public FileViewHolder(View itemView)
            {
                super(itemView);
                
                icon = (ImageView)itemView.findViewById(R.id.type);
                nameText = (TextView)itemView.findViewById(R.id.file_or_folder_name);
                infoText = (TextView)itemView.findViewById(R.id.file_info);
                checkBox = (CheckBox)itemView.findViewById(R.id.item_select);
            }
        }
	}
	
	/**
	 * Adapter for the document filter chips; exactly one chip is selected at a time, and tapping
	 * one reloads the file list with its type set.
	 */
	class ClassifyAdapter extends RecyclerView.Adapter {
		private List<ClassifyItem> items;

		public ClassifyAdapter(List<ClassifyItem> items) {
			this.items = items;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			return createClassifyViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			bindClassifyItem((ClassifyViewHolder) holder, position);
		}

		public ClassifyViewHolder createClassifyViewHolder(ViewGroup parent, int viewType) {
			View rootView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.layout_item_document_classify, parent, false);
			final ClassifyViewHolder itemHolder = new ClassifyViewHolder(rootView);

			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					// Walks every chip so the tapped one is selected and all others are cleared;
					// the tapped chip also starts a new load, even when it was already selected.
					for (int i = 0; i < items.size(); i++) {
						ClassifyItem item = items.get(i);
						if(i == itemHolder.getAdapterPosition()){
							item.selected = true;
							// The chip's label resource decides the extension set: all documents,
							// Word, Excel, PowerPoint, PDF or plain text.
							if(item.typeRes == R.string.text_document_classify_all){
								loadFiles(FileTypeUtils.DOCUMENTS);
							}else if(item.typeRes == R.string.text_document_classify_doc){
								loadFiles(FileTypeUtils.WORD);
							}else if(item.typeRes == R.string.text_document_classify_xls){
								loadFiles(FileTypeUtils.EXCEL);
							}else if(item.typeRes == R.string.text_document_classify_ppt){
								loadFiles(FileTypeUtils.POWERPOINT);
							}else if(item.typeRes == R.string.text_document_classify_pdf){
								loadFiles(FileTypeUtils.PDF);
							}else if(item.typeRes == R.string.text_document_classify_txt){
								loadFiles(FileTypeUtils.TEXT);
							}
						}else{
							item.selected = false;
						}
					}
					// Redraws all chips so their backgrounds follow the new selection.
					classifyAdapter.notifyDataSetChanged();
				}
			});
			
			return itemHolder;
		}

		public void bindClassifyItem(ClassifyViewHolder holder, int position) {
			ClassifyItem item = items.get(position);

			holder.label.setText(item.typeRes);
			// A blue background marks the selected chip and gray marks the others.
			if (item.selected) {
				holder.label.setBackground(getResources().getDrawable(R.drawable.bg_document_classify_blue));
			}else{
				holder.label.setBackground(getResources().getDrawable(R.drawable.bg_document_classify_gray));
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		class ClassifyViewHolder extends RecyclerView.ViewHolder {
			TextView label;

			public ClassifyViewHolder(View itemView) {
				super(itemView);

				label = (TextView) itemView.findViewById(R.id.tv_document_classify);
			}
		}
	}

	/**
	 * One filter chip; typeRes is both its label and the key that picks its extension set.
	 */
	class ClassifyItem 	{
		int typeRes; //文档类型
		boolean selected; //选中
	}
}
