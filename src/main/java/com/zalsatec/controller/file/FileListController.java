/*
 * Decides whether a folder listing comes from the local database (LoadChildrenOperation), from the
 * server (FileListTask) or from both, and reports the outcome to a FileActionListener. The public
 * entry points pick a route from cacheEnabled, the page number and the network type from
 * CommonUtils.getNetworkType. requestFiles and queryLocal run their work through
 * AsyncOperationEngine and answer through notifyLoaded, notifyError or notifyChanged. Both sources
 * return a list whose first element is the folder itself and whose remaining elements are its
 * children. With caching on, root-folder children are collected across pages in loadedItems and
 * handed to SyncCleanupOperation.
 */
package com.zalsatec.controller.file;

import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.FileActionListener;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.task.file.LoadChildrenOperation;
import com.zalsatec.task.file.SyncCleanupOperation;
import com.zalsatec.network.request.DeltaSyncTask;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.net.task.file.FileStatusTask;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 单一处理文件列表结果操作的类，Controller即控制器之意
 * 处理下面几个接口方法
 *      请求 - 排序 - 加载本地 - 运行完成回调
 */
public class FileListController {
    /** 根目录下已加载的文件，用于同步本地缓存 */
    private List<FileEntity> loadedItems;
    /** 列表类型 */
    private int type;
    /** 缺省排序类型是按修改时间倒序 */
    private FileEntity.FileSortOrder sortOrder;
    /**
     * Selects the cache-aware paths. When true, local queries are mixed with server requests and
     * root listings are collected in loadedItems. When false, every load goes straight to
     * requestFiles.
     */
    private boolean cacheEnabled = false;

    /**
     * 文件操作运行完毕发出通知，可选文件夹，可选列表，可选页码
     */
    private FileActionListener listener;

    /**
     * Source of the per-user sort field and direction, always read with AppContext.userId.
     */
    private AppPreferences fileUtil = AppPreferences.getInstance();

    /** 初始化类型和监听者*/
    public FileListController(int type, FileActionListener fileActionListener) {
        // Starts empty. It only fills after a root-folder server response arrives while caching is
        // on.
        this.loadedItems = new ArrayList<>();
        this.type = type;
        this.listener = fileActionListener;
        // Reads the preference here so sortOrder is set before any local query. A later preference
        // change needs another loadSortOrder call before local results follow it.
        loadSortOrder();
    }

    /**
     * 刷新，同步缓存，有网络的情况下首先顺序查询本地再同步网络，无网络直接查询本地，
     * 用于刷新的情况通常是因为本地文件数据有操作，需要查询一次
     * @param file
     * @param sameNode  是否是相同的数据节点
     */
    public void refresh(FileEntity file, boolean sameNode) {
        // With caching on, local data is delivered first. Unless the network type is 3, the server
        // is then asked as well, and its callback may query the local data again.
        if (cacheEnabled) {
            queryLocal(file, 0, sameNode);
            if (CommonUtils.getNetworkType(AppContext.getInstance()) != 3) {
                requestFiles(file, 0, sameNode);
            }
        } else {
            requestFiles(file, 0, sameNode);
        }
    }

    /**
     * 刷新操作，仅提供名称和路径请求文件列表
     *  @param folderName
     * @param folderQuery
     * @param sameNode 是否为同一页
     */
    public void refreshPath(String folderName, String folderQuery, boolean sameNode) {
        // Builds a minimal folder with only path and pathType set; every other field keeps its
        // default.
        FileEntity folder = new FileEntity();
        folder.path = folderName;
        folder.pathType = folderQuery;
        refresh(folder, sameNode);
    }

    /**
     * 加载列表
     * @param file  当前节点
     * @param sameNode 是否为同一页数据
     */
    public void loadFiles(FileEntity file, boolean sameNode) {
        // Unlike refresh, this uses a single source when caching is on: the local query when the
        // network type is 3, the server otherwise.
        if (cacheEnabled) {
            if (CommonUtils.getNetworkType(AppContext.getInstance()) == 3) {
                queryLocal(file, 0, sameNode);
            } else {
                requestFiles(file, 0, sameNode);
            }
        } else {
            requestFiles(file, 0, sameNode);
        }
    }

    /** 仅按名称和路径请求服务器文件列表 */
    public void loadPath(String folderName, String folderQuery, boolean sameNode) {
        FileEntity folder = new FileEntity();
        folder.path = folderName;
        folder.pathType = folderQuery;
        // Goes to the server regardless of cacheEnabled and the network type.
        requestFiles(folder, 0, sameNode);
    }

