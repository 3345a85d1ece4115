/*
 * Searches files by keyword, optionally within a folder passed in the intent, and shows the
 * results in a list that loads further pages on scroll. SearchEditText calls search, which
 * validates the input and starts page 0 through searchSource. searchSource runs a
 * PagedFileListTask on AsyncOperationEngine, and its callback fills the results list that
 * SearchResultAdapter2 displays. pageNo, totalCount, keyword and loading carry state from the
 * first page to later ones. Tapping a result opens a folder in FileBrowserActivity or previews a
 * file; a history of past keywords shows when no search is active.
 */
package com.zalsatec.controller.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.PagedFileListTask;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.SearchHistory;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.widget.EmptyView;
import com.zalsatec.view.SearchEditText;
import com.zalsatec.view.adapter.SearchHistoryAdapter;
import com.zalsatec.view.adapter.SearchResultAdapter2;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseFragmentActivity implements
        SearchEditText.SearchTypeListener {
    private ImageView closeButton;
    private SearchEditText searchEditText;
    private ListView searchList;

    public SearchResultAdapter2 searchResultAdapter;
    /**
     * Changed in place by the search callback and clean(); item clicks index it directly, so its
     * positions match the list rows.
     */
    private List<FileEntity> results = new ArrayList<FileEntity>();
    private EmptyView emptyView;
    private Context context;
    private Dialog progressDialog;
    private AppContext appContext;
    /**
     * The last page loaded successfully. Only a successful response advances it, so a failed page
     * request is retried with the same number.
     */
    private int pageNo = 0;
    /**
     * True from the moment a request starts until its callback runs; it stops the scroll listener
     * from firing a second page request in the meantime.
     */
    private boolean loading = false;
    private FileEntity folder;
    /**
     * Taken from total_size only on page 0 and reset to 0 by each new search; more pages load
     * while it exceeds results.size().
     */
    private int totalCount = 0;//搜索结果总数
    private String keyword;
    //历史搜索记录框
    private SearchHistoryAdapter historyAdapter;
    private ListView historyList;
    private LinearLayout historyLayout;
    private Button clearHistoryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_disk_search);

        appContext = AppContext.getInstance();
        context = this;
        closeButton = (ImageView) findViewById(R.id.close_search);
        searchEditText = (SearchEditText) findViewById(R.id.SearchEditText);
        searchList = (ListView) findViewById(R.id.Search_ListView);
        emptyView = (EmptyView) findViewById(R.id.empty_view);

        progressDialog = new Dialog(context,
                R.style.noback_dialog);
        progressDialog
                .setContentView(R.layout.loading_dialog_content_view);
        progressDialog.setOwnerActivity(this);
        // Back cancels the dialog but an outside touch does not; the cancel listener does nothing,
        // so the request keeps running and its callback's dismissProgress then finds nothing
        // showing.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        initSearchList();
        initHistory();
        Bundle extras = getIntent().getExtras();
        // Without extras, folder stays null.
        if (extras == null)
            return;

        // Passed to every PagedFileListTask as the folder for each search and each page.
        folder = (FileEntity) extras.get("folder");

    }

    /**
     * 初始化主列表
     */
    private void initSearchList() {
        searchList
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                                                   View arg1, int arg2, long arg3) {
                        // Returning true consumes long presses, so nothing else, such as a context
                        // menu, reacts to them.
                        return true;
                    }

                });

        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The list has no header, so the click position indexes results directly.
                FileEntity file = results.get(arg2);
                if (file.isDir) {
                    Intent intent = new Intent(SearchActivity.this,
                            FileBrowserActivity.class);
                    intent.putExtra("OpenFolder", file);
                    startActivity(intent);
                } else {
                    previewFile(file);
                }
            }
        });
        closeButton.setOnClickListener(this);
        searchEditText.setSearchTypeListener(this);

        //加载更多
        searchList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page loads only when scrolling stops with the last row visible, more
                // results exist than are held, and no request is pending. For example, total_size
                // 45 with 20 results loaded requests page pageNo + 1; nothing more is asked once
                // 45 are held.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 判断是否滚动到底部
                    if (view.getLastVisiblePosition() == view.getCount() - 1
                            && totalCount > results.size() && !loading) {
                        searchSource(SearchActivity.this.folder, SearchActivity.this.keyword, pageNo + 1);
                    }
                }
            }

            @Override
            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        searchResultAdapter = new SearchResultAdapter2(this,
                results);
        searchList.setAdapter(searchResultAdapter);

    }

    /**
     * 初始化历史搜索记录
     */
    private void initHistory() {
        historyLayout = (LinearLayout) findViewById(R.id.histoty);
        historyList = (ListView) findViewById(R.id.histoty_listView);
        historyAdapter = new SearchHistoryAdapter(this);
        clearHistoryButton = (Button) findViewById(R.id.btn_clear_histoty);
        historyList.setAdapter(historyAdapter);
        // Shown here only when stored history already has entries; searchSource also shows it
        // after each request.
        if (historyAdapter.getCount() > 0) {
            clearHistoryButton.setVisibility(View.VISIBLE);
        }
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                SearchHistory.SearchHistoryItem item = (SearchHistory.SearchHistoryItem) historyAdapter.getItem(arg2);
                searchEditText.setText(item.key);
                // Goes through search, not searchSource, so a history tap validates the keyword
                // and resets paging like a typed search.
                search(item.key);
            }
        });

        clearHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                historyAdapter.clearHistory();
                historyLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_search) {
            finish();
        }

    }

    /**
     * 文件预览
     */
    private void previewFile(FileEntity file) {
        // Preview is checked in two steps: first a per-user switch in mParams, then the file's own
        // permissions. Either preview or download permission lets the file through, but images
        // also need preview permission inside previewPhoto.
        if (!mParams.isPreviewSupport(AppContext.userId)) {
            appContext.showToast(R.string.preview_forbidden, 0);
            return;
        }
        if (file.hasPreviewPermission() || file.hasDownloadPermission()) {
            if (FileTypeUtils.isImage(file.path)) {
                previewPhoto(file);
            } else {
                FileActionHelper.openFile(this, file, false);
            }
            FavoriteFile.addToRecent(file);
        } else {
            appContext.showToast(R.string.no_permission_preivew, 0);
            return;
        }

        // Reached only when one of the permissions passed, since both refusals return earlier.
        LogUploader.reportEvent(getString(R.string.category_preview), getString(R.string.action_preview_search), getString(R.string.content_file));
    }


    /**
     * 图片预览
     */
    private void previewPhoto(FileEntity file) {
        if (file.hasPreviewPermission()) {
            ArrayList<FileEntity> list = searchResultAdapter
                    .getPreviewableItems();

            // Finds the tapped file among the previewable items by path; if it is absent, the
            // viewer starts at index 0.
            int index = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).path.equals(file.path)) {
                    index = i;
                    break;
                }
            }
            // The list and index are handed over through the global FileSelectionHolder rather
            // than intent extras, so they are set before the photo activity starts.
            FileSelectionHolder.setSelection(list, index);// 添加到全局FileSelectionHolder
            Intent photoIntent = new Intent(SearchActivity.this,
                    PreviewPhotoActivity.class);
            startActivity(photoIntent);
        } else {
            appContext.showToast(R.string.no_permission_preivew, 0);
        }
    }

    /**
     * 显示进展框
     */
    public void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 隐藏进展框
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void onShare(FileEntity fileToshare) {
        Intent intent = new Intent(
                SearchActivity.this,
                ShareActivity.class);
        intent.putExtra("FileToShare",
                fileToshare);
        startActivityForResult(intent, 9);
    }

    public void notifyDataChanged() {
        searchResultAdapter.notifyDataSetChanged();
    }

    /**
     * 查询文件
     *
     * @param pageNo       页码
     */
    public void searchSource(FileEntity folderEntity, final String keyword, final int pageNo) {
        Log.e("Search", "pageNO" + pageNo);
        PagedFileListTask listTask = new PagedFileListTask(
                folderEntity, keyword, pageNo,
                new PagedFileListTask.PagedFileListCallback() {
                    @Override
                    public void onResult(int statusCode,
                                         JSONObject pagedList) {
                        dismissProgress();
                        loading = false;
                        //请求成功
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            FileEntity file = FileEntity
                                    .fromJson(pagedList);
                            // If the page object cannot be parsed, the callback stops here; the
                            // progress dialog is already dismissed and loading cleared, but the
                            // list views are left as they were.
                            if (file == null)
                                return;
                            List<FileEntity> files = new ArrayList<>();

                            JSONArray jsonArray = pagedList.optJSONArray("content");
                            int length = jsonArray.length();

                            // Page 0 marks a new search: it sets totalCount here, and the old
                            // results are cleared below before appending; later pages only append.
                            if (pageNo == 0) {
                                totalCount = pagedList.optInt("total_size");
                            }
                            for (int i = 0; i < length; i++) {
                                FileEntity entity = FileEntity
                                        .fromJson(jsonArray
                                                .optJSONObject(i));
                                entity.formatSize();
                                entity.formatTime();
                                files.add(entity);
                            }
                            // The adapter gets the keyword as the edit box holds it when the
                            // response arrives, not the keyword sent with the request.
                            searchResultAdapter
                                    .setKeyword(searchEditText
                                            .getText());
                            if (pageNo == 0) {
                                results.clear();
                            }
                            results.addAll(files);
                            // Stored only after a successful page, so the scroll listener asks for
                            // the page after the last one received.
                            SearchActivity.this.pageNo = pageNo;
                        }
                        // Runs for every response, including non-OK ones, which leave results
                        // unchanged and show the empty view if nothing was loaded before.
                        if (results.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            searchList
                                    .setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            searchList
                                    .setVisibility(View.VISIBLE);
                            notifyDataChanged();
                        }

                        historyLayout.setVisibility(View.GONE);
                    }
                });
        // Progress and loading are set before execute, so the callback, which clears them, cannot
        // run first.
        showProgress();
        loading = true;
        AsyncOperationEngine.execute(listTask);
        // Each request, including next-page requests from scrolling, passes the current edit-box
        // text to the history adapter.
        historyAdapter.addKeyword(searchEditText.getText());
        historyAdapter.notifyDataSetChanged();
        historyLayout.setVisibility(View.GONE);
        clearHistoryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void search(String searchContent) {
        if (StringUtils.isEmpty(searchContent)) {
            appContext.showToast(getString(R.string.search_default), 1);
        } else if (CommonUtils
                .getNetworkType(SearchActivity.this) == 3) {
            // A value of 3 from CommonUtils.getNetworkType stops the search with the error_net
            // toast.
            appContext.showToast(getString(R.string.error_net), 1);
        } else {
            // A new search resets paging, so searchSource loads page 0, which also replaces the
            // old results.
            totalCount = 0;
            pageNo = 0;
            this.keyword = searchContent;
            searchSource(this.folder, keyword, this.pageNo);
            LogUploader.reportEvent(getString(R.string.category_search), getString(R.string.action_search), getString(R.string.content_file_or_directory));
        }
    }

    @Override
    public void dismissSearchType() {
    }

    @Override
    public void showSearchType(String isSearchChildDir) {//用于设置搜索类型

    }

    @Override
    public void clean() {
        // Clearing the text empties the results and brings the history back; pageNo and totalCount
        // stay until the next search resets them.
        results.clear();
        searchResultAdapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        historyAdapter.release();
    }
}
