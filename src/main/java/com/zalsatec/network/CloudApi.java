package com.zalsatec.network;

import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.impower.ImPowerInfo;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.trans.internal.TransferException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONObject;

/**
 * Cloud storage operations. Most calls return the parsed JSON reply; download calls return the raw
 * response so the caller can stream the body.
 */
public interface CloudApi {

    /**
     * start and end select a byte range, so a success status here may be 206 rather than 200.
     */
    public HttpResponse2 openRangeDownload(String path, long start, long end) throws IOException, KeyManagementException, NoSuchAlgorithmException, TransferException;

    public JSONObject getUserInfo();

    public JSONObject getItemsByType(int type);

    public JSONObject getItemsByTypePage(int type, int page);

    public JSONObject getItemsByTypeRange(int type, int page, int size);

    public JSONObject getItemsByTypeRangeSince(int type, int page, int size, long since);

    public JSONObject getItemsByTypeAndKey(int type, int page, String key);

    public JSONObject searchItems(int type, int page, String key, int r, int size);

    public JSONObject getItemByTypeAndId(int type, long id);

    public JSONObject getItemsByTypeAndPath(int type, String path, String name);

    public JSONObject getItemsByTypeAndPathSince(int type, String path, String name, long since, String token);

    /**
     * needStatusCode asks for the HTTP status in the returned JSON; plugin and nonwopi are passed
     * through as they stand.
     */
    public JSONObject getItemsByTypeAndPathFlag(int type, String path, String name, String plugin,
                                                String nonwopi, boolean needStatusCode);

    public JSONObject sendBatchOperation(int type, long[] files, String path, String name);

    public JSONObject getItemById(long id);

    public JSONObject getItemByIdRange(long id, int type, int page);

    public JSONObject getItemByIdAndPath(long id, String path);

    public JSONObject addFavorite(FavoriteFile file);

    public JSONObject createLink(LinkInfo info);

    public JSONObject getFileInfo(FileEntity entity);

    public JSONObject getFileInfoByMode(FileEntity entity, int mode);

    public JSONObject getFileInfoFull(FileEntity entity, int mode, int type,
                                      String plugin, String nonwopi, boolean needStatusCode);

    public JSONObject getFileInfoByPath(FileEntity entity, String path, int mode);

    public JSONObject getFileInfoByPathRange(FileEntity entity, String path, int mode, int type);

    public JSONObject getFileInfoByPathFlag(FileEntity entity, String path, int mode, boolean needStatusCode);

    public JSONObject getByPath(String path);

    public JSONObject getByPathAndType(String path, int type);

    public JSONObject getByPathTypeAndName(String path, int type, String key);

    public JSONObject updatePrivileges(String path, int type, List<ImPowerInfo> toUpdateList);

    public JSONObject getByPathAndUser(String path, String name);

    public JSONObject getByPathUserAndType(String path, String name, int type);

    /**
     * range, sort and order are passed as they stand; needStatusCode means the same as in
     * getItemsByTypeAndPathFlag.
     */
    public JSONObject searchByPathUser(String path, String name, int type, int range, String sort, String order, boolean needStatusCode);

    public JSONObject getByThreePaths(String path, String name, String fileName);

    public JSONObject updateFile(String path, String name, String fileName, FileEntity newName);

    public JSONObject getByFourStrings(String path, String name, String fileName, String newName);

    public JSONObject getByFiveStrings(String path, String name, String fileName, String newName, String id, String neid);

    public JSONObject addFiles(List<FileEntity> files);

    public JSONObject getFileWithFlag(boolean needStatusCode, String action, FileEntity entity);

    public JSONObject getByIds(long[] ids);

    public JSONObject getAccountInfo();

    public JSONObject getSummaryByType(int type);

    public JSONObject getSummaryByTypePage(int type, int page);

    public JSONObject getSummaryByTypeRange(int type, int page, int size);

    public JSONObject updateLink(LinkInfo info);

    public JSONObject deleteFile(FileEntity entity);

    public JSONObject deleteByPath(String path);

    public JSONObject deleteByPathAndType(String path, int type);

    public JSONObject deleteByPathAndUser(String path, String name);

    public JSONObject deleteByThreeStrings(String path, String name, String fileName);

    public JSONObject deleteByStringsFull(String path, String name, String fileName, String newName, String id, String neid);

    /**
     * May throw FileNotFoundException when the server answers 404, or TransferException carrying
     * the server's error message.
     */
    public HttpResponse2 openDownload(String path) throws IOException, KeyManagementException, NoSuchAlgorithmException, TransferException;

    public JSONObject getConfig();

    public JSONObject getConfigByType(int type);

    public JSONObject getConfigByTypePage(int type, int page);

    public JSONObject getConfigByTypeRange(int type, int page, int size);

    public JSONObject checkFile(FileEntity entity);

    public JSONObject checkByPathAndType(String path, int type);

    public JSONObject checkByPathAndUser(String path, String name);

    public JSONObject checkByThreeStrings(String path, String name, String fileName);

    public JSONObject getStatus();

    public JSONObject getStatusByType(int type);

    public JSONObject getStatusByFile(FileEntity entity);

    public JSONObject getStatusByPath(String path);

    public JSONObject getStatusByPathAndType(String path, int type);

    public JSONObject getStatusByPathAndUser(String path, String name);

    public JSONObject getStatusByThreeStrings(String path, String name, String fileName);

    public JSONObject getSettings();

    public JSONObject getSettingsByPath(String path);

    public JSONObject getSettingsByThreeStrings(String path, String name, String fileName);

    public JSONObject getMeta();

    public JSONObject getMetaByPath(String path);

    public JSONObject getMetaByThreeStrings(String path, String name, String fileName);

    public JSONObject getRecent();

    public JSONObject getRecentByThreeStrings(String path, String name, String fileName);

    public JSONObject getRecentList();

    public JSONObject getRecentListByPath(String path);

    public JSONObject getFavorites();

    public JSONObject getFavoritesByPath(String path);

    public JSONObject getTrash();

    public JSONObject getTrashByPath(String path);

    public JSONObject getInfoByKey(String key);

    public JSONObject getInfoByName(String name);

    public JSONObject getInfoById(String id);

    public JSONObject getInfoByNeid(String neid);
}