    /** 纯粹查本地 */
    public void loadCached(FileEntity file, boolean sameNode) {
        queryLocal(file, 0, sameNode);
    }

    public void loadPage(FileEntity file, int page, boolean sameNode) {
        // With caching on, pages come from the local query. requestFiles returns without notifying
        // for page > 0 in that mode, so paging depends on local data.
        if (cacheEnabled) {
            queryLocal(file, page, sameNode);
        } else {
            requestFiles(file, page, sameNode);
        }
    }

    public void expandFolder(FileEntity file) {
        // Does nothing unless caching is on and the network type is not 3.
        if (cacheEnabled) {
            if (CommonUtils.getNetworkType(AppContext.getInstance()) != 3) {
                openFolder(file);
            }
        }
    }

    /** 加载用户排序设置 */
    public void loadSortOrder() {
        // Both strings have equals called on them, so the preferences must not return null.
        String order = fileUtil.getSort(AppContext.userId);
        String orderCategory = fileUtil.getOrderBy(AppContext.userId);
        // Example: orderBy "size" with sort "asc" gives SORT_SIZE_ASC. Any other direction within
        // a known category gives descending. An unknown category such as "type" keeps this
        // default, SORT_MTIME_DESC.
        FileEntity.FileSortOrder sort = FileEntity.SORT_MTIME_DESC;
        if (orderCategory.equals("name")) {
            sort = order.equals("asc") ? FileEntity.SORT_NAME_ASC : FileEntity.SORT_NAME_DESC;
        } else if (orderCategory.equals("size")) {
            sort = order.equals("asc") ? FileEntity.SORT_SIZE_ASC : FileEntity.SORT_SIZE_DESC;
        } else if (orderCategory.equals("mtime")) {
            sort = order.equals("asc") ? FileEntity.SORT_MTIME_ASC : FileEntity.SORT_MTIME_DESC;
        }
        this.sortOrder = sort;
    }

    //通知回调
    private void notifyLoaded(FileEntity folder, List<FileEntity> files, int page) {
        // All three notify methods silently drop the event when no listener was given.
        if (null != listener) {
            //这才是列表刷新的List
            listener.onFilesOperated(folder, files, page);
        }
    }

    private void notifyChanged() {
        if (null != listener) {
            listener.onSelectionCleared();
        }
    }

    private void notifyError(FileEntity folder, int stateCode, String message) {
        if (null != listener) {
            listener.onOperationFailed(folder, stateCode, message);
        }
    }

    /** 请求服务器端的文件列表 */
    private void requestFiles(final FileEntity folder, final int page, final boolean sameNode) {
        // Sort settings are read from preferences again for each request rather than taken from
        // sortOrder, so server order follows the current preference.
        String sortValue = fileUtil.getSort(AppContext.userId);
        String sortKey = fileUtil.getOrderBy(AppContext.userId);
        AsyncOperationEngine.execute(new FileListTask(folder, page, type, sortValue, sortKey, sameNode, new FileListTask.FileListCallback() {
            @Override
            public void onResult(int statusCode, List<FileEntity> files) {
                if (statusCode == 403 || statusCode == 404) {
                    notifyError(folder, statusCode, "");
                } else if (statusCode >= 400) {
                    notifyError(folder, statusCode, "");
                } else {
                    if (files != null && files.size() != 0) {
                        //重要的更新点
                        FileEntity current = files.get(0);
                        files = files.subList(1, files.size());
                        // Fetches fresh details for each non-empty response before the list is
                        // delivered.
                        fetchFileDetails(files);

                        if (current.path.equals("/") && cacheEnabled) {
                            // Page 0 clears the list and later pages append to it, so loadedItems
                            // holds every root child fetched since the last page 0.
                            if (page == 0) {
                                loadedItems.clear();
                            }
                            loadedItems.addAll(files);
                        }

                        if (current.path.equals("/") && cacheEnabled) {
                            // Runs after each root page, using the list accumulated so far.
                            loadRootChildren(current.pathType);
                        }

                        if (page != 0 && cacheEnabled) {
                            return;
                        }

                        //列表数据
                        if (files.size() == 0 || !cacheEnabled) {
                            notifyLoaded(current, files, page);
                        } else {
                            queryLocal(current, page, sameNode);
                        }
                    } else {
                        // A null or empty response reports the requested folder with a null list,
                        // so the listener must accept null.
                        notifyLoaded(folder, null, page);
                    }
                }
            }
        }));
    }

