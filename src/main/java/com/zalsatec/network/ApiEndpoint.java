/*
 * Maps each server call to the relative URL path it is sent to, one enum constant per endpoint,
 * read back through getPath. The paths start with a slash and carry no host, so a caller must join
 * them to a base address; the constructor stores each string as given.
 */
package com.zalsatec.network;

public enum ApiEndpoint {
    BOXAUTH("/user/login"),
    ENTAUTH("/oauth/callback"),
    RETRIEVE_METADATA("/metadata/databox"),
    GET_EXTRA_METADATA("/extra_meta"),
    SYNC_DELTA("/delta/databox"),
    CREAT_DIR("/fileops/create_folder/databox"),
    MOVE_FILES("/fileops/batch_move"),
    PREVIEW_ROUTER("/preview_router"),
    CREATE_COMMENT("/comment/create"),
    DELETE_COMMENT("/comment/delete"),
    GET_FILE_COMMENTS("/comment/get"),
    CHECK_USER_AUTH("/comment/check_whether_auth"),
    LIST_USERS("/comment/get_auth_list"),
    SEARCH_CONTACTS("/user_team/search"),
    GET_REPLY_COMMENT("/comment/getReply"),
    /**
     * These two paths, unlike the rest, end with a slash, and getPath returns them with it.
     */
    AUTH_LIST_BY_RESOURCE("/auth/list_by_resource/"),
    AUTH_BATCH_CREATE_DATABOX("/auth/batch_create/databox/"),
    /**
     * USER_TEAM_SEARCH and SEARCH_CONTACTS hold the same path, so both reach one endpoint and a
     * change to that path must be made in both.
     */
    USER_TEAM_SEARCH("/user_team/search"),
    MSG_LIST("/msg/list"),
    MSG_UNREAD("/msg/unread"),
    TFA_REGISTER("/tfa/register"),
    TFA_UNREGISTER("/tfa/unregister"),
    TFA_REGISTERED("/tfa/registered"),
    QRCODE_CONFIRM("/tfa/qrcode/login"),
    QRCODE_SCAN_NOTIFY("/tfa/qrcode/scan_notify"),
    LOGIN_CONFIRM("/tfa/login/confirm"),
    NEWBOXAUTH("/user/login_new"),
    SENDEMAIL("/captcha/sendemail"),
    CHECKCAPTCHA("/captcha/check"),
    SENDSMS("/captcha/sendsms"),
    TFASMS("/tfa/sms"),
    FTSSEARCH("/fts_search"),
    UPDATE_REV_MILESTONE("/revisions/update"),
    GET_PRIVILEGE_LIST("/auth/privilege/list"),
    FAVORITE_GROUP_CREATE("/favorite/create"),
    FAVORITE_GROUP_UPDATE("/favorite/update"),
    FAVORITE_GROUP_DELETE("/favorite/delete"),
    FAVORITE_GROUP_LIST("/favorite/list"),
    ADD_TO_FAVORITE_GROUP("/bookmark/create"),
    REMOVE_FROM_FAVORITES("/bookmark/delete_by_neid"),
    LINK_FOLDER_META("/delivery/metadata"),
    ACCOUNt_FUNS_GET("/account/funs/get"),
    ;

    private String path;

    ApiEndpoint(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
