/*
 * Implements CloudApi by turning each call into a parameter map and a URL, passing both to
 * RequestParser.request, and returning the parsed JSON. Most URLs are ServerConfig's base URL plus
 * an endpoint path, often followed by an encoded file path. A few go elsewhere: the private or
 * public login URL, the captcha host, the fixed stats host, the extract host kept in
 * ExtractInfoStore, or a URL the caller supplies. Many maps carry a FileEntity's node fields plus
 * the account and user ids held statically in AppContext. Most methods catch ServiceException and
 * return null, some after posting a toast through handleError; the two download openers let their
 * exceptions reach the caller.
 */
package com.zalsatec.network;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.ExtractFile;
import com.zalsatec.model.ExtractInfoStore;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.impower.ImPowerInfo;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.link.ShareLinkInfo;
import com.zalsatec.model.trans.internal.TransferException;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own. Every request reads shared state at call time from the AppContext,
 * ServerConfig, AppPreferences and ExtractInfoStore singletons, so a change there affects the next
 * call without any reset here.
 */
public class ApiRequestClient implements CloudApi {
    /**
     * Lists a folder from a FileEntity already in hand; its node fields go into the map and its
     * path forms the URL.
     */
    @Override
    public JSONObject listFiles(FileEntity entity, int offset,
                                int limit, String orderType, String sort, boolean onlyDir) {
        return listFilesInternal(entity, null, null, null, offset, limit, orderType, sort, onlyDir);
    }

    /**
     * Lists by a bare path and path type. buildListParams rebuilds a FileEntity from them, but the
     * URL still uses the raw path string.
     */
    @Override
    public JSONObject listFilesByPath(String path, String pathType, int offset,
                                      int limit, String orderType, String sort, boolean onlyDir) {
        return listFilesInternal(null, null, path, pathType, offset, limit, orderType, sort, onlyDir);
    }

    /**
     * Fetches one favorite's metadata through the same listing call. Passing -1 for offset and
     * limit keeps both keys out of the map, null sort values add no sort keys, and false adds no
     * dir filter.
     */
    @Override
    public JSONObject getMetadata(FavoriteFile file) {
        return listFilesInternal(null, file, null, null, -1, -1, null, null, false);
    }

