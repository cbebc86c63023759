/*
 * Gathers the app's fixed strings: backend endpoint addresses, the game identity sent to them,
 * keys for stored data and the field names expected in Firebase Cloud Messaging payloads. Nothing
 * here is computed, and other classes read these values by name.
 */
package com.talsanor.naga303.utils;

public class Constant {
    //URL HOST
    public static final String URL_HOST = "api.backend.example";
    //URL _InitLogin API
    public static final String URL_LOGIN = "https://api.backend.example/external/mime-logintoto.php";
    //URL External Domain
    public static final String URL_EXT_DOM = "http://ext.partner.example/apk_poker.php";
    //URL Get Domain
    public static final String URL_DOMAIN = "https://api.backend.example/auth/getalldomain.php?id=12";
    //URL Login Check
    public static final String URL_LOGIN_CONF = "https://api.backend.example/auth/login_conf.php?id=12";
    //URL Get APK Location
    public static final String URL_INDEX = "https://api.backend.example/indexv2.php?id=12";
    //URL Permission
    public static final String URL_PERMISSION = "https://api.backend.example/auth/ask_permission.php?id=12";
    //URL get EndPoint
    public static final String URL_END_POINT = "https://api.backend.example/auth/endpoint_url.php?id=12";
    //URL Register Token
    public static final String URL_REG_TOKEN = "https://api.backend.example/external/mime_device.php";
    //URL IP
    public static final String URL_IP = "https://api.backend.example/auth/ipos_lnk.php";
    //URL report
    public static final String URL_REPORT = "https://api.backend.example/report_web.php";
    //URL Direct DownloadURL
    public static final String DIRECT_DL_URL = "https://api.backend.example/auth/geturldownload.php?gamename=naga303";

    //Key API
    public static final String IV = "iv";
    /**
     * These hold the same text as the literal "salt" and "iv" map keys that SecureHelper writes,
     * though that class uses its own literals rather than these constants.
     */
    public static final String SALT = "salt";
    /**
     * Matches the id query parameter carried by most of the endpoint addresses above, so changing
     * one without the others splits them.
     */
    public static final String GAME_ID = "12";
    public static final String GAME_NAME = "naga303";
    public static final String GAME_CODE = "n303";
    //Key Data
    public static final String KEY_POOLS = "pools";
    public static final String KEY_PAGES = "pages";
    public static final String KEY_INIT = "init";
    public static final String KEY_REGISTER_URI = "register_uri";

    /**
     * Name of the serialized map of encrypted credentials that SecureHelper writes, reads and
     * deletes in the app's private files directory.
     */
    public static final String CREDIT_DATA = "credit.dt";
    //Key Firebase
    /** FCM Payloads **/
    public static final String FCM_IS_LINK = "isLink";
    /**
     * These are field names read from incoming message data. They are case sensitive and must
     * match the sender's keys exactly, as in isLink against LinkUri.
     */
    public static final String FCM_LINK_URI = "LinkUri";
    public static final String FCM_TITLE = "title";
    public static final String FCM_BODY = "body";
    public static final String FCM_WEB_BODY = "webbody";
    public static final String FCM_NOTIF_IMG = "imgntf";
    public static final String FCM_NOTIF_MSG = "NotifMessage";
    public static final String FCM_TARGET = "target";
    public static final String FCM_MESSAGE_ID = "messageID";
    public static final String FCM_NOTIF_TYPE = "type";
}
