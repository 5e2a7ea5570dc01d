/*
 * Holds shared string and integer constants: app directory and guest-email settings, share modes,
 * event codes, content type and orientation names, result codes and screen identifiers. Every
 * member is static, so callers read them through the class without an instance.
 */
package com.valrelia.community;

public class CONSTANTS {
    /**
     * Unlike the constants below, these two fields are not final, so any code can reassign them at
     * runtime and every later reader sees the new value.
     */
    public static String APP_ROOT_DIRECTORY="com.valrelia.community";
    public static String GUEST_EMAIL="@guest-user.example";

    public final static String SHARE_AUTHORIZE_USER = "SHARE_AUTHORIZE_USER";
    public final static String SHARE_EMAIL_USER = "SHARE_EMAIL_USER";

    public final static String EVENT_DOCUMENT_READ = "1";
    public final static String EVENT_FORWARD_DOCUMENT = "6";
    public final static String EVENT_PAGE_READ = "3";
    public final static String EVENT_FAVOURITE_ADD = "7";
    public final static String EVENT_FAVOURITE_REMOVE = "8";
    public final static String EVENT_SEARCH = "9";
    public final static String EVENT_DELETE_DOCUMENT = "11";
    public final static String EVENT_SIGN_UP="12";
    public static final String EVENT_INSTALL = "17";

    /**
     * These five codes all equal "1", the same value as EVENT_DOCUMENT_READ, so a comparison on
     * the value alone matches each of them.
     */
    public final static String EVENT_PHOTO_VIEWED = "1";
    public final static String EVENT_HTML5_VIEWED = "1";
    public final static String EVENT_EPUB_VIEWED = "1";
    public final static String EVENT_VIDEO_VIEWED = "1";
    public final static String EVENT_WEBPAGE_VIEWED = "1";

    public final static String CONTENT_PHOTO = "PHOTO";
    public final static String CONTENT_HTML5 = "HTML5";
    public final static String CONTENT_EPUB = "EPUB";
    public final static String CONTENT_VIDEO = "VIDEO";
    public final static String CONTENT_WEBPAGE = "WEBPAGE";

    public static final String CONTENT_DOCUMENT = "DOCUMENT";
    public static final String LANDSCAPE = "LANDSCAPE";
    public static final String PORTRAIT = "PORTRAIT";

    public static final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

    /**
     * Result codes 1 to 6 overlap the screen identifiers 1 to 8 below, so an int alone cannot tell
     * which set it came from.
     */
    public static final int RESCODE_BTN_SCAN = 1;
    public static final int RESCODE_BTN_LIBRARY = 2;
    public static final int RESCODE_QRCODE = 3;
    public static final int RESCODE_BARCODE = 4;
    public static final int RESCODE_LOGOUT = 5;
    public static final int RESCODE_SPLASH_CLICK = 6;


    public static final int SCREEN_SPLASH = 1;
    public static final int SCREEN_WELCOME = 2;
    public static final int SCREEN_LOGIN = 3;
    public static final int SCREEN_SCANNER = 4;
    public static final int SCREEN_REGISTER = 5;
    public static final int SCREEN_HOME = 6;
    public static final int SCREEN_DOCUMENTGRID = 7;
    public static final int SCREEN_CONTENT = 8;
}