    /**
     * Shared body of the three listing entry points; exactly one of entity, favoriteFile or path
     * is expected to be set, and that decides both the URL path and the node fields sent.
     */
    private JSONObject listFilesInternal(FileEntity entity, FavoriteFile favoriteFile,
                                         String path, String pathType, int offset, int limit, String orderType, String sort, boolean onlyDir) {
        Map<String, Object> pairs = buildListParams(entity, favoriteFile, path, pathType, offset, limit, orderType, sort, onlyDir);
        JSONObject json = null;
        try {
            // Picks the URL path with the same priority buildListParams uses: entity first, then
            // the favorite, then the raw path string.
            String filePath = entity != null ? entity.path : (favoriteFile != null ? favoriteFile.path : path);
            // The encoded path follows a "/" after the metadata endpoint, so "/Docs" gives base +
            // endpoint + "/" + encodePath("/Docs"). On failure the method returns null after
            // handleError has queued a toast.
            json = RequestParser.request(buildUrl(ApiEndpoint.RETRIEVE_METADATA.getPath() + "/" + StringUtils.encodePath(filePath)), pairs, 1);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Requests changes for a folder using the cursor stored on the entity; the entity must be
     * non-null because its path forms the URL and its fields fill the map.
     */
    @Override
    public JSONObject getSyncDelta(FileEntity entity) {
        Map<String, Object> pairs = buildCursorParams(entity);
        JSONObject json = null;
        try {
            // Builds the URL inline from the base URL instead of through buildUrl; the result has
            // the same form, base + endpoint + "/" + encoded path.
            json = RequestParser.request(
                    ServerConfig.getInstance().getBaseUrl().concat(ApiEndpoint.SYNC_DELTA.getPath() + "/" + StringUtils.encodePath(entity.path)), pairs, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Maps a service error code to a user-visible toast: ERROR_1002 shows the timeout text,
     * ERROR_1003 shows nothing, and every other code, ERROR_1004 included, shows the generic
     * failure text. The code must be non-null, since equals is called on it.
     */
    private void handleError(String errorCode) {
        if (errorCode.equals("ERROR_1004")) {
            showToast(R.string.request_faile);
        } else if (errorCode.equals("ERROR_1003")) {
            // no toast for this error code
        } else if (errorCode.equals("ERROR_1002")) {
            showToast(R.string.request_timeout);
        } else {
            showToast(R.string.request_faile);
        }
    }

    /**
     * Queues the toast on the main looper so the request methods can report errors from a
     * background thread; Toast needs a thread with a looper. The message text comes from the
     * resource id, and the application context comes from AppContext.
     */
    private void showToast(final int resid) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getInstance(), resid, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the query for a listing. The path type always comes from whichever source is set, but
     * node fields are added only below the root, and paging, sort and folder-only keys are added
     * only when the caller gave real values.
     */
    private Map<String, Object> buildListParams(FileEntity entity, FavoriteFile favoriteFile,
                                                String path, String pathType, int offset, int limit, String orderType, String sort, boolean onlyDir) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        // With only a path given, a FileEntity is made from it, so the later branches treat a bare
        // path like an entity and send its node fields.
        if (entity == null && path != null) {
            entity = FileEntity.fromPath(path, pathType);
        }
        pairs.put("include_deleted", false);
        pairs.put("account_id", AppContext.accountId);
        pairs.put("uid", AppContext.userId);
        // filePath starts as the raw path and is replaced by the entity's path when there is one;
        // a favorite leaves it as the caller's path, which is null from getMetadata.
        String filePath = path;
        if (entity != null) {
            filePath = entity.path;
            pairs.put("path_type", entity.pathType);
        } else if (favoriteFile != null) {
            pairs.put("path_type", favoriteFile.pathType);
        } else {
            pairs.put("path_type", pathType);
        }
        // The root "/" is listed without from, neid or prefix_neid. For any other path, entity
        // fields win over favorite fields, and with neither set no node keys are sent.
        if (!"/".equals(filePath)) {
            if (entity != null) {
                pairs.put("from", entity.from);
                // An entity's neid of -1 is left out, while a favorite's neid is always sent.
                if (entity.neid != -1)
                    pairs.put("neid", entity.neid);
                pairs.put("prefix_neid", entity.prefixNeid);
            } else if (favoriteFile != null) {
                pairs.put("from", favoriteFile.from);
                pairs.put("neid", favoriteFile.neid);
                pairs.put("prefix_neid", favoriteFile.prefixNeid);
            }
        }
        // -1 is the "not given" value for both offset and limit. For example, getMetadata passes
        // -1 for each, so the request has neither key.
        if (offset != -1) {
            pairs.put("offset", offset);
        }
        if (limit != -1) {
            pairs.put("limit", limit);
        }
        // The orderType argument is sent under "sort" and the sort argument under "orderby"; each
        // is skipped when null or empty.
        if (!TextUtils.isEmpty(orderType)) {
            pairs.put("sort", orderType);
        }
        if (!TextUtils.isEmpty(sort)) {
            pairs.put("orderby", sort);
        }
        // Adds content_type=dir only when onlyDir is true; otherwise the listing has no content
        // type filter.
        if (onlyDir) {
            pairs.put("content_type", "dir");
        }
        return pairs;
    }

    /**
     * Builds the map for a delta request from a non-null entity: cursor, from, neid and
     * prefix_neid always, and path_type only when it is non-empty.
     */
    private Map<String, Object> buildCursorParams(FileEntity entity) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        // TextUtils.isEmpty accepts null, so a null path type just leaves the key out.
        if (!TextUtils.isEmpty(entity.pathType)) {
            pairs.put("path_type", entity.pathType);
        }
        if (entity != null) {
            pairs.put("cursor", entity.cursor);
            pairs.put("from", entity.from);
            pairs.put("neid", entity.neid);
            pairs.put("prefix_neid", entity.prefixNeid);
        }
        return pairs;
    }

    /**
     * Builds a rename for one node: op and ignore_share at top level, and an info object holding
     * op_info (a single object, not an array as in move, copy and delete) plus the new fileName.
     */
    private Map<String, Object> buildRenameParams(boolean isIgnored, String retName, FileEntity sourceFile) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("op", "rename");
        pairs.put("ignore_share", isIgnored);
        // If building the JSON fails, the exception is printed and "info" is left out, so the map
        // still goes out with only op and ignore_share.
        try {
            JSONObject info = new JSONObject();
            JSONObject objSource = new JSONObject();
            objSource.put("neid", sourceFile.neid);
            info.put("op_info", objSource);
            info.put("fileName", retName);
            pairs.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pairs;
    }

    /**
     * Renames through the shared /fileops/manage endpoint, which move, copy and delete also use;
     * the "op" value in the map tells them apart.
     */
    @Override
    public JSONObject rename(boolean isIgnored, String retName, FileEntity sourceFile) {
        Map<String, Object> pairs = buildRenameParams(isIgnored, retName, sourceFile);
        JSONObject json = null;
        try {
            json = RequestParser.request(buildUrl("/fileops/manage"), pairs, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Creates dirName inside entity's folder. entity must be non-null because its path is read
     * here, although buildCreateDirParams itself accepts null.
     */
    @Override
    public JSONObject createDir(FileEntity entity, String dirName, int region) {
        Map<String, Object> pairs = buildCreateDirParams(entity, region);
        JSONObject json = null;
        try {
            // Avoids a double slash at the root: "/" with "New" gives "/New", while "/Docs" with
            // "New" gives "/Docs/New".
            String descName = entity.path + (entity.path.equals("/") ? "" : "/") + dirName;
            json = RequestParser.request(buildUrl(ApiEndpoint.CREAT_DIR.getPath() + "/" + StringUtils.encodePath(descName)), pairs, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sends the parent's node fields, plus dc_id when a region is given; a null entity yields an
     * empty map.
     */
    private Map<String, Object> buildCreateDirParams(FileEntity entity, int region) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        if (entity != null) {
            pairs.put("path_type", entity.pathType);
            pairs.put("from", entity.from);
            pairs.put("neid", entity.neid);
            pairs.put("prefix_neid", entity.prefixNeid);
            // -100 means no region was chosen, so dc_id is left out; any other value, including 0
            // or -1, is sent as dc_id.
            if(region != -100) {
                pairs.put("dc_id", region);
            }
        }
        return pairs;
    }

    /**
     * Reads the base URL from ServerConfig on each call, so a changed server applies to the next
     * request with no cached value here.
     */
    private static String buildUrl(String path) {
        ServerConfig config = ServerConfig.getInstance();
        return config.getBaseUrl().concat(path);
    }

    /**
     * Builds node fields plus account and user ids for a per-file info read; a null entity gives
     * an empty map.
     */
    private Map<String, Object> buildInfoParams(FileEntity entity) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        if (entity != null) {
            pairs.put("path_type", entity.pathType);
            pairs.put("from", entity.from);
            pairs.put("neid", entity.neid);
            pairs.put("prefix_neid", entity.prefixNeid);
            pairs.put("account_id", AppContext.accountId);
            pairs.put("uid", AppContext.userId);
        }
        return pairs;
    }

    /**
     * Reads a file's info under /info/databox/ followed by the encoded path; entity must be
     * non-null for the URL.
     */
    @Override
    public JSONObject getDataboxInfo(FileEntity entity) {
        Map<String, Object> pairs = buildInfoParams(entity);
        JSONObject json = null;
        try {
            json = RequestParser.request(ServerConfig.getInstance().getBaseUrl().concat("/info/databox/")
                            + StringUtils.encodePath(entity.path), pairs,
                    1);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Account and user ids plus "_" set to the current time in milliseconds, so two otherwise
     * identical requests carry different values.
     */
    private Map<String, Object> buildUserParams() {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("_", System.currentTimeMillis());
        pairs.put("account_id", AppContext.accountId);
        pairs.put("uid", AppContext.userId);
        return pairs;
    }

    /**
     * The delivery code is appended to the URL as given, with no encodePath call, unlike the file
     * paths in other methods.
     */
    @Override
    public JSONObject getDeliveryInfo(String deliverCode) {
        JSONObject json = null;
        Map<String, Object> pairs = buildUserParams();
        try {
            json = RequestParser.request(ServerConfig.getInstance()
                            .getBaseUrl().concat("/delivery/info/")
                            .concat(deliverCode), pairs,
                    1);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds the form for a new delivery. entity must be non-null, since its fields are read
     * directly. Empty inputs get fixed defaults rather than being left out.
     */
    private Map<String, Object> buildDeliveryParams(FileEntity entity,
                                                    String mode, String password, String expiration) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("path_type", entity.pathType);
        pairs.put("from", entity.from);
        pairs.put("neid", entity.neid);
        // prefix_neid is sent only when non-empty, unlike most other maps here, which always send
        // it.
        if (!TextUtils.isEmpty(entity.prefixNeid)) {
            pairs.put("prefix_neid", entity.prefixNeid);
        }
        pairs.put("permit_copy", "");
        pairs.put("description", "");
        // An empty or null password is sent as "" rather than left out.
        if (!StringUtils.isEmpty(password)) {
            pairs.put("password", password);
        } else {
            pairs.put("password", "");
        }

        // A missing expiration is sent as "-1".
        if (!StringUtils.isEmpty(expiration)) {
            pairs.put("expiration", expiration);
        } else {
            pairs.put("expiration", "-1");
        }

        // With no mode given, it is taken from the entity: "r" when it is read-only or lacks write
        // access, otherwise "w". So a writable, non-read-only file with mode null gets "w".
        if (StringUtils.isEmpty(mode)) {
            if (entity.isReadOnly() || !entity.hasWriteAccess()) {
                mode = "r";
            } else {
                mode = "w";
            }
        }

        pairs.put("mode", mode);
        return pairs;
    }

    /**
     * Creates a delivery for a file. Account and user ids go in the query string, while the rest
     * go in the map from buildDeliveryParams.
     */
    @Override
    public JSONObject createDelivery(String mode, String password, String expiration, FileEntity fileEntity) {
        Map<String, Object> pairs = buildDeliveryParams(fileEntity, mode, password,
                expiration);
        JSONObject json = null;
        try {
            json = RequestParser.request(ServerConfig.getInstance()
                            .getBaseUrl().concat("/delivery/create/databox/")
                            + StringUtils.encodePath(fileEntity.path)
                            + String.format("?account_id=%1$s&uid=%2$s",
                            AppContext.accountId, AppContext.userId),
                    pairs, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Login form: credentials, the device id from AppPreferences and the device model from
     * Build.MODEL.
     */
    private Map<String, Object> buildAuthParams(String username, String password) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("username", username);
        pairs.put("password", password);
        pairs.put("uuid", AppPreferences.getInstance().getAndroidId());
        pairs.put("device_name", Build.MODEL);
        return pairs;
    }

    /**
     * Enterprise login posts to the whole private or public login URL that ServerConfig picks, not
     * to the base URL, and adds no endpoint path.
     */
    @Override
    public JSONObject enterpriseAuth(String username, String password) {
        // Logs at error level under the LOGIN tag only to mark entry; the credentials are not
        // logged.
        Log.e("LOGIN", "in enterpriseAuth");
        Map<String, Object> pairs = buildAuthParams(username, password);
        JSONObject json = null;
        try {
            json = RequestParser.request(ServerConfig.getInstance().isPrivateDc()?ServerConfig.getInstance().getPrivateUrl():ServerConfig.getInstance().getPublicUrl(), pairs, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Just the account and user ids from AppContext.
     */
    private Map<String, Object> buildAccountParams() {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("account_id", AppContext.accountId);
        pairs.put("uid", AppContext.userId);
        return pairs;
    }

    /**
     * Reads user info with only the account and user ids; a failure shows a toast and returns
     * null.
     */
    @Override
    public JSONObject getUserInfo() {
        Map<String, Object> pairs = buildAccountParams();
        JSONObject json = null;
        try {
            json = RequestParser.request(ServerConfig.getInstance().getBaseUrl().concat("/user/info/get"), pairs, 1);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Moves several nodes into targetFile in one call to the shared /fileops/manage endpoint; the
     * map's "op" value selects the move.
     */
    public JSONObject moveFiles(List<FileEntity> sourceFiles, FileEntity targetFile, boolean skipShared, boolean autoRename) {
        Map<String, Object> pairs = buildMoveParams(sourceFiles, targetFile, skipShared, autoRename);
        JSONObject json = null;
        try {
            json = RequestParser.request(buildUrl("/fileops/manage"), pairs, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds op=move with both flags and an info object. For sources 5 and 9 going to 3, info is
     * {"op_info":[{"neid":5},{"neid":9}],"to_info":{"neid":3}}.
     */
    private Map<String, Object> buildMoveParams(List<FileEntity> sourceFiles, FileEntity targetFile, boolean skipShared, boolean autoRename) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("op", "move");
        pairs.put("ignore_share", skipShared);
        pairs.put("auto_rename", autoRename);
        try {
            JSONObject info = new JSONObject();
            JSONArray opInfo = new JSONArray();
            // Sources are sent in list order, one object per entity with only its neid. An empty
            // list sends an empty array, and a null list throws before the request is made.
            for (FileEntity itr : sourceFiles) {
                JSONObject objSource = new JSONObject();
                objSource.put("neid", itr.neid);
                opInfo.put(objSource);
            }
            info.put("op_info", opInfo);
            JSONObject toInfo = new JSONObject();
            toInfo.put("neid", targetFile.neid);
            info.put("to_info", toInfo);
            pairs.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pairs;
    }

    /**
     * Copies several nodes into targetFile through /fileops/manage; unlike move, the map has no
     * ignore_share key.
     */
    public JSONObject copyFiles(List<FileEntity> sourceFiles, FileEntity targetFile, boolean autoRename) {
        Map<String, Object> pairs = buildCopyParams(sourceFiles, targetFile, autoRename);
        JSONObject json = null;
        try {
            json = RequestParser.request(buildUrl("/fileops/manage"), pairs, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same info layout as buildMoveParams, op_info array then to_info, with op=copy and only the
     * auto_rename flag.
     */
    private Map<String, Object> buildCopyParams(List<FileEntity> sourceFiles, FileEntity targetFile, boolean autoRename) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("op", "copy");
        pairs.put("auto_rename", autoRename);
        try {
            JSONObject info = new JSONObject();
            JSONArray opInfo = new JSONArray();
            for (FileEntity itr : sourceFiles) {
                JSONObject objSource = new JSONObject();
                objSource.put("neid", itr.neid);
                opInfo.put(objSource);
            }
            info.put("op_info", opInfo);
            JSONObject toInfo = new JSONObject();
            toInfo.put("neid", targetFile.neid);
            info.put("to_info", toInfo);
            pairs.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pairs;
    }

    /**
     * Deletes several nodes through /fileops/manage with op=delete.
     */
    public JSONObject deleteFiles(List<FileEntity> sourceFiles, boolean skipShared) {
        Map<String, Object> pairs = buildDeleteParams(sourceFiles, skipShared);
        JSONObject json = null;
        try {
            json = RequestParser.request(buildUrl("/fileops/manage"), pairs, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Has no to_info and no auto_rename; op_info lists the neids in order, and ignore_share
     * carries skipShared.
     */
    private Map<String, Object> buildDeleteParams(List<FileEntity> sourceFiles, boolean skipShared) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("op", "delete");
        pairs.put("ignore_share", skipShared);
        try {
            JSONObject info = new JSONObject();
            JSONArray opInfo = new JSONArray();
            for (FileEntity itr : sourceFiles) {
                JSONObject objSource = new JSONObject();
                objSource.put("neid", itr.neid);
                opInfo.put(objSource);
            }
            info.put("op_info", opInfo);
            pairs.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pairs;
    }

    /**
     * Full node fields plus account and user ids. entity must be non-null, and all six keys are
     * always present.
     */
    private Map<String, Object> buildFileParams(FileEntity entity) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("path_type", entity.pathType);
        pairs.put("from", entity.from);
        pairs.put("neid", entity.neid);
        pairs.put("prefix_neid", entity.prefixNeid);
        pairs.put("account_id", AppContext.accountId);
        pairs.put("uid", AppContext.userId);
        return pairs;
    }

    /**
     * Lists a file's revisions under /revisions/databox/ followed by the encoded path, sending the
     * full node map.
     */
    @Override
    public JSONObject getRevisions(FileEntity entity) {
        Map<String, Object> pairs = buildFileParams(entity);
        JSONObject json = null;
        try {
            json = RequestParser.request(
                    ServerConfig.getInstance().getBaseUrl()
                            .concat("/revisions/databox/").concat(StringUtils.encodePath(entity.path)), pairs,
                    1);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads the region list with no parameters; a failure shows a toast and returns null.
     */
    @Override
    public JSONObject getRegion() {
        String url = buildUrl("/region/get");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Search form for one folder. All keys are always present, and include_deleted is the string
     * "false" here, while the listing map sends a boolean.
     */
    private Map<String, Object> buildSearchParams(FileEntity entity, String query, int offset, int limit) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("path_type", entity.pathType);
        pairs.put("from", entity.from);
        pairs.put("neid", entity.neid);
        pairs.put("prefix_neid", entity.prefixNeid);
        pairs.put("account_id", AppContext.accountId);
        pairs.put("uid", AppContext.userId);
        pairs.put("query", query);
        pairs.put("offset", offset);
        pairs.put("limit", limit);
        pairs.put("include_deleted", "false");
        return pairs;
    }

    /**
     * The encoded folder path is appended straight after "/search/databox/", and offset and limit
     * are sent as given, with no -1 check.
     */
    @Override
    public JSONObject searchFiles(FileEntity entity, String query, int offset, int limit) {
        Map<String, Object> pairs = buildSearchParams(entity, query, offset, limit);
        String url = buildUrl("/search/databox/").concat(StringUtils.encodePath(entity.path));
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sends ca, ac and co unchanged, along with the resolution, to the fixed stats host rather
     * than the configured server. Ids use the keys uid and aid, and a failure is only printed,
     * with no toast.
     */
    @Override
    public JSONObject reportResolution(String ca, String ac, String co, String resolution) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("ca", ca);
        pairs.put("ac", ac);
        pairs.put("co", co);
        pairs.put("uid", AppContext.userId);
        pairs.put("aid", AppContext.accountId);
        pairs.put("resolution", resolution);
        JSONObject json = null;
        try {
            json = RequestParser.request("https://stats.example/st.gif", pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reports a transfer's state, size, speed and error fields as strings to the stats host, under
     * the same uid and aid keys; errors are printed only.
     */
    @Override
    public JSONObject reportTransferStat(String state, String path, String size, String speed, String erState, String erCode) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("state", state);
        pairs.put("path", path);
        pairs.put("size", size);
        pairs.put("speed", speed);
        pairs.put("er_state", erState);
        pairs.put("er_code", erCode);
        pairs.put("uid", AppContext.userId);
        pairs.put("aid", AppContext.accountId);
        JSONObject json = null;
        try {
            json = RequestParser.request("https://stats.example/st.gif", pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads a config entry by type, id and name; errors are printed with no toast, and the result
     * is null.
     */
    @Override
    public JSONObject getConfig(String type, String id, String name) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("config_type", type);
        pairs.put("config_id", id);
        pairs.put("name", name);
        String url = buildUrl("/config/get");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Creates a bookmark from the file's neid alone.
     */
    @Override
    public JSONObject addBookmark(FileEntity fileEntity, int fromId) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", fileEntity.neid);
        String url = buildUrl("/bookmark/create");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Pages bookmarks with offset and limit and sends lastFavoriteId as favorite_id.
     */
    @Override
    public JSONObject listBookmarks(int offset, int limit, int lastFavoriteId) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("offset", offset);
        pairs.put("limit", limit);
        pairs.put("favorite_id", lastFavoriteId);
        String url = buildUrl("/bookmark/list");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The ids string goes under the key "ids[]" exactly as the caller formatted it.
     */
    @Override
    public JSONObject deleteBookmarks(String ids) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("ids[]", ids);
        String url = buildUrl("/bookmark/delete");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Pulls notices; filterStatus is sent under the key "sort". A failure shows a toast.
     */
    @Override
    public JSONObject pullNotices(int limit, int offset, String filterStatus) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("account_id", AppContext.accountId);
        pairs.put("uid", AppContext.userId);
        pairs.put("limit", limit);
        pairs.put("offset", offset);
        pairs.put("sort", filterStatus);
        JSONObject json = null;
        try {
            json = RequestParser.request(ServerConfig.getInstance().getBaseUrl().concat("/notice/pull"), pairs, 1);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The notice id is part of the URL path, so no map is sent.
     */
    @Override
    public JSONObject markNoticeViewed(int noticeId) {
        JSONObject json = null;
        try {
            json = RequestParser.request(ServerConfig.getInstance().getBaseUrl().concat("/notice/viewed/" + noticeId), null, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads revisions for a path with only neid in the map, unlike getRevisions, which sends the
     * full node fields.
     */
    @Override
    public JSONObject getRevision(String path, int neId) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", neId);
        JSONObject json = null;
        try {
            json = RequestParser.request(ServerConfig.getInstance().getBaseUrl().concat("/revisions/databox/" + StringUtils.encodePath(path)), pairs, 1);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sets or clears a revision milestone. The flag is derived from desc: "v2 ready" gives
     * milestone=1, while null or empty gives milestone=0. desc is sent as milestone_desc in both
     * cases.
     */
    @Override
    public JSONObject updateMilestone(int neid, String rev, String desc) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", neid);
        pairs.put("rev", rev);
        pairs.put("op", "op_milestone");
        if (StringUtils.isEmpty(desc)) {
            pairs.put("milestone", 0);
        } else {
            pairs.put("milestone", 1);
        }
        pairs.put("milestone_desc", desc);

        JSONObject json = null;
        try {
            json = RequestParser.request(buildUrl(ApiEndpoint.UPDATE_REV_MILESTONE.getPath()), pairs, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Restores revision rev of node neId; the encoded path follows "/restore/databox/".
     */
    @Override
    public JSONObject restoreRevision(String path, int neId, String rev) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", neId);
        pairs.put("rev", rev);
        JSONObject json = null;
        try {
            json = RequestParser.request(ServerConfig.getInstance().getBaseUrl().concat("/restore/databox/" + StringUtils.encodePath(path)), pairs, 2);
        } catch (ServiceException e) {
            handleError(e.getErrorCode());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Passes 0 for both offset and end to RequestParser.getDownloadData. Its exceptions are not
     * caught here, so callers must handle them instead of checking for null.
     */
    @Override
    public HttpResponse2 openDownload(String path) throws IOException, FileNotFoundException, KeyManagementException, NoSuchAlgorithmException, TransferException {
        return RequestParser.getDownloadData(path, 0, 0);
    }

    /**
     * Hands the caller's byte range to getDownloadData unchanged; exceptions propagate to the
     * caller.
     */
    @Override
    public HttpResponse2 openDownloadRange(String path, long offset, long end) throws IOException, KeyManagementException, NoSuchAlgorithmException, TransferException {
        return RequestParser.getDownloadData(path, offset, end);
    }

    /**
     * Reads a media file's stats with its path, node fields and rev, plus type "av" and root
     * "databox". Errors are printed only.
     */
    @Override
    public JSONObject getVideoStat(FileEntity fileEntity) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("path", fileEntity.path);
        pairs.put("path_type", fileEntity.pathType);
        pairs.put("from", fileEntity.from);
        pairs.put("neid", fileEntity.neid);
        pairs.put("prifix_neid", fileEntity.prefixNeid);
        pairs.put("rev", fileEntity.rev);
        pairs.put("type", "av");
        pairs.put("root", "databox");
        String url = buildUrl("/video_stat");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Requests the caller's full URL with no parameters, for links the server has already built.
     */
    @Override
    public JSONObject fetchUrl(String url) {
        JSONObject json = null;
        try {
            json = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Checks a mobile number with email and captcha through /account/validate_mobile.
     */
    @Override
    public JSONObject validateMobile(String email, String mobile, String captcha) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("email", email);
        pairs.put("mobile", mobile);
        pairs.put("captcha", captcha);
        String url = buildUrl("/account/validate_mobile");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Starts registration with no parameters.
     */
    @Override
    public JSONObject regInit() {
        String url = buildUrl("/account/regInit");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The only request that goes to the captcha host from ServerConfig instead of the base URL.
     */
    @Override
    public JSONObject sendCaptchaSms(String mobile, String smsToken, String captcha) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("mobile", mobile);
        pairs.put("sms_token", smsToken);
        pairs.put("captcha", captcha);
        String url = ServerConfig.getInstance().getCaptchaUrl() + "/captcha/sendSMS";
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Registers an account. The email is sent as user_slug with an "email:" prefix, so "x" becomes
     * "email:x", and promo_code is always empty.
     */
    @Override
    public JSONObject registerAccount(String email, String mobile, String captcha, String password, String userName, String enterprise) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("user_slug", "email:" + email);
        pairs.put("mobile", mobile);
        pairs.put("captcha", captcha);
        pairs.put("user_name", userName);
        pairs.put("password", password);
        pairs.put("company", enterprise);
        pairs.put("promo_code", "");
        String url = buildUrl("/account/register_ex");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Collects each entity's deliveryCode, in list order, into a String array sent as "codes[]".
     * An empty list sends an empty array.
     */
    @Override
    public JSONObject batchDeleteDeliveries(List<FileEntity> sourceFiles) {
        String[] codes = new String[sourceFiles.size()];
        for (int i = 0; i < sourceFiles.size(); ++i) {
            codes[i] = sourceFiles.get(i).deliveryCode;
        }
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("codes[]", codes);
        String url = buildUrl("/delivery/batch_delete");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Registers a device for two-factor login: strPid goes as device_id and strAid as token.
     */
    @Override
    public JSONObject registerTfa(String strPid, String uid, String strAid) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("device_id", strPid);
        pairs.put("uid", uid);
        pairs.put("token", strAid);
        String url = buildUrl(ApiEndpoint.TFA_REGISTER.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Unregisters the device using device_id and uid only.
     */
    @Override
    public JSONObject unregisterTfa(String strPid, String uid) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("device_id", strPid);
        pairs.put("uid", uid);
        String url = buildUrl(ApiEndpoint.TFA_UNREGISTER.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Confirms a QR code login with sid, challenge and option. confirmLogin sends the same keys to
     * a different endpoint.
     */
    @Override
    public JSONObject confirmQrcodeLogin(String nSid, String challenge, String option) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("sid", nSid);
        pairs.put("challenge", challenge);
        pairs.put("option", option);
        String url = buildUrl(ApiEndpoint.QRCODE_CONFIRM.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same three keys as confirmQrcodeLogin, sent to the LOGIN_CONFIRM endpoint.
     */
    @Override
    public JSONObject confirmLogin(String sid, String challenge, String option) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("sid", sid);
        pairs.put("challenge", challenge);
        pairs.put("option", option);
        String url = buildUrl(ApiEndpoint.LOGIN_CONFIRM.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Posts a comment on neid. reply_name is added only for a non-empty userName, and reply_id
     * only when commentId is not -1, so -1 makes a top-level comment.
     */
    @Override
    public JSONObject createComment(int neid, String content, String aList, long commentId, String userName) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("neid", neid);
        pairs.put("content", content);
        pairs.put("a_list", aList);
        if (!StringUtils.isEmpty(userName)) {
            pairs.put("reply_name", userName);
        }
        if (commentId != -1) {
            pairs.put("reply_id", commentId);
        }
        String url = buildUrl(ApiEndpoint.CREATE_COMMENT.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Deletes by comment_id alone.
     */
    @Override
    public JSONObject deleteComment(int neid, long commentId) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("comment_id", commentId);
        String url = buildUrl(ApiEndpoint.DELETE_COMMENT.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * offset here is a page index: page 2 with pageSize 20 sends offset=40 and limit=20.
     */
    @Override
    public JSONObject getFileComments(int neid, int pageSize, int offset) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", neid);
        pairs.put("offset", offset * pageSize);
        pairs.put("limit", pageSize);
        String url = buildUrl(ApiEndpoint.GET_FILE_COMMENTS.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Pages replies the same way, offset times pageSize, and sends the parent id under the
     * camel-case key commentId.
     */
    @Override
    public JSONObject getReplyComments(int neid, int pageSize, int offset, long commentId) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", neid);
        pairs.put("offset", offset * pageSize);
        pairs.put("limit", pageSize);
        pairs.put("commentId", commentId);
        String url = buildUrl(ApiEndpoint.GET_REPLY_COMMENT.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * offsetSize is the page index, so offsetSize 3 with pageSize 10 sends offset=30 along with
     * the keyword as query.
     */
    @Override
    public JSONObject listUsers(int neid, int offset, String keyword, int pageSize, int offsetSize) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", neid);
        pairs.put("query", keyword);
        pairs.put("limit", pageSize);
        pairs.put("offset", offsetSize * pageSize);
        String url = buildUrl(ApiEndpoint.LIST_USERS.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * neidStr is sent as "neids" exactly as the caller joined it.
     */
    @Override
    public JSONObject getExtraMetadata(String neidStr) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neids", neidStr);
        String url = buildUrl(ApiEndpoint.GET_EXTRA_METADATA.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Tells the server a QR code was scanned, sending sid and challenge.
     */
    @Override
    public JSONObject notifyQrcodeScan(String nSid, String challenge) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("sid", nSid);
        pairs.put("challenge", challenge);
        String url = buildUrl(ApiEndpoint.QRCODE_SCAN_NOTIFY.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The encoded path is appended directly to the endpoint path, with no separator added here.
     */
    @Override
    public JSONObject listAuthByResource(String path, int neid) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", neid);
        String url = buildUrl(ApiEndpoint.AUTH_LIST_BY_RESOURCE.getPath()).concat(StringUtils.encodePath(path));
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Grants access on one node to several agents in one request. Each ImPowerInfo becomes one
     * entry object in entry_infos.
     */
    @Override
    public JSONObject batchCreateAuth(String path, int neid, List<ImPowerInfo> resourceInfoList) {
        JSONObject json = null;
        JSONArray array = new JSONArray();
        try {
            for (ImPowerInfo info : resourceInfoList) {
                JSONObject object = new JSONObject();
                object.put("agent_id", info.agentId);
                object.put("agent_type", info.agentType);
                object.put("allowed_mask", info.allowedMask);
                object.put("is_subteam_inheritable", info.subteamInheritable);

                // A custom privilege is sent as privilege_id -1 instead of the stored privilege
                // id.
                if (info.useCustomPrivilege) {
                    object.put("privilege_id", -1);
                } else {
                    object.put("privilege_id", info.privilegeId);
                }

                array.put(object);
            }
            // The map and the request sit inside the same try as the loop, so a JSONException
            // while building any entry skips the request and returns null.
            Map<String, Object> pairs = new HashMap<String, Object>();
            pairs.put("neid", neid);
            pairs.put("entry_infos", array);
            json = RequestParser.request(buildUrl(ApiEndpoint.AUTH_BATCH_CREATE_DATABOX.getPath()).concat(StringUtils.encodePath(path)), pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Searches users or teams by keyword, with type narrowing the kind.
     */
    @Override
    public JSONObject searchUserTeam(String queryParams, String type) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("keyword", queryParams);
        pairs.put("type", type);
        String url = buildUrl(ApiEndpoint.USER_TEAM_SEARCH.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * offsetSize is sent as the offset itself, unlike the comment and user lists, which multiply
     * it by pageSize.
     */
    @Override
    public JSONObject getMsgList(int pageSize, int offsetSize) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("limit", pageSize);
        pairs.put("offset", offsetSize);
        String url = buildUrl(ApiEndpoint.MSG_LIST.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Follows a next-page URL returned by an earlier answer, with no parameters.
     */
    @Override
    public JSONObject getPlainUrl(String nextPage) {
        JSONObject json = null;
        try {
            json = RequestParser.request(nextPage, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads the unread message summary with no parameters.
     */
    @Override
    public JSONObject getUnreadMsgs() {
        String url = buildUrl(ApiEndpoint.MSG_UNREAD.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads the account's enabled functions with no parameters.
     */
    @Override
    public JSONObject getAccountFuns() {
        String url = buildUrl(ApiEndpoint.ACCOUNt_FUNS_GET.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Polls an asynchronous server task by its task_id; callers repeat it until the answer shows
     * the state they need.
     */
    public JSONObject queryAsyncTask(String taskId) {

        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("task_id", taskId);
        String url = buildUrl("/async/query");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Newbox login posts to the base URL plus the NEWBOXAUTH path. Unlike enterpriseAuth, errors
     * are printed only, with no toast.
     */
    @Override
    public JSONObject newboxAuth(int loginType, String username, String password, String captcha, String strAid, boolean rememberPassword) {
        Log.e("LOGIN", "in newboxAuth");
        Map<String, Object> pairs = buildNewboxParams(loginType, username, password, captcha, strAid, rememberPassword);
        JSONObject json = null;
        try {
            json = RequestParser.request(ServerConfig.getInstance().getBaseUrl().concat(ApiEndpoint.NEWBOXAUTH.getPath()), pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * username is sent as loginkey, the strAid argument as uuid, and rememberPassword as
     * auto_login, with the device model added.
     */
    private Map<String, Object> buildNewboxParams(int loginType, String username, String password, String captcha, String uuid, boolean rememberPassword) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("loginType", loginType);
        pairs.put("loginkey", username);
        pairs.put("password", password);
        pairs.put("captcha", captcha);
        pairs.put("uuid", uuid);
        pairs.put("device_name", Build.MODEL);
        pairs.put("auto_login", rememberPassword);
        return pairs;
    }

    /**
     * Sends a two-factor email; opType tells the server which flow the code is for.
     */
    @Override
    public JSONObject sendEmail(String tfaEmail, int opType) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("email", tfaEmail);
        pairs.put("op_type", opType);
        String url = buildUrl(ApiEndpoint.SENDEMAIL.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Checks a code against check_key for the given op_type.
     */
    @Override
    public JSONObject checkCaptcha(String check_key, String verify_code, int optype) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("check_key", check_key);
        pairs.put("verify_code", verify_code);
        pairs.put("op_type", optype);
        String url = buildUrl(ApiEndpoint.CHECKCAPTCHA.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sends an SMS code with a signature. Both the signed string and the timestamp key use the one
     * timestamp read, so they always match.
     */
    @Override
    public JSONObject sendSms(String mobile, int opType) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("mobile", mobile);
        pairs.put("op_type", opType);
        long timestamp = System.currentTimeMillis();
        pairs.put("timestamp", timestamp);
        // The MD5 hex input is mobile, then a fixed string, then the timestamp, then the reversed
        // mobile. For mobile "123" and timestamp 1000, the suffix after the fixed string is
        // "1000321".
        String mobile_sig = FileHasher.md5Hex(mobile + "<SMS_SIGN_SALT>" + timestamp + new StringBuffer(mobile).reverse().toString());
        pairs.put("sig", mobile_sig);

        String url = buildUrl(ApiEndpoint.SENDSMS.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Submits the SMS code for two-factor verification.
     */
    @Override
    public JSONObject verifyTfaSms(String code) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("verify_code", code);
        String url = buildUrl(ApiEndpoint.TFASMS.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Full-text search under a folder. searchRecursively is sent as with_fts, and only offset is
     * sent for paging, with no limit.
     */
    @Override
    public JSONObject ftsSearch(FileEntity entity, String keyword, int offset, boolean searchRecursively) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("path", entity.path);
        pairs.put("neid", entity.neid);
        pairs.put("path_type", entity.pathType);
        pairs.put("prefix_neid", entity.prefixNeid);
        pairs.put("from", entity.from);
        pairs.put("with_fts", searchRecursively);
        pairs.put("query", keyword);
        pairs.put("offset", offset);
        String url = buildUrl(ApiEndpoint.FTSSEARCH.getPath());
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Like fetchUrl, but turns a timeout into a marker instead of null, so callers can tell it
     * apart from other failures.
     */
    @Override
    public JSONObject fetchWithTimeoutFallback(String url) {
        JSONObject json = null;
        try {
            json = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
            // Matches "ERROR_1002" as is, or "ERROR_1003" with RequestParser.runtimeErrorPrefix in
            // front. Only these return {"search_errorCode":"SocketTimeout"}; every other code
            // returns null.
            if (e.getErrorCode().equals("ERROR_1002") ||
                    e.getErrorCode().equals(RequestParser.runtimeErrorPrefix + "ERROR_1003")) {
                try {
                    json = new JSONObject();
                    json.put("search_errorCode", "SocketTimeout");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    json = null;
                }
            }
        }
        return json;
    }

    /**
     * Resolves an enterprise code to its login address through the SSO endpoint.
     */
    @Override
    public JSONObject getEntLoginAddr(String code) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("ent_code", code);
        String url = buildUrl("/sso/get_ent_login_addr");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sends the whole data string, passed through encodePath, as the query value on the stats
     * host.
     */
    @Override
    public JSONObject reportDataStat(String data) {
        JSONObject json = null;
        try {
            json = RequestParser.request("https://stats.example/stat?data=".concat(StringUtils.encodePath(data)), null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Removes grants from one node by sending a one-element array [{"neid":n,"grant_type":1}]
     * under the key "json".
     */
    @Override
    public JSONObject batchDeleteAuth(int neid) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        try {
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("neid", neid);
            object.put("grant_type", 1);
            array.put(object);
            pairs.put("json", array);
            JSONObject json = RequestParser.request(buildUrl("/auth/batch_delete"), pairs, 2);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Changes the password with the token, the old password and the new one.
     */
    @Override
    public JSONObject modifyPassword(String token, String oldPassword, String newPassword) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("token", token);
        pairs.put("old_password", oldPassword);
        pairs.put("password", newPassword);
        String url = buildUrl("/user/password/modify");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Pages a node's delivery history with plain offset and limit.
     */
    @Override
    public JSONObject getDeliveryHistory(int neid, int offset, int limit) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("neid", neid);
        pairs.put("offset", offset);
        pairs.put("limit", limit);

        String url = buildUrl("/delivery/history");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Creates a link from LinkInfo. mirror_ver is inverted, so latestVersion true sends 0 and
     * false sends 1, while staffOnly true sends staff_only=1.
     */
    @Override
    public JSONObject createDeliveryEx(LinkInfo linkInfo) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("neid", linkInfo.neid);
        pairs.put("mode", linkInfo.mode);
        pairs.put("password", linkInfo.password);
        pairs.put("expiration", linkInfo.expiration);
        pairs.put("name", linkInfo.name);
        pairs.put("dl_limit", linkInfo.downloadLimit);
        pairs.put("mirror_ver", linkInfo.latestVersion ? 0 : 1);
        pairs.put("staff_only", linkInfo.staffOnly ? 1 : 0);
        pairs.put("security", linkInfo.security);
        pairs.put("security_setting", linkInfo.securitySetting);
        pairs.put("applicant_reas", linkInfo.applicantReason);
        pairs.put("request_approval", linkInfo.requestApproval);

        String url = buildUrl("/delivery/create_ex");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads the delivery state of one node.
     */
    @Override
    public JSONObject getDeliveryStatus(int neid) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("neid", neid);
        String url = buildUrl("/delivery/status");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads a delivery's security settings by its code.
     */
    @Override
    public JSONObject getDeliverySecurityInfo(String key) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("delivery_code", key);
        String url = buildUrl("/delivery/security_info");
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Uses the batch endpoint with a one-element "codes[]" array, the same shape
     * batchDeleteDeliveries sends.
     */
    @Override
    public JSONObject deleteDelivery(String code) {
        String[] codes = new String[1];
        codes[0] = code;
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("codes[]", codes);
        String url = buildUrl("/delivery/batch_delete");
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Sends the same fields as createDeliveryEx, with the same mirror_ver inversion, but names the
     * link by delivery_code instead of neid.
     */
    @Override
    public JSONObject updateDelivery(LinkInfo linkInfo) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("delivery_code", linkInfo.deliveryCode);
        pairs.put("mode", linkInfo.mode);
        pairs.put("password", linkInfo.password);
        pairs.put("expiration", linkInfo.expiration);
        pairs.put("name", linkInfo.name);
        pairs.put("dl_limit", linkInfo.downloadLimit);
        pairs.put("mirror_ver", linkInfo.latestVersion ? 0 : 1);
        pairs.put("staff_only", linkInfo.staffOnly ? 1 : 0);
        pairs.put("security", linkInfo.security);
        pairs.put("security_setting", linkInfo.securitySetting);
        pairs.put("applicant_reas", linkInfo.applicantReason);
        pairs.put("request_approval", linkInfo.requestApproval);

        String url = buildUrl("/delivery/update");
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Reads the current session with no parameters.
     */
    @Override
    public JSONObject getSession() {
        String url = buildUrl("/account/getsess");

        JSONObject json = null;

        try {
            json = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Pages the privilege list with plain limit and offset.
     */
    @Override
    public JSONObject getPrivilegeList(int offset, int limit) {
        String url = buildUrl(ApiEndpoint.GET_PRIVILEGE_LIST.getPath());
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("limit", limit);
        pairs.put("offset", offset);
        JSONObject json = null;
        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads the recent list with no parameters.
     */
    @Override
    public JSONObject getRecentList() {
        String url = buildUrl("/recent/list");
        JSONObject json = null;

        try {
            json = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Pages the entries of one recent item by its id.
     */
    @Override
    public JSONObject getRecentSubList(long id, int offset, int limit) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("id", id);
        pairs.put("offset", offset);
        pairs.put("limit", limit);
        String url = buildUrl("/recent/sub_list");
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Records a recent item. Each optional argument is left out of the map when null.
     */
    @Override
    public JSONObject createRecent(int fileType, long[] neids, String deliverUrl, String description) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("fileType", fileType);

        // neids are joined into one comma-separated string under "neids[]": {4, 9, 12} gives
        // "4,9,12", and an empty array gives "".
        if (neids != null) {
            StringBuilder strIds = new StringBuilder();
            for (int i = 0; i < neids.length; ++i) {
                strIds.append(neids[i]);

                if (i != neids.length - 1) {
                    strIds.append(",");
                }
            }

            pairs.put("neids[]", strIds.toString());
        }

        // deliverUrl goes under "deliveryUrl" and description under "deliverydescription".
        if (deliverUrl != null) {
            pairs.put("deliveryUrl", deliverUrl);
        }

        if (description != null) {
            pairs.put("deliverydescription", description);
        }

        String url = buildUrl("/recent/create");
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Joins the ids the same way as createRecent, so {1, 2} gives "1,2". ids must be non-null,
     * since its length is read directly.
     */
    @Override
    public JSONObject deleteRecent(long[] ids) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        StringBuilder strIds = new StringBuilder();
        for (int i = 0; i < ids.length; ++i) {
            strIds.append(ids[i]);

            if (i != ids.length - 1) {
                strIds.append(",");
            }
        }

        pairs.put("ids[]", strIds.toString());
        String url = buildUrl("/recent/delete");
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Creates a favorite group with the given name.
     */
    @Override
    public JSONObject createFavoriteGroup(String name) {
        String url = buildUrl(ApiEndpoint.FAVORITE_GROUP_CREATE.getPath());
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("name", name);
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Lists favorite groups with no parameters.
     */
    @Override
    public JSONObject getFavoriteGroups() {
        String url = buildUrl(ApiEndpoint.FAVORITE_GROUP_LIST.getPath());
        JSONObject json = null;

        try {
            json = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Adds node neid to the group favoriteId.
     */
    @Override
    public JSONObject addToFavoriteGroup(int neid, int favoriteId) {
        String url = buildUrl(ApiEndpoint.ADD_TO_FAVORITE_GROUP.getPath());
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", neid);
        pairs.put("favorite_id", favoriteId);
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Removes a node from favorites by neid alone.
     */
    @Override
    public JSONObject removeFromFavorites(int neid) {
        String url = buildUrl(ApiEndpoint.REMOVE_FROM_FAVORITES.getPath());
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", neid);
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Renames group favoriteId, which is sent under the key "id".
     */
    @Override
    public JSONObject updateFavoriteGroup(long favoriteId, String newName) {
        String url = buildUrl(ApiEndpoint.FAVORITE_GROUP_UPDATE.getPath());
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("id", favoriteId);
        pairs.put("name", newName);
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Deletes a favorite group by id.
     */
    @Override
    public JSONObject deleteFavoriteGroup(long id) {
        String url = buildUrl(ApiEndpoint.FAVORITE_GROUP_DELETE.getPath());
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("id", id);
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Lists data centers. The ids use the camel-case key accountId here, not account_id.
     */
    @Override
    public JSONObject getDcList() {
        String url = buildUrl("/dc/clouddc/getDcList");
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("accountId", AppContext.accountId);
        pairs.put("uid", AppContext.userId);
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Reads account info with the same camel-case accountId key.
     */
    @Override
    public JSONObject getAccountInfo() {
        String url = buildUrl("/account/info/get");
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("accountId", AppContext.accountId);
        pairs.put("uid", AppContext.userId);
        JSONObject json = null;

        try {
            json = RequestParser.request(url, pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Package preview: the preview router answers with meta_url, the first listing URL of the
     * package's contents.
     */
    public JSONObject getExtractMeta(FileEntity entity) {
        // Starts from the full node map, then adds type "extract", root "databox", path and rev
        // for the preview router.
        Map<String, Object> pairs = buildFileParams(entity);
        pairs.put("type", "extract");
        pairs.put("root", "databox");
        pairs.put("path", entity.path);
        pairs.put("rev", entity.rev);
        JSONObject json = null;
        try {
            json = RequestParser.request(buildUrl(ApiEndpoint.PREVIEW_ROUTER.getPath()), pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads a listing or progress URL that the server handed out; a negative offset adds none.
     */
    public JSONObject getExtractStatus(String url, int offset) {
        // Offset 0 is added; only a negative offset skips it. "h/list?x=1" with offset 50 gives
        // "h/list?x=1&offset=50", and "h/list" with 0 gives "h/list?offset=0".
        if (offset >= 0) {
            url = url + (url.contains("?") ? "&" : "?") + "offset=" + offset;
        }
        JSONObject json = null;
        try {
            json = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Extracts the chosen entries on the host that the package listing named (ExtractInfoStore),
     * into folder, or with toDownload for download (the answer then lists dlInfo).
     */
    public JSONObject createExtractTask(List<ExtractFile> files, FileEntity folder, boolean toDownload, String password) {
        // Host, package type and language are read from the shared ExtractInfoStore at call time,
        // so they must describe the package that the entries in files come from.
        ExtractInfoStore store = ExtractInfoStore.getInstance();
        Map<String, Object> pairs = new HashMap<String, Object>();
        String[] paths = new String[files.size()];
        // Entry paths keep the order of files.
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files.get(i).path;
        }
        pairs.put("files[]", paths);
        pairs.put("pkg_t", store.getPackageType());
        pairs.put("language", store.getLanguage());
        pairs.put("to_download", toDownload);
        pairs.put("password", password);
        if (folder != null) {
            pairs.put("path_type", folder.pathType);
            pairs.put("from", folder.from);
            pairs.put("neid", folder.neid);
            pairs.put("prefix_neid", folder.prefixNeid);
            pairs.put("to_path", folder.path);
        }
        JSONObject json = null;
        try {
            json = RequestParser.request(store.getHost() + "/task", pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Link rules for a file before a link is made, by node id or, when path is set, by path.
     * content.detail holds them as JSON text, "{}" when none apply.
     */
    public JSONObject getLinkPolicy(int linkType, int neid, String path) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("link_type", linkType);
        // A non-null path wins, and neid is then not sent at all.
        if (path != null) {
            pairs.put("path", path);
        } else {
            pairs.put("neid", neid);
        }
        JSONObject json = null;
        try {
            json = RequestParser.request(buildUrl("/delivery/policy"), pairs, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Creates a link from the share menu's draft; the answer describes the new link.
     */
    public JSONObject createShareLink(ShareLinkInfo info) {
        // Sends the draft's fields one to one under the server's key names, to the same
        // /delivery/create_ex endpoint that createDeliveryEx uses.
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("neid", info.fileId);
        pairs.put("mode", info.privilege);
        pairs.put("link_mode", info.linkMode);
        pairs.put("name", info.name);
        pairs.put("password", info.password);
        pairs.put("auto_password", info.autoPassword);
        pairs.put("password_mode", info.passwordMode);
        pairs.put("expiration", info.expiration);
        pairs.put("dl_limit", info.downloadLimit);
        pairs.put("login_required", info.loginRequired);
        pairs.put("description", info.description);
        pairs.put("remind", info.remindEnabled);
        pairs.put("control_info", info.controlInfo);
        pairs.put("receiver_setting", info.receiverSetting);
        JSONObject json = null;
        try {
            json = RequestParser.request(buildUrl("/delivery/create_ex"), pairs, 2);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return json;
    }
}
