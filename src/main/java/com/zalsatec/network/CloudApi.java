/*
 * Declares the client-side calls to the cloud service: file listing and metadata, folders,
 * deliveries, bookmarks and favorite groups, comments, permissions, messages, two-factor login and
 * captchas, revisions, recent items and account data. Every method but two returns a JSONObject
 * and declares no checked exception; openDownload and openDownloadRange return an HttpResponse2
 * and declare IOException, KeyManagementException, NoSuchAlgorithmException and TransferException.
 * The interface holds no state and fixes no call order, leaving each implementation to decide how
 * a call maps to an endpoint.
 */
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

public interface CloudApi {

    public JSONObject listFiles(FileEntity entity, int offset, int limit, String orderType, String sort, boolean onlyDir);

    /**
     * listFiles and listFilesByPath share offset, limit, orderType, sort and onlyDir; they differ
     * in naming the folder by a FileEntity or by a path string with pathType.
     */
    public JSONObject listFilesByPath(String path, String pathType, int offset, int limit, String orderType, String sort, boolean onlyDir);

    public JSONObject getMetadata(FavoriteFile file);

    public JSONObject getSyncDelta(FileEntity entity);

    public JSONObject rename(boolean isIgnored, String retName, FileEntity sourceFile);

    public JSONObject createDir(FileEntity entity, String dirName, int region);

    public JSONObject getDataboxInfo(FileEntity entity);

    public JSONObject getDeliveryInfo(String deliverCode);

    public JSONObject createDelivery(String mode, String password, String expiration, FileEntity fileEntity);

    public JSONObject enterpriseAuth(String username, String password);

    public JSONObject getUserInfo();

    public JSONObject getRevisions(FileEntity entity);

    public JSONObject getRegion();

    public JSONObject searchFiles(FileEntity entity, String query, int offset, int limit);

    public JSONObject reportResolution(String ca, String ac, String co, String resolution);

    public JSONObject reportTransferStat(String state, String path, String size, String speed, String erState, String erCode);

    public JSONObject getConfig(String type, String id, String name);

    public JSONObject addBookmark(FileEntity fileEntity, int fromId);

    public JSONObject listBookmarks(int offset, int limit, int lastFavoriteId);

    /**
     * ids arrives as one String, unlike deleteRecent, which takes a long array.
     */
    public JSONObject deleteBookmarks(String ids);

    public JSONObject pullNotices(int limit, int offset, String filterStatus);

    public JSONObject markNoticeViewed(int noticeId);

    /**
     * neId here and neid elsewhere are ints, while createRecent and deleteRecent take long arrays
     * and getRecentSubList a long id.
     */
    public JSONObject getRevision(String path, int neId);

    public JSONObject updateMilestone(int neid, String rev, String desc);

    public JSONObject restoreRevision(String path, int neId, String rev);

    /**
     * The returned HttpResponse2 reports a content length of -1 unless the code that builds it
     * calls setContentLength.
     */
    public HttpResponse2 openDownload(String path) throws IOException, KeyManagementException, NoSuchAlgorithmException, TransferException;

    /**
     * offset and end are longs, so ranges past the int limit of about 2 GB can be passed.
     */
    public HttpResponse2 openDownloadRange(String path, long offset, long end) throws IOException, KeyManagementException, NoSuchAlgorithmException, TransferException;

    public JSONObject getVideoStat(FileEntity fileEntity);

    public JSONObject fetchUrl(String url);

    public JSONObject validateMobile(String email, String mobile, String captcha);

    public JSONObject regInit();

    public JSONObject sendCaptchaSms(String mobile, String smsToken, String captcha);

    public JSONObject registerAccount(String email, String mobile, String captcha, String password, String userName, String enterprise);

    /**
     * Takes a List of FileEntity, where deleteDelivery takes a single String code.
     */
    public JSONObject batchDeleteDeliveries(List<FileEntity> sourceFiles);

    public JSONObject registerTfa(String strPid, String uid, String strAid);

    public JSONObject unregisterTfa(String strPid, String uid);

    public JSONObject confirmQrcodeLogin(String nSid, String challenge, String option);

    public JSONObject confirmLogin(String sid, String challenge, String option);

    /**
     * commentId is a long while neid is an int; deleteComment and getReplyComments keep the same
     * split.
     */
    public JSONObject createComment(int neid, String content, String aList, long commentId, String userName);

    public JSONObject deleteComment(int neid, long commentId);

    public JSONObject getFileComments(int neid, int pageSize, int offset);

    public JSONObject getReplyComments(int neid, int pageSize, int offset, long commentId);

    public JSONObject listUsers(int neid, int offset, String keyword, int pageSize, int offsetSize);

    public JSONObject getExtraMetadata(String neidStr);

    public JSONObject notifyQrcodeScan(String nSid, String challenge);

    public JSONObject listAuthByResource(String path, int neid);

    /**
     * Takes its entries as a List of ImPowerInfo, where batchDeleteAuth takes only an int neid.
     */
    public JSONObject batchCreateAuth(String path, int neid, List<ImPowerInfo> resourceInfoList);

    public JSONObject searchUserTeam(String queryParams, String type);

    public JSONObject getMsgList(int pageSize, int offsetSize);

    public JSONObject getPlainUrl(String nextPage);

    public JSONObject getUnreadMsgs();

    public JSONObject getAccountFuns();

    /**
     * loginType here and opType in sendEmail, checkCaptcha and sendSms are plain ints whose
     * accepted values this interface does not fix.
     */
    public JSONObject newboxAuth(int loginType, String username, String password, String captcha, String strAid, boolean rememberPassword);

    public JSONObject sendEmail(String tfaEmail, int opType);

    public JSONObject checkCaptcha(String check_key, String verify_code, int optype);

    public JSONObject sendSms(String mobile, int opType);

    public JSONObject verifyTfaSms(String code);

    public JSONObject ftsSearch(FileEntity entity, String keyword, int offset, boolean searchRecursively);

    public JSONObject fetchWithTimeoutFallback(String url);

    public JSONObject getEntLoginAddr(String code);

    public JSONObject reportDataStat(String data);

    public JSONObject batchDeleteAuth(int neid);

    public JSONObject modifyPassword(String token, String oldPassword, String newPassword);

    public JSONObject getDeliveryHistory(int neid, int offset, int limit);

    public JSONObject createDeliveryEx(LinkInfo linkInfo);

    public JSONObject getDeliveryStatus(int neid);

    public JSONObject getDeliverySecurityInfo(String key);

    public JSONObject deleteDelivery(String code);

    public JSONObject updateDelivery(LinkInfo linkInfo);

    public JSONObject getSession();

    public JSONObject getPrivilegeList(int offset, int limit);

    public JSONObject getRecentList();

    public JSONObject getRecentSubList(long id, int offset, int limit);

    public JSONObject createRecent(int fileType, long[] neids, String deliverUrl, String description);

    public JSONObject deleteRecent(long[] ids);

    public JSONObject createFavoriteGroup(String name);

    public JSONObject getFavoriteGroups();

    /**
     * favoriteId is an int here, but updateFavoriteGroup and deleteFavoriteGroup take a long id,
     * so a value passed between them narrows to int.
     */
    public JSONObject addToFavoriteGroup(int neid, int favoriteId);

    public JSONObject removeFromFavorites(int neid);

    public JSONObject updateFavoriteGroup(long favoriteId, String newName);

    public JSONObject deleteFavoriteGroup(long id);

    public JSONObject getDcList();

    public JSONObject getAccountInfo();
}
