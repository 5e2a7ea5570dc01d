/*
 * Runs the launch screen: it sets up the shared Model, records portrait screen size, and starts an
 * asynchronous config load, then decides whether the reader is signed in before opening HomeScreen
 * or WelcomeScreen. Each web call follows the same pattern: a handler is subscribed to an event
 * name on the Model, the task is executed, and the handler unsubscribes itself when its event
 * arrives. Deep-link, notification and logout extras go through externalURLHandler, which may
 * chain a reader-exists check into either authentication or sign-up. State is shared through Model
 * fields (bSignedIn, readerEnt, lastValreliaURL, lastRecipientEmail) and through this activity's
 * parsed fields, mainly password and responseResult. Child screens are started for result, and
 * onActivityResult sends their outcome back into launchHomescreen, the scanner or displayMessage.
 */
package com.valrelia.community.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.facebook.FacebookSdk;
import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.database.entity.ReaderEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ConfigParser;
import com.valrelia.community.foundation.network.DocumentsWS;
import com.valrelia.community.foundation.network.ValreliaWS;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Stage extends BaseActivity {
    /**
     * The process-wide Model singleton, assigned in onCreate and again in onNewIntent; every
     * handler below reads and writes sign-in state through it.
     */
    Model model;

    Button btnScan, btnLibrary;
    TextView lblVersion, lblWelcomeMsg;
    /**
     * The XML handlers fill these fields from each response. The ReaderEntity that gets saved is
     * built from them together with password, which the caller sets before sending its request.
     * responseResult also holds a notification's cid until getContentsHandler reads it.
     */
    String responseResult = "", readerid, firstname, lastname, phoneno, email, password;
    String test = "testing purpose";
    /**
     * Records which splash control the user pressed. 0 means none has been pressed yet, and
     * displayMessage only fills the labels and attaches listeners in that case. The value survives
     * recreation through the "ButtonConstant" saved-state key.
     */
    int splashScreenButton = 0;
    private static final String TAG = "Stage";
    /**
     * Set to true in onCreate; public and static, so other classes can read it without a Stage
     * instance.
     */
    public static boolean active = false;
    /**
     * Shown while a stored reader re-authenticates on a launch that carried extras, and dismissed
     * in onSignInHandler.
     */
    ProgressDialog dialogStagestart;
    /**
     * dialogURLLaunch blocks input while a deep link's recipient is looked up, and
     * onReaderExistsHandler dismisses it.
     */
    ProgressDialog dialogConfiguring, dialogURLLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Inflate Stage layout
        setContentView(R.layout.act_stage);
        System.out.println(System.nanoTime());
        // Model.initialize must run before the brandedClientId and readerEnt checks below, because
        // they read values held by the model.
        model = Model.getInstance();
        model.initialize(getApplicationContext());
        active = true;
        System.err.println(model.isPublisherApp + " -- " + model.isCatalogApp + " -- " + model.brandedClientId);
        // For brandedClientId "223" with no stored reader, a fixed guest ReaderEntity is saved and
        // set. The sign-in logic after configuration then sees a non-null readerEnt and
        // authenticates with it.
        if (model.brandedClientId.equals("223") && model.readerEnt == null) {
            ReaderEntity re = new ReaderEntity("guest@reader.example", "", "", "", "", "4445", 1, 1);
            model.facade.saveReader(re);
            model.setReader(re);
        }
        btnScan = (Button) findViewById(R.id.btnScanSplash);
        btnLibrary = (Button) findViewById(R.id.btnLibrarySplash);
        lblVersion = (TextView) findViewById(R.id.lblVersion);
        lblWelcomeMsg = (TextView) findViewById(R.id.lblWelcomeMsg);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Device size is stored in portrait terms, with the shorter side as width. For example, a
        // 1920x1080 landscape reading gives deviceWidth 1080 and deviceHeight 1920.
        if (outMetrics.widthPixels > outMetrics.heightPixels) {
            model.deviceWidth = outMetrics.heightPixels;
            model.deviceHeight = outMetrics.widthPixels;
        } else {
            model.deviceWidth = outMetrics.widthPixels;
            model.deviceHeight = outMetrics.heightPixels;
        }

        model.deviceDensity = outMetrics.density;

        Log.e("stage-onCreate", "entered");
        // Only a fresh creation loads configuration. The handler is subscribed before the task
        // starts, so its SYSTEM_CONFIGURED event cannot arrive unheard. On recreation the saved
        // flags are restored instead and no network call is made.
        if (savedInstanceState == null) {
            Model.getInstance().subscribe("SYSTEM_CONFIGURED", onSystemConfiguredHandler);
            ConfigParser config = new ConfigParser("SYSTEM_CONFIGURED");
            // THREAD_POOL_EXECUTOR lets the config task run alongside other AsyncTasks instead of
            // queuing on the default serial executor.
            config.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            Log.d(TAG, "savedInstanceState");

        } else {
            Log.d(TAG, "savedInstanceState not null");
            model.bSignedIn = savedInstanceState.getBoolean("isSignedin", false);
            splashScreenButton = savedInstanceState.getInt("ButtonConstant", 0);
            // A stored reader marks the session signed in even if the saved flag was false, and
            // the model's id and email are refilled from it.
            if (model.readerEnt != null) {
                model.bSignedIn = true;
                model.readerId = model.readerEnt.readerid;
                model.readerEmail = model.readerEnt.email;
            }
            displayMessage();
        }
        // The download manager is started on both the fresh and the restored path.
        model.downloadMgr.start();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Extras go to the same router the configured-start path uses; an intent without extras
        // simply reopens the home or welcome flow with no link.
        Bundle extras = intent.getExtras();
        Log.e("stage-onNewIntent", "entered");
        model = Model.getInstance();

        if (extras != null) {
            externalURLHandler(extras);
        } else
            launchHomescreen(false, "");
    }

    private void externalURLHandler(Bundle extras) {
        if (extras != null) {
            String fromURLHandler = (String) extras.get("FromURLHanlder");
            // The key name and the "YES" value must match what the sender puts in the intent;
            // otherwise the cid and Logout checks are tried next.
            if (fromURLHandler != null && fromURLHandler.compareTo("YES") == 0) {
                String docURL = (String) extras.get("url");
                Log.e("stage-externalurl", docURL);
                // The link is kept in the model so that the authentication and sign-up handlers
                // can pass model.lastValreliaURL to launchHomescreen after the server replies.
                model.bLaunchedFromURL = true;
                model.lastValreliaURL = docURL;//save the valrelia url whether user has signed in or not
                if (model.bSignedIn) {
                    Log.e("stage-externalurl", "bSignIn:true -- parseQRCode");
                    launchHomescreen(false, docURL);
                } else {

                    // Not cancelable, so the user cannot act on the splash while the reader lookup
                    // is pending; onReaderExistsHandler dismisses it on both success and parse
                    // failure.
                    dialogURLLaunch = new ProgressDialog(this);
                    dialogURLLaunch.setMessage("Retrieving Content...");
                    dialogURLLaunch.setIndeterminate(true);
                    dialogURLLaunch.setCancelable(false);
                    dialogURLLaunch.show();
                    //user should only be made a guest user if user does not exist in our system
                    Log.e("stage", "user not signed, checking if user in url exists");
                    // The recipient comes from the link's email query parameter. A link without
                    // one gives null, which takes the else branch below.
                    final HashMap<String, String> queryMap = Helper.parseQRcode(docURL);
                    model.lastRecipientEmail = queryMap.get("email");
                    // With a recipient email, the server is asked whether that reader exists, and
                    // onReaderExistsHandler then chooses authentication or sign-up. Without one,
                    // launchHomescreen opens WelcomeScreen because bSignedIn is false.
                    if (model.lastRecipientEmail != null && !model.lastRecipientEmail.isEmpty()) {
                        Model.getInstance().subscribe("READEREXISTS", onReaderExistsHandler);

                        ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "READEREXISTS");
                        String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><operation opcode=\"READER_EXISTS\"><params "
                                + "email=\"" + xmlAttr(model.lastRecipientEmail) + "\" /></operation></request>";
                        // This uses execute, so the task runs on AsyncTask's serial default
                        // executor, unlike the pooled calls elsewhere in the class.
                        zws.execute(reqXml);
                    } else {
                        model.lastValreliaURL = docURL;
                        Log.e("stage", "user has pasword, presenting sign in box");
                        model.bSignedIn = false;
                        launchHomescreen(false, docURL);
                    }
                }
            } else if (null != extras.getString("cid")) {
                if (model.bSignedIn) {
                    String cid = extras.getString("cid");
                    DocumentEntity de = Model.getInstance().facade.getDocument(cid);
                    if (de != null) {
                        Rect rectgle = new Rect();
                        Window window = getWindow();
                        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                        // The status bar height is the top of the visible window frame, refreshed
                        // in the model before any content is launched.
                        model.statusBarHeight = rectgle.top;
                        Helper.launchContentFromNotification(Stage.this, de);
                    } else {
                        // The id is parked in responseResult because getContentsHandler has no
                        // other way to receive it.
                        responseResult = cid;
                        Model.getInstance().subscribe("GETCONTENTS", getContentsHandler);

                        DocumentsWS dws = new DocumentsWS(Model.getInstance().ZOOMIFIERWS, "GETCONTENTS");
                        String reqXml = Helper.getRequestForAllDocuments();
                        dws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);
                    }
                } else {
                    launchHomescreen(false, "");
                }

            } else if (null != extras.getString("Logout")) {
                // A logout intent goes through launchHomescreen, which picks WelcomeScreen or
                // HomeScreen from the current bSignedIn.
                launchHomescreen(false, "");
            }
            // Runs after every branch, so the splash labels and tap listeners are set up when
            // control returns to Stage.
            displayMessage();
        }
    }

    // Escapes a value for use inside a double-quoted XML attribute
    private static String xmlAttr(String value) {
        // String.valueOf turns a null into the text "null" instead of throwing, and htmlEncode
        // escapes <, >, &, quotes and apostrophes. For example, a"b&c becomes a&quot;b&amp;c, so
        // the value cannot end the attribute early.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    private IEventListener onSystemConfiguredHandler = new IEventListener() {

        @Override
        public void onEventHandler(Object sender, EventData obj) {
        }

        @Override
        public void onEventHandler(EventData obj) {
            // Unsubscribes first so that a later SYSTEM_CONFIGURED event cannot run this start-up
            // logic twice.
            Model.getInstance().unsubscribe("SYSTEM_CONFIGURED", onSystemConfiguredHandler);
            Log.d(TAG, "!Helper.isAppInstallationRegistered():" + Helper.isAppInstallationRegistered());
            // The installation is registered once; later launches see isAppInstallationRegistered
            // return true and skip this step.
            if (!Helper.isAppInstallationRegistered()) {
                Helper.registerAppInstallation();
            }

            Bundle extras = getIntent().getExtras();
            Log.d(TAG, "extras:" + extras);
            // Launch extras with no "profile" key: if a stored reader is not yet signed in, they
            // re-authenticate first and onSignInHandler handles the extras afterwards. Otherwise
            // the extras are handled right away.
            if (extras != null && extras.get("profile") == null) {
                if (!model.bSignedIn && model.readerEnt != null) {
                    // The stored password is kept here so onSignInHandler can write it back into
                    // the refreshed ReaderEntity.
                    password = model.readerEnt.password;
                    Model.getInstance().subscribe("AUTHENTICATE", onSignInHandler);

                    ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "AUTHENTICATE");
                    String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><operation opcode=\"AUTHENTICATE_READER\"><params "
                            + "email=\"" + xmlAttr(model.readerEnt.email) + "\" "
                            + "password=\"" + xmlAttr(model.readerEnt.password) + "\" "
                            + "appkey=\"" + Helper.getAppKey() + "\" "
                            + "apptype=\"" + Helper.getAppType() + "\" "
                            + "deviceuid=\"" + Helper.getDeviceID() + "\" "
                            + "devicetype=\"" + Helper.getDeviceType() + "\"" + "/></operation></request>";
                    System.out.println("============================already logged in");
                    zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);
                    if (extras.get("profile") == null) {

                        dialogStagestart = new ProgressDialog(Stage.this);
                        dialogStagestart.setMessage("Initializing...");
                        dialogStagestart.setIndeterminate(true);
                        dialogStagestart.setCancelable(false);
                        dialogStagestart.show();
                    }
                    Log.e("stage-onCreate", "over");
                } else {
                    externalURLHandler(extras);
                }
            } else {
                // No extras, or a "profile" extra: a stored reader is re-authenticated when
                // online, and the extras are not routed.
                Log.d(TAG, "model.bSignedIn:" + model.bSignedIn + "model.readerEnt:" + model.readerEnt);
                if (!model.bSignedIn && model.readerEnt != null) {
                    model.readerId = model.readerEnt.readerid;
                    password = model.readerEnt.password;
                    if (Helper.isNetworkAvailable()) {
                        Model.getInstance().subscribe("AUTHENTICATE", onSignInHandler);

                        ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "AUTHENTICATE");
                        String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><operation opcode=\"AUTHENTICATE_READER\"><params "
                                + "email=\"" + xmlAttr(model.readerEnt.email) + "\" "
                                + "password=\"" + xmlAttr(model.readerEnt.password) + "\" "
                                + "appkey=\"" + Helper.getAppKey() + "\" "
                                + "apptype=\"" + Helper.getAppType() + "\" "
                                + "deviceuid=\"" + Helper.getDeviceID() + "\" "
                                + "devicetype=\"" + Helper.getDeviceType() + "\"" + "/></operation></request>";
                        System.out.println("============================already logged in");
                        zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);
                    } else {
                        // Offline, the stored reader counts as signed in without a server check,
                        // so the splash greets them by name.
                        model.bSignedIn = true;
                        displayMessage();
                    }
                } else {
                    displayMessage();
                }
            }


        }

    };
    private IEventListener onReaderExistsHandler = new IEventListener() {
        @Override
        public void onEventHandler(Object sender, EventData obj) {

        }

        @Override
        public void onEventHandler(EventData obj) {
            WSData data = (WSData) obj;
            // Unsubscribes before parsing, so a parse failure still leaves no stale listener for
            // the next READEREXISTS event.
            Model.getInstance().unsubscribe("READEREXISTS", onReaderExistsHandler);
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(data.responseXml));
                Log.e("stage-readerexist", data.responseXml);
                int eventType = xpp.getEventType();
                String result = "";
                // Only the result attribute of <response> matters. If no such element appears,
                // result stays "" and the sign-up branch is taken. For example, result="success"
                // leads to authentication and result="failure" leads to sign-up.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            if (xpp.getName().equals("response")) {
                                result = xpp.getAttributeValue(null, "result");
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    eventType = xpp.next();
                }
                if (result.compareToIgnoreCase("success") == 0) {
                    //if the user exists, sign in with an empty password
                    Log.e("stage", "user found, trying to authenticate");
                    // An existing reader is authenticated with an empty password unless the stored
                    // reader has the same email, compared without regard to case. In that case the
                    // stored password is reused.
                    password = "";

                    if (model.readerEnt != null && model.lastRecipientEmail.compareToIgnoreCase(model.readerEnt.email) == 0) {
                        //if user previously has logged in then use same password to sign in.
                        password = model.readerEnt.password;

                    }
                    Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The reply goes to onReaderAuthenticationHandler, which always ends in
                    // launchHomescreen with the saved link.
                    Model.getInstance().subscribe("AUTHENTICATE", onReaderAuthenticationHandler);

                    ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "AUTHENTICATE");
                    String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><operation opcode=\"AUTHENTICATE_READER\"><params "
                            + "email=\"" + xmlAttr(model.lastRecipientEmail) + "\" "
                            + "password=\"" + xmlAttr(password) + "\" "
                            + "appkey=\"" + Helper.getAppKey() + "\" "
                            + "deviceuid=\"" + Helper.getDeviceID() + "\" "
                            + "devicetype=\"" + Helper.getDeviceType() + "\"" + "/></operation></request>";
                    zws.execute(reqXml);
                } else {
                    Log.e("stage", "user not found, signing up user");
                    Log.e("stage-signup", "trying to signup");
                    // Resetting password to empty makes the ReaderEntity built in
                    // onRegisterHandler store the same empty password that the sign-up request
                    // sends.
                    password = "";
                    Model.getInstance().subscribe("SIGNUP", onRegisterHandler);
                    // Sign-up goes to the PUBLISHINGWS endpoint, while the existence check and
                    // authentication use ZOOMIFIERWS.
                    ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS, "SIGNUP");
                    String reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><operation opcode=\"SIGN_UP\"><params "
                            + "firstname=\"\" "
                            + "lastname=\"\" "
                            + "companyname=\"\" "
                            + "email=\"" + xmlAttr(model.lastRecipientEmail) + "\" "
                            + "password=\"\" "
                            + "appkey=\"" + Helper.getAppKey() + "\" " + "apptype=\"" + Helper.getAppType() + "\" "
                            + "clientid=\"" + Model.getInstance().brandedClientId + "\" "
                            + "deviceuid=\"" + Helper.getDeviceID() + "\" " + "devicetype=\"" + Helper.getDeviceType() + "\""
                            + "/></operation></request>";
                    zws.execute(reqXml);
                }
                dialogURLLaunch.dismiss();

            } catch (Exception ex) {
                // On a parse error no follow-up request is sent, so this flow ends with only the
                // dialog dismissed.
                ex.printStackTrace();
                if (dialogURLLaunch != null)
                    dialogURLLaunch.dismiss();
            }

        }

    };

    /*This method checks for Sign in*/
    private IEventListener onReaderAuthenticationHandler = new IEventListener() {
        @Override
        public void onEventHandler(Object sender, EventData obj) {
        }

        @Override
        public void onEventHandler(EventData obj) {
            WSData data = (WSData) obj;
            Model.getInstance().unsubscribe("AUTHENTICATE", onReaderAuthenticationHandler);
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(data.responseXml));
                Log.e("stage-onReaderAuthenticationHandler", data.responseXml);
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            Log.i("Start tag ", xpp.getName());
                            if (xpp.getName().equals("response")) {
                                // getAttributeValue(0) takes the first attribute of <response>,
                                // whatever its name, rather than looking it up by the name
                                // "result".
                                responseResult = xpp.getAttributeValue(0);
                            } else if (xpp.getName().equals("reader")) {
                                // Attributes missing from <reader> come back as null from
                                // getAttributeValue and are stored that way.
                                readerid = xpp.getAttributeValue(null, "readerid");
                                firstname = xpp.getAttributeValue(null, "firstname");
                                lastname = xpp.getAttributeValue(null, "lastname");
                                phoneno = xpp.getAttributeValue(null, "phoneno");
                                email = xpp.getAttributeValue(null, "email");
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    eventType = xpp.next();
                }
                System.out.println("End document");


                // Success needs both result "success" and a non-empty readerid. For example, a
                // success reply with readerid="" falls into the else branch.
                if (responseResult.equals("success") && readerid != null && !readerid.equals("")) {
                    // password is the value onReaderExistsHandler chose before sending the
                    // request, either empty or the stored reader's.
                    ReaderEntity re = new ReaderEntity(email, firstname, lastname, password, phoneno, readerid, 1, 1);
                    model.facade.saveReader(re);
                    model.bSignedIn = true;
                    model.setReader(re);
                    if (!model.bLaunchedFromURL) {

                    }

                    // The launch-from-link flag is cleared and the saved link is handed to the
                    // home screen.
                    model.bLaunchedFromURL = false;
                    launchHomescreen(false, model.lastValreliaURL);
                } else {
                    Log.e("stage", "user has pasword, presenting sign in box");
                    model.bSignedIn = false;
                    // Failure also goes through launchHomescreen; with bSignedIn false it opens
                    // WelcomeScreen, and the link stays in the model.
                    launchHomescreen(false, model.lastValreliaURL);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };
    private IEventListener onRegisterHandler = new IEventListener() {

        @Override
        public void onEventHandler(Object sender, EventData obj) {

        }

        @Override
        public void onEventHandler(EventData obj) {
            System.out.println("======entered onRegisterHandler");
            WSData data = (WSData) obj;
            // The handler removes itself before parsing, as the other handlers do, so one SIGNUP
            // reply is handled once.
            Model.getInstance().unsubscribe("SIGNUP", onRegisterHandler);
            try {
                System.out.println("======entered onRegisterHandler try");
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(data.responseXml));
                readerid = xpp.getAttributeValue(null, "readerid");
                firstname = xpp.getAttributeValue(null, "firstname");
                lastname = xpp.getAttributeValue(null, "lastname");
                email = xpp.getAttributeValue(null, "email");

                System.out.println("Before loop User Entries" + readerid + firstname + lastname + email);


                int eventType = xpp.getEventType();
                // Filled from an <error message="..."> element; without one it stays "", and the
                // alert below shows an empty message.
                String xmlErrrorResult = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    System.out.println("======entered onRegisterHandler while");
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            Log.i("Start tag ", xpp.getName());
                            if (xpp.getName().equals("response")) {
                                responseResult = xpp.getAttributeValue(0);
                            } else if (xpp.getName().equals("reader")) {
                                readerid = xpp.getAttributeValue(null, "readerid");
                                firstname = xpp.getAttributeValue(null, "firstname");
                                lastname = xpp.getAttributeValue(null, "lastname");
                                phoneno = xpp.getAttributeValue(null, "phoneno");
                                email = xpp.getAttributeValue(null, "email");
                                System.out.println("User Entries" + readerid + firstname + lastname + email);
                            } else if (xpp.getName().equals("error")) {
                                xmlErrrorResult = xpp.getAttributeValue(null, "message");
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            break;
                        }
                        case XmlPullParser.TEXT: {

                            break;
                        }
                    }

                    eventType = xpp.next();

                }

                System.out.println("End document");


                System.out.println("======register.class======" + responseResult);
                // Uses the same success rule as authentication: result "success" plus a non-empty
                // readerid.
                if (responseResult.equals("success") && readerid != null && !readerid.equals("")) {
                    ReaderEntity re = new ReaderEntity(email, firstname, lastname, password, phoneno, readerid, 1, 1);
                    model.facade.saveReader(re);
                    model.bSignedIn = true;
                    model.setReader(re);
                    // The recipient email is cleared once the new reader is saved and signed in.
                    model.lastRecipientEmail = "";
                    // Sign-up is tracked only when this is not a publisher app.
                    if (!Model.getInstance().isPublisherApp)
                        Model.getInstance().eventTracker.track(CONSTANTS.EVENT_SIGN_UP, "", Model.getInstance().readerId, Model.getInstance().brandedClientId, "0", "0", "", "", "", "0", Model.getInstance().brandedClientId);
                    launchHomescreen(false, model.lastValreliaURL);
                } else {
                    System.out.println("error message:" + xmlErrrorResult + data.responseXml);
                    Model.getInstance().bSignedIn = false;
                    // On failure the user stays on Stage and only the alert is shown.
                    Utils.displayAlert("Error", xmlErrrorResult, Stage.this);

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private IEventListener onSignInHandler = new IEventListener() {

        @Override
        public void onEventHandler(Object sender, EventData obj) {

        }

        @Override
        public void onEventHandler(EventData obj) {
            WSData data = (WSData) obj;
            // This handler answers the re-authentication of a stored reader started in
            // onSystemConfiguredHandler.
            Model.getInstance().unsubscribe("AUTHENTICATE", onSignInHandler);
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(data.responseXml));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            Log.i("Start tag ", xpp.getName());
                            if (xpp.getName().equals("response")) {
                                responseResult = xpp.getAttributeValue(0);
                            } else if (xpp.getName().equals("reader")) {
                                readerid = xpp.getAttributeValue(null, "readerid");
                                firstname = xpp.getAttributeValue(null, "firstname");
                                lastname = xpp.getAttributeValue(null, "lastname");
                                email = xpp.getAttributeValue(null, "email");
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    eventType = xpp.next();
                }
                System.out.println("End document");


                if (responseResult.equals("success") && readerid != null && !readerid.equals("")) {
                    // syncon3g and enable are copied from the stored entity. The request that
                    // leads here is only sent when readerEnt is non-null, and the phone number is
                    // stored empty.
                    ReaderEntity re = new ReaderEntity(email, firstname, lastname, password, "", readerid, model.readerEnt.syncon3g, model.readerEnt.enable);
                    model.facade.saveReader(re);
                    model.bSignedIn = true;
                    model.setReader(re);
                } else {
                    model.bSignedIn = false;
                }
                // The splash is refreshed with the new sign-in state before any extras are routed.
                displayMessage();
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // the progress dialog is only shown when no "profile" extra was given
                    if (dialogStagestart != null) {
                        dialogStagestart.dismiss();
                    }
                    // Extras are handled only after sign-in has settled, so externalURLHandler
                    // sees the correct bSignedIn.
                    externalURLHandler(extras);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After a parse error the splash is still refreshed and the dialog dismissed, but
                // the launch extras are not routed.
                displayMessage();
                if (dialogStagestart != null) {
                    dialogStagestart.dismiss();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("stage-onResume", "entered");
        // nanoTime is printed here, in onCreate and in launchHomescreen, so the intervals between
        // these points can be read from the log.
        System.out.println(System.nanoTime());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back when savedInstanceState is not null.
        outState.putBoolean("isSignedin", model.bSignedIn);
        outState.putInt("ButtonConstant", splashScreenButton);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onActivityResult(int activityCode, int resultCode, Intent data) {
        // Request codes come from the startActivityForResult calls in launchHomescreen and
        // handleHomeScreenEvents.
        switch (activityCode) {
            case CONSTANTS.SCREEN_WELCOME:
                handleWelcomeScreenEvents(resultCode, data);
                break;
            case CONSTANTS.SCREEN_HOME:
                handleHomeScreenEvents(resultCode, data);
                break;
            case CONSTANTS.SCREEN_SCANNER:
                // a scanned QR link opens in the home screen, as a deep link does
                String code = resultCode == CONSTANTS.RESCODE_QRCODE ? data.getStringExtra("SCAN_RESULT") : "";
                if (code.contains("qr.php") || code.contains("document.php"))
                    launchHomescreen(false, code);
                break;
            default:
                break;
        }
    }

    /**
     * Each button records its choice in splashScreenButton before launching, so
     * handleWelcomeScreenEvents can repeat the same action if the welcome screen appears first.
     */
    private View.OnClickListener btnClickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.equals(btnLibrary)) {
                splashScreenButton = CONSTANTS.RESCODE_BTN_LIBRARY;
                launchHomescreen(false, "");
            } else if (v.getId() == R.id.splashScreenClick) {
                splashScreenButton = CONSTANTS.RESCODE_SPLASH_CLICK;
                launchHomescreen(false, "");
            } else if (v.equals(btnScan)) {
                splashScreenButton = CONSTANTS.RESCODE_BTN_SCAN;
                // Only the scan button opens the home screen with fromScanner set to true.
                launchHomescreen(true, "");
            }
        }

    };

    /**
     * Records the status bar height, hides the splash widgets and opens HomeScreen with the
     * scanner flag and link when signed in, or WelcomeScreen when not. Both are started for result
     * so their outcome comes back through onActivityResult.
     */
    private void launchHomescreen(boolean fromScanner, String url) {
        System.out.println(System.nanoTime());

        Rect rectgle = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

        model.statusBarHeight = rectgle.top;

        lblWelcomeMsg.setVisibility(View.GONE);
        lblVersion.setVisibility(View.GONE);
        // The widget hidden here mirrors the layout displayMessage showed for the same
        // brandedClientId.
        if (model.brandedClientId.equals("0"))
            findViewById(R.id.layoutExSplash).setVisibility(View.GONE);
        else
            findViewById(R.id.lblTapAnywhere).setVisibility(View.GONE);


        if (Model.getInstance().bSignedIn) {
            Intent intent = new Intent(this, HomeScreen.class);
            intent.putExtra("fromScanner", fromScanner);
            intent.putExtra("url", url);
            startActivityForResult(intent, CONSTANTS.SCREEN_HOME);

        } else {
            Intent welcomeIntent = new Intent(this, WelcomeScreen.class);
            startActivityForResult(welcomeIntent, CONSTANTS.SCREEN_WELCOME);
        }
    }

    private void handleWelcomeScreenEvents(int resultCode, Intent data) {


        // resultCode is ignored; the action the user chose on the splash is repeated. When no
        // button was pressed (0), the saved link is used instead. If the reader is still not
        // signed in, launchHomescreen reopens WelcomeScreen.
        if (splashScreenButton == CONSTANTS.RESCODE_BTN_LIBRARY || splashScreenButton == CONSTANTS.RESCODE_SPLASH_CLICK)
            launchHomescreen(false, "");
        else if (splashScreenButton == CONSTANTS.RESCODE_BTN_SCAN)
            launchHomescreen(true, "");
        else launchHomescreen(false, model.lastValreliaURL);

    }

    private void handleHomeScreenEvents(int resultCode, Intent data) {
        // Logout goes through launchHomescreen, which picks the screen from the current bSignedIn.
        // A scan request opens the ZBar scanner, and its reply returns as SCREEN_SCANNER.
        // RESULT_OK only refreshes the splash, and any other code leaves Stage as it is.
        if (resultCode == CONSTANTS.RESCODE_LOGOUT) {
            launchHomescreen(false, "");
        } else if (resultCode == CONSTANTS.RESCODE_BTN_SCAN) {
            // launch camera here
            Intent intent = new Intent(this, ZBarScannerActivity.class);
            startActivityForResult(intent, CONSTANTS.SCREEN_SCANNER);
        } else if (resultCode == RESULT_OK) {
            displayMessage();
        }
    }

    private void displayMessage() {
        Log.d("Staeg:", "" + model.bSignedIn);
        // Non-publisher apps build the splash, and only when no splash button has been pressed
        // yet. Publisher apps either open their single stored document or create or sign in a
        // device-based guest.
        if (!model.isPublisherApp) {

            if (splashScreenButton == 0) {
                String versionName = "";
                try {
                    // If the package lookup fails, versionName stays "" and the label reads
                    // "Community " with nothing after it.
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("tag", e.getMessage());
                }

                lblVersion.setText("Community " + versionName);

                if (model.bSignedIn && model.readerEnt != null) {
                    model.readerId = model.readerEnt.readerid;
                    // A reader with empty first and last names gets the same generic greeting as a
                    // signed-out user.
                    if (model.readerEnt.firstname.isEmpty() && model.readerEnt.lastname.isEmpty())
                        lblWelcomeMsg.setText("Welcome Community User");
                    else
                        lblWelcomeMsg.setText("Welcome " + model.readerEnt.firstname + " " + model.readerEnt.lastname);
                } else {
                    lblWelcomeMsg.setText("Welcome Community User");
                }
                // brandedClientId "0" shows the layout with separate scan and library buttons. Any
                // other id shows the tap-anywhere layout, where the whole splash area is
                // clickable.
                if (model.brandedClientId.equals("0")) {
                    findViewById(R.id.layoutExSplash).setVisibility(View.VISIBLE);
                    btnScan.setOnClickListener(btnClickHandler);
                    btnLibrary.setOnClickListener(btnClickHandler);
                } else {
                    findViewById(R.id.lblTapAnywhere).setVisibility(View.VISIBLE);
                    findViewById(R.id.splashScreenClick).setOnClickListener(btnClickHandler);
                }
            }

        } else {
            // Exactly one stored document is needed. Contents are refreshed first, and
            // onGetBrandedContentsHandler checks the count again before opening it.
            if (model.bSignedIn && model.facade.getAllDocuments().size() == 1) {
                model.readerId = model.readerEnt.readerid;
                DocumentsWS dws = new DocumentsWS(Model.getInstance().ZOOMIFIERWS, "GETCONTENTS");
                Model.getInstance().subscribe("GETCONTENTS", onGetBrandedContentsHandler);

                String reqXml = Helper.getRequestForAllDocuments();
                dws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);

            } else {
                final String email = Helper.getDeviceID() + CONSTANTS.GUEST_EMAIL;//device id prefix keeps the guest email unique
                // The link is cleared so the guest flow ends at launchHomescreen with no link, and
                // the recipient email steers onReaderExistsHandler toward authenticating or
                // signing up this guest.
                model.lastValreliaURL = "";
                model.lastRecipientEmail = email;
                Model.getInstance().subscribe("READEREXISTS", onReaderExistsHandler);
                ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "READEREXISTS");
                String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><operation opcode=\"READER_EXISTS\"><params "
                        + "email=\"" + xmlAttr(model.lastRecipientEmail) + "\" /></operation></request>";
                zws.execute(reqXml);

            }
        }
    }

    private IEventListener onGetBrandedContentsHandler = new IEventListener() {

        @Override
        public void onEventHandler(Object sender, EventData obj) {

        }

        @Override
        public void onEventHandler(EventData obj) {
            Model.getInstance().unsubscribe("GETCONTENTS", onGetBrandedContentsHandler);
            // The count is checked again after the refresh. With exactly one document it opens in
            // the content viewer; any other count goes to launchHomescreen.
            if (Model.getInstance().facade.getAllDocuments().size() == 1) {
                Rect rectgle = new Rect();
                Window window = Stage.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

                model.statusBarHeight = rectgle.top;
                Helper.launchContentViewer(Stage.this, Model.getInstance().facade.getAllDocuments().get(0), false);

            } else
                launchHomescreen(false, "");
        }
    };
    private IEventListener getContentsHandler = new IEventListener() {

        @Override
        public void onEventHandler(Object sender, EventData obj) {

        }

        @Override
        public void onEventHandler(EventData obj) {
            Model.getInstance().unsubscribe("GETCONTENTS", getContentsHandler);
            // Looks up the cid that externalURLHandler parked in responseResult. If the fetched
            // documents still lack it, nothing is launched and Stage stays on screen.
            DocumentEntity de = model.facade.getDocument(responseResult);
            if (de != null) {
                Rect rectgle = new Rect();
                Window window = Stage.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                model.statusBarHeight = rectgle.top;
                Helper.launchContentFromNotification(Stage.this, de);
            }
        }
    };
}