    /** 同步更新根节点子目录列表内容 */
    private void loadRootChildren(final String folderId) {
        // Passes loadedItems itself rather than a copy. The listener is notified only when the
        // reported parent is "/".
        SyncCleanupOperation cleanupOperation = new SyncCleanupOperation("/", folderId, loadedItems, new SyncCleanupOperation.PairCallback() {
            @Override
            public void onDone(String parentId, String currentId) {
                if (parentId.equals("/")) {
                    notifyChanged();
                }
            }
        });
        AsyncOperationEngine.execute(cleanupOperation);
    }

    /** 加载本地的列表，数据库数据 */
    private void queryLocal(final FileEntity folder, final int page, final boolean sameNode) {
        LoadChildrenOperation loadChildrenOperation = new LoadChildrenOperation(folder, page, type, sortOrder, new LoadChildrenOperation.ListCallback() {
            @Override
            public void onListLoaded(List<FileEntity> files) {
                // Defaults let a null local result still report the requested folder with an empty
                // list.
                List<FileEntity> array = new ArrayList(0);
                FileEntity current = folder;

                if (files != null) {
                    current = files.get(0);
                    array = files.subList(1, files.size());
                }
                // An empty first page is suppressed unless the network type is 3, which leaves
                // delivery to the server request. Pages above 0 are delivered even when empty.
                // Example: page 0 with no children on network type 1 reports nothing.
                if (array.size() > 0 || page > 0 || CommonUtils.getNetworkType(AppContext.getInstance()) == 3) {
                    //有本地数据就返回，没有刷新网络
                    notifyLoaded(current, array, page);
                }
            }
        });
        AsyncOperationEngine.execute(loadChildrenOperation);
    }

    /** 展开目录 */
    private void openFolder(final FileEntity folder) {
        // The root folder is reloaded from the server through loadPath instead of through delta
        // sync.
        if (folder.path.equals("/")) {
            loadPath("/", folder.pathType, false);
        } else {
            DeltaSyncTask deltaSyncTask = new DeltaSyncTask(folder, new DeltaSyncTask.DeltaSyncCallback() {
                @Override
                public void onResult(int statusCode, String message, FileEntity directoryEntry) {
                    // The local listing is re-read for the original folder after every delta
                    // response, whatever its status.
                    queryLocal(folder, 0, false);
                    if (statusCode == 200) {
                        if (directoryEntry != null) {
                            // While the server reports hasMore, the returned entry is re-queried
                            // with this same callback. This repeats until hasMore is false, after
                            // which notifyChanged fires once.
                            if (directoryEntry.hasMore) {
                                //目录有变化继续查询
                                AsyncOperationEngine.execute(new DeltaSyncTask(directoryEntry, this));
                            } else {
                                notifyChanged();
                            }
                        }
                    } else if (message != null && !message.equals("")) {
                        Toast.makeText(AppContext.getInstance(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            AsyncOperationEngine.execute(deltaSyncTask);
        }
    }

    public void setType(int type) {
        // Affects only requests built afterwards; tasks already created keep the old type.
        this.type = type;
    }


    /** 获取最新的文件详情信息 */
    public void fetchFileDetails(List<FileEntity> files) {
        // An empty list sends no request.
        if (files.size() == 0)
            return;
        List<Integer> ids = new ArrayList<>();
        for (FileEntity file : files) {
            // Inserting at index 0 reverses the order: neids 5, 7, 9 give ids [9, 7, 5].
            ids.add(0, file.neid);
        }
        // The first file's pathType is used for the whole batch.
        FileStatusTask statusTask = new FileStatusTask(files.get(0).pathType, ids, new FileStatusTask.FileStatusCallback() {
            @Override
            public void onRawResult(JSONObject result) {
            }

            @Override
            public void onListResult(int errorCode, List<FileEntity> resultList) {
                // Only a 200 with a non-null list is passed on. It goes to onFilesSelected,
                // separately from the listing delivered through notifyLoaded.
                if (errorCode == 200) {
                    if (resultList != null && ids.size() > 0) {
                            listener.onFilesSelected(resultList);
                    }
                }
            }
        });
        AsyncOperationEngine.execute(statusTask);
    }
}
