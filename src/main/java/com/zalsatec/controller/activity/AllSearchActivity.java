/*
 * Searches the files under one folder and lists the results in pages, with a search history shown
 * while no search is active. A query from SearchEditText enters through search(), which either
 * runs a file-name search at once or, when full-text search is on, shows a chooser whose two
 * entries set containBody and start searchSource. searchSource sends a PagedFileListFilteredTask;
 * a 302 reply leads to a ShareLinkTask for the result location, and its items go to
 * getExtraMetadata, which fetches comment, bookmark and virus status before the page is merged
 * into searchResults. pageNo, totalSize and searchKeyword are shared by these callbacks and by the
 * scroll listener, which asks for the next page when the list is scrolled to its end.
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
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.RequestParser;
import com.zalsatec.network.request.PagedFileListFilteredTask;
import com.zalsatec.network.request.ShareLinkTask;
import com.zalsatec.net.task.file.FileStatusTask;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.SearchHistory;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.widget.EmptyView;
import com.zalsatec.view.SearchEditText;
import com.zalsatec.view.adapter.SearchHistoryAdapter;
import com.zalsatec.view.adapter.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllSearchActivity extends BaseFragmentActivity implements SearchEditText.SearchTypeListener {
    private Context context;
    private ListView searchListView;
    private SearchEditText searchEditText;
    private LinearLayout historyLayout;
    private EmptyView emptyView;
    private ListView historyListView;
    private Button clearHistoryButton;
    private SearchHistoryAdapter historyAdapter;
    /**
     * Folder that scopes every search from this screen, read from the "folder" extra.
     */
    private FileEntity folder;
    public SearchResultAdapter searchResultAdapter;
    /**
     * Results of all loaded pages in order; only getExtraMetadata adds to it, and item clicks
     * index it by list position.
     */
    private List<FileEntity> searchResults = new ArrayList<FileEntity>();
    /**
     * One loading dialog is shared by every request; showProgress and dismissProgress check its
     * state so it is never shown or dismissed twice.
     */
    private Dialog loadingDialog;
    private AppContext appContext;
    private LinearLayout searchTypeLayout;
    private TextView noContainBodyText;
    private TextView containBodyText;

    private ImageView closeButton;

    // 搜索使用变量
    private int pageNo = 0;
    /**
     * totalSize is the hit count reported with page 0, and pageNo, declared just above, is the
     * last page requested, counted from 0; the scroll listener compares totalSize with
     * searchResults.size() to decide whether another page exists.
     */
    private int totalSize = 0;
    /**
     * Keyword of the current search, reused for every further page and for taps on the type
     * chooser.
     */
    private String searchKeyword;
    /**
     * True when body text is searched as well as names; set by the chooser taps and cleared for a
     * name-only search.
     */
    private boolean containBody = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_disk_search);
        appContext = AppContext.getInstance();
        this.context = this;

        closeButton = (ImageView) findViewById(R.id.close_search);
        searchEditText = (SearchEditText) findViewById(R.id.SearchEditText);
        searchListView = (ListView) findViewById(R.id.Search_ListView);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setDrawable(R.drawable.icon_empty_allsearch);
        /*
         * 设置进度动画
         */
        loadingDialog = new Dialog(context, R.style.noback_dialog);
        // The back key may close the dialog but a touch outside it may not; the cancel listener
        // below takes no action.
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(this);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        initListeners();
        // The rest of the setup runs only when the intent carries extras.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        folder = (FileEntity) bundle.get("folder");

        initHistory();
        // 搜索类型布局
        searchTypeLayout = (LinearLayout) findViewById(R.id.ll_search_type);
        // The type chooser stays hidden until showSearchType or a full-text search makes it
        // visible.
        searchTypeLayout.setVisibility(View.GONE);
        // 搜索类型监听
        noContainBodyText = (TextView) findViewById(R.id.tv_key_no_contain_body_text);
        noContainBodyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containBody = false;
                // Both chooser entries rerun the current keyword at pageNo, which search() and
                // showSearchType have just reset to 0, so a choice always yields a first page.
                searchSource(folder, searchKeyword, pageNo);
            }
        });

        containBodyText = (TextView) findViewById(R.id.tv_key_contain_body_text);
        containBodyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containBody = true;
                searchSource(folder, searchKeyword, pageNo);
            }
        });
    }

    private void initListeners() {
        this.searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }

        });

        this.searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View layout, int position, long id) {
                // The tapped row is read from searchResults by position; folders open in
                // FileBrowserActivity under "OpenFolder", other entries go through previewFile.
                FileEntity entry = searchResults.get(position);
                if (entry.isDir) {
                    Intent intent = new Intent(AllSearchActivity.this, FileBrowserActivity.class);
                    intent.putExtra("OpenFolder", entry);
                    startActivity(intent);
                } else {
                    // 预览
                    previewFile(entry);

                }
            }
        });

        // The close icon is handled by this activity's onClick, and the edit box reports searches,
        // clears and chooser events to this activity as its SearchTypeListener.
        closeButton.setOnClickListener(this);
        searchEditText.setSearchTypeListener(this);
        searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only when scrolling stops with the last row visible and
                // fewer results are held than totalSize. Example: totalSize 45 with 20 rows loaded
                // and pageNo 0 asks for page 1; pageNo is raised before the request and lowered
                // again if that request fails.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == (view.getCount() - 1)
                        && totalSize > searchResults.size()) {
                    searchSource(folder, searchKeyword, ++pageNo);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The adapter is built over searchResults, the same list the click and scroll handlers
        // read.
        searchResultAdapter = new SearchResultAdapter(AllSearchActivity.this, searchResults);
        searchListView.setAdapter(searchResultAdapter);
    }

    /*
     * 搜索类型弹出框
     */
    @Override
    public void showSearchType(String key) {
        // 初始化
        totalSize = 0;
        // A new keyword resets paging: pageNo and totalSize go back to 0 before the chooser offers
        // the two search types.
        pageNo = 0;
        searchKeyword = key;
        emptyView.setVisibility(View.GONE);
        emptyView.refresh();
        // 内容包含搜索的类型
        containBodyText.setText(R.string.text_search_contain_text);
        noContainBodyText.setText(R.string.text_search_no_contain_text);
        // 展示搜索类型
        searchTypeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismissSearchType() {
        //初始化变量
        totalSize = 0;
        // With totalSize at 0 the scroll listener's size check fails, so no further pages are
        // fetched for the dropped keyword.
        pageNo = 0;
        searchKeyword = "";
        // 结束搜索类型
        searchTypeLayout.setVisibility(View.GONE);
    }

    private void initHistory() {
        this.historyLayout = (LinearLayout) findViewById(R.id.histoty);
        this.historyListView = (ListView) findViewById(R.id.histoty_listView);
        this.historyAdapter = new SearchHistoryAdapter(this);
        this.clearHistoryButton = (Button) findViewById(R.id.btn_clear_histoty);
        this.historyListView.setAdapter(this.historyAdapter);
        // The clear button is made visible here only when stored history exists.
        if (this.historyAdapter.getCount() > 0) {
            this.clearHistoryButton.setVisibility(View.VISIBLE);
        }

        this.historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Tapping a history entry refills the edit box and runs search() with it, so it
                // passes the same empty-key, network and full-text checks as a typed query.
                SearchHistory.SearchHistoryItem item = (SearchHistory.SearchHistoryItem) historyAdapter.getItem(arg2);
                searchEditText.setText(item.key);
                search(item.key);
            }
        });

        this.clearHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clears the stored history through the adapter and hides the history panel.
                historyAdapter.clearHistory();
                historyLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (R.id.close_search == v.getId()) {
            this.finish();
        }
    }

    private void previewFile(FileEntity entry) {
        // Preview is refused first by the user's preview setting, then when the entry allows
        // neither preview nor download.
        if(!mParams.isPreviewSupport(AppContext.userId)){
            appContext.showToast(R.string.preview_forbidden, Toast.LENGTH_SHORT);
            return ;
        }
        if (!entry.canPreview() && !entry.canDownload()) {
            appContext.showToast(R.string.no_permission_preivew, Toast.LENGTH_SHORT);
            return;

        }

        // Images open in the photo pager and other files go to FileActionHelper.openFile; after
        // either branch the entry is added to recent files and a preview event is reported.
        if (FileTypeUtils.isImage(entry.path)) {
            previewPhoto(entry);
        } else {
            FileActionHelper.openFile(this, entry, false);
        }
        FavoriteFile.addToRecent(entry);
        LogUploader.reportEvent(getString(R.string.category_preview),
                getString(R.string.action_preview_search), getString(R.string.content_file));
    }

    private void previewPhoto(FileEntity entry) {
        // An image that may be downloaded but not previewed is refused here with the no-permission
        // toast.
        if (entry.canPreview()) {
            ArrayList<FileEntity> files = searchResultAdapter.getFiles();
            int currentIndex = 0;
            // Finds the tapped entry in the adapter's list by path so the pager opens on it,
            // keeping index 0 when nothing matches. Example: entries with paths a, b and c and a
            // tap on b give index 1.
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).path.equals(entry.path)) {
                    currentIndex = i;
                    break;
                }
            }
            // The list and start index travel through FileSelectionHolder rather than in the
            // intent.
            FileSelectionHolder.setSelection(files, currentIndex);
            Intent intent = new Intent(AllSearchActivity.this, PreviewPhotoActivity.class);
            startActivity(intent);
        } else {
            appContext.showToast(R.string.no_permission_preivew, Toast.LENGTH_SHORT);
        }
    }

    public void showProgress() {
        // Showing only when hidden lets several requests call this in a row without stacking the
        // dialog.
        if (this.loadingDialog != null && !this.loadingDialog.isShowing()) {
            this.loadingDialog.show();
        }
    }

    public void dismissProgress() {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    public void onShare(FileEntity entry) {
        Intent intent = new Intent(AllSearchActivity.this, ShareActivity.class);
        intent.putExtra("FileToShare", entry);
        startActivityForResult(intent, 9);
    }

    public void notifyDataChanged() {
        this.searchResultAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches one 0-based page of results for key under parent in up to three steps: the filtered
     * list request, then on a 302 a ShareLinkTask for the Location it returns, then
     * getExtraMetadata for the page's items, which alone adds them to searchResults.
     */
    public void searchSource(final FileEntity parent, final String key, final int page) {
        Log.e("Search", "pageNO" + page);
        PagedFileListFilteredTask task = new PagedFileListFilteredTask(parent, key, page, containBody,
                new PagedFileListFilteredTask.PagedFileListFilteredCallback() {
                    public void onResult(int statusCode, JSONObject obj) {

                        // Any reply closes the loader and the type chooser; a following request
                        // shows the loader again.
                        dismissProgress();
                        if (searchTypeLayout.getVisibility() == View.VISIBLE)
                            searchTypeLayout.setVisibility(View.GONE);

                        // Only a 302 reply leads to results, through its Location field; every
                        // other status is handled in the else branch as a failure.
                        if (statusCode == 302) {
                            String url = obj.optString("Location");
                            ShareLinkTask rst = new ShareLinkTask(url, new ShareLinkTask.ShareLinkCallback() {
                                @Override
                                public void onResult(int statusCode, JSONObject obj) {
                                    dismissProgress();

                                    if (statusCode == 200) {
                                        List<FileEntity> results = new ArrayList<FileEntity>();
                                        JSONArray array = obj.optJSONArray("content");
                                        int size = array.length();
                                        // The total hit count is read only from the first page;
                                        // later pages keep the value it set.
                                        if (page == 0) {
                                            totalSize = obj.optInt("total_size");
                                        }
                                        for (int i = 0; i < size; i++) {
                                            // Each item is parsed, refreshed and saved locally
                                            // before its status is merged in.
                                            FileEntity result = FileEntity.fromJson(array.optJSONObject(i));
                                            result.refreshInfo();
                                            result.saveOrUpdate();
                                            results.add(result);
                                        }
                                        // The page is not shown yet; getExtraMetadata merges
                                        // status fields and then adds it to searchResults,
                                        // clearing older results first when page is 0.
                                        getExtraMetadata(results, page);

                                        // An empty first page shows the empty view here, because
                                        // getExtraMetadata returns without any request for an
                                        // empty list.
                                        if (page == 0 && results.size() == 0) {
                                            emptyView.setVisibility(View.VISIBLE);
                                            emptyView.refresh();
                                            searchListView.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // Rolls back the counter the scroll listener raised so the
                                        // same page is asked for next time; the pageNo == page
                                        // check leaves it alone once a newer search has reset it.
                                        // Example: pageNo 3 after a scroll, page 3 fails, pageNo
                                        // returns to 2.
                                        if (page > 0 && pageNo == page) {
                                            pageNo--;
                                        }
                                        // On failure the pages already loaded stay on screen, or
                                        // the empty view appears if there are none.
                                        if (searchResults.isEmpty()) {
                                            emptyView.setVisibility(View.VISIBLE);
                                            emptyView.refresh();
                                            searchListView.setVisibility(View.GONE);
                                        } else {
                                            emptyView.setVisibility(View.GONE);
                                            emptyView.refresh();
                                            searchListView.setVisibility(View.VISIBLE);
                                            // 刷新listview
                                            notifyDataChanged();
                                        }

                                        historyLayout.setVisibility(View.GONE);

                                        // A socket timeout reported in search_errorCode replaces
                                        // the empty view's text with the timeout message.
                                        if (obj != null && "SocketTimeout".equals(obj.optString("search_errorCode"))) {
                                            emptyView.setText(getResources().getString(R.string.request_timeout)
                                            );
                                        }
                                    }

                                }
                            });
                            // The loader was closed at the top of this callback, so it is shown
                            // again for the second request.
                            showProgress();
                            AsyncOperationEngine.execute(rst);

                        } else {
                            // Same page rollback as for a failed second request.
                            if (page > 0 && pageNo == page) {
                                pageNo--;
                            }
                            // The server's message is shown when present, otherwise a generic
                            // search error.
                            String message = obj.optString("message");
                            if (!StringUtils.isEmpty(message))
                                Toast.makeText(AllSearchActivity.this, message, Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(AllSearchActivity.this, R.string.text_search_error, Toast
                                        .LENGTH_SHORT).show();
                        }
                    }
                });

        showProgress();
        AsyncOperationEngine.execute(task);

        // Every call, scroll-triggered pages included, records the edit box text in history, hides
        // the history panel and shows the clear button.
        historyAdapter.addHistory(searchEditText.getText());
        historyAdapter.notifyDataSetChanged();
        historyLayout.setVisibility(View.GONE);
        clearHistoryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Completes a page: asks FileStatusTask for the status of all results by neid, using the first
     * result's pathType for the whole list, merges comment count, bookmark id and virus flag into
     * matching entries, and then adds the page to searchResults.
     */
    public void getExtraMetadata(final List<FileEntity> results, final int page) {

        // An empty page sends no request and leaves searchResults and the views as they are.
        if (results.size() == 0) {
            return;
        }

        ArrayList<Integer> ids = new ArrayList<Integer>();

        for (FileEntity re : results) {
            ids.add(re.neid);
        }

        FileStatusTask task = new FileStatusTask(results.get(0).pathType, ids, true,
                new FileStatusTask.FileStatusCallback() {
                    @Override
                    public void onRawResult(JSONObject obj) {
                        dismissProgress();
                        if (obj.optInt(RequestParser.responseCodeKey) == 200) {
                            JSONArray array = obj.optJSONArray("content");
                            int size = array.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject map = array.optJSONObject(i);
                                int neid = map.optInt("neid");
                                int comment_num = map.optInt("comment_num");
                                // A bookmark_id of 0 marks the entry as not bookmarked; any other
                                // value is kept as its bookmark id.
                                int bookmark_id = map.optInt("bookmark_id");
                                boolean isvirus = map.optBoolean("isvirus");

                                // Entries are matched by neid; the first match is updated and
                                // saved, and status items whose neid matches no entry are ignored.
                                for (int j = 0; j < results.size(); j++) {
                                    if (neid == results.get(j).neid) {
                                        results.get(j).commentNum = comment_num;
                                        results.get(j).isBookmarked = bookmark_id != 0;
                                        results.get(j).bookmarkId = bookmark_id;
                                        results.get(j).isVirus = isvirus;
                                        results.get(j).refreshInfo();
                                        results.get(j).saveOrUpdate();
                                        break;
                                    }
                                }

                            }
                            // Page 0 replaces the old results while later pages are appended.
                            // Example: page 0 with 20 items and then page 1 with 20 items give 40
                            // rows.
                            if (page == 0) {
                                searchResults.clear();
                            }

                            searchResults.addAll(results);
                        } else if (page > 0 && pageNo == page) {
                            // When the status request fails, the page is dropped and the counter
                            // rolled back as in searchSource.
                            pageNo--;
                        }

                        // The list or the empty view is shown depending on whether any results are
                        // held after the merge.
                        if (searchResults.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.refresh();
                            searchListView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            emptyView.refresh();
                            searchListView.setVisibility(View.VISIBLE);
                            // 刷新listview
                            notifyDataChanged();
                        }

                        historyLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onListResult(int statusCode, List<FileEntity> rst) {

                    }
                });

        showProgress();
        AsyncOperationEngine.execute(task);
    }

    @Override
    public void search(String key) {

        // An empty key only warns, and a network type of 3 gets the network-error toast; otherwise
        // paging is reset for the new keyword.
        if (StringUtils.isEmpty(key)) {
            appContext.showToast(this.getString(R.string.search_default), Toast.LENGTH_LONG);
        }
        else if (CommonUtils.getNetworkType(this) != 3) {
            // 初始化空值
            pageNo = 0;
            totalSize = 0;
            searchKeyword = key;
            // 是否开启全文搜索
            if (AppPreferences.getInstance().isFtsOpen()) {
                emptyView.setVisibility(View.GONE);
                emptyView.refresh();
                // 内容包含搜索的类型
                containBodyText.setText(R.string.text_search_contain_text);
                noContainBodyText.setText(R.string.text_search_no_contain_text);
                // 展示搜索类型
                searchTypeLayout.setVisibility(View.VISIBLE);
            } else {
                // 只搜索文件名
                containBody = false;
                searchSource(folder, searchKeyword, pageNo);
                // log上报
                LogUploader.reportEvent(getString(R.string.category_search), getString(R.string.action_search),
                        getString(R.string.content_file_or_directory));
            }

        } else {
            appContext.showToast(this.getString(R.string.error_net), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void clean() {
        // Clearing the query drops all results, hides the empty view and chooser, and returns to
        // the history panel.
        this.searchResults.clear();
        this.searchResultAdapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
        emptyView.refresh();
        searchTypeLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the history adapter release what it holds once the screen is destroyed.
        historyAdapter.release();
    }

}
