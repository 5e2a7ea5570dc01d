/*
 * A process-wide singleton that exposes the shared core objects and settings and, through
 * EventDispatcher, the subscribe/unsubscribe event bus the trackers use. getInstance creates the
 * single instance lazily. initialize must run once with a Context before the facade, tracker or
 * service URLs are read. It sets defaults and reads flags and strings from resources, creates the
 * database facade and event tracker, loads the stored reader, and loads the web-service URLs from
 * shared preferences. setReader later replaces the reader and copies its ID and email into the
 * common fields.
 */
package com.valrelia.community.foundation.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrelia.community.R;
import com.valrelia.community.foundation.database.Facade;
import com.valrelia.community.foundation.database.entity.ReaderEntity;
import com.valrelia.community.foundation.event.EventDispatcher;
import com.valrelia.community.foundation.eventtracker.EventTracker;
import com.valrelia.community.foundation.network.DownloadManager;
import com.valrelia.community.foundation.network.FileCacheManager;

//Model or Model Layer (singleton) is used to do two things:
//Provide access to Core Classes used in the Application.
//Provide access to common Data used in the Application
//The initialize function instantiates the core classes
//with their dependencies
public class Model extends EventDispatcher {

    /**
     * Private so that the only instance is the one returned by getInstance.
     */
    private Model(){
   }

    private static Model instance;
    public static Model getInstance()
    {
        // Created on first call; later calls return the same object.
        if(instance == null){
            instance = new Model();
        }
        return instance;
    }

    ///////////////////////////////////// Core Classes ////////////////////////////////
    public Context appCtx;
    /**
     * Loaded from the database in initialize and replaced by setReader.
     */
    public ReaderEntity readerEnt;
    public FileCacheManager cacheMgr;
    public DownloadManager downloadMgr;
    public EventTracker eventTracker;
    public Facade facade;
    public AppState appState;


    ///////////////////////////////////// Common Data /////////////////////////////////
    public boolean isPublisherApp;
    public String brandedClientId;
    public Boolean bSignedIn;
    public Boolean bgDownloadEnabled;
    public Boolean blankBgDownload;
    /**
     * Unlike the other Boolean flags, this one is not set in initialize, so it stays null until
     * assigned elsewhere.
     */
    public Boolean bInternetAvailable;
    public String readerId;
    public String readerEmail;
    public String interfaceOrientation;
    public int statusBarHeight;
    public int deviceWidth, deviceHeight, maxBitmapWidth, maxBitmapHeight;
    public float deviceDensity;
    public String lastValreliaURL;
    public boolean bLaunchedFromURL;
    public String lastRecipientEmail;

    /**
     * An empty string means "not configured"; EventTracker checks ANALYTICSWS against "" before
     * each upload.
     */
    public String configXmlPath = "";
    public String facebookAppId = "";
    public String ZOOMIFIERWS = "";
    public String PUBLISHINGWS = "";
    public String SEARCHWS = "";
    public String ANALYTICSWS = "";
    public String TERMS_OF_SERVICE = "";
    public String PRIVACY_POLICY = "";
    public String FILE_SERVER_PATH = "";
    public boolean isCatalogApp;
    public float scaleFactor;


    public void initialize(Context ctx){
        interfaceOrientation = "PORTRAIT";
        scaleFactor = 1.0f;

        appCtx = ctx;
        bSignedIn = false;
        bLaunchedFromURL = false;
        isPublisherApp = false;
        bgDownloadEnabled = false;
        blankBgDownload = false;
        // The resource value overrides the false default set just above.
        isPublisherApp = appCtx.getResources().getBoolean(R.bool.isPublisherApp);
        isCatalogApp = appCtx.getResources().getBoolean(R.bool.isCatalogApp);
        brandedClientId = appCtx.getResources().getString(R.string.brandedClientId);
        facebookAppId = appCtx.getResources().getString(R.string.app_id);
        configXmlPath = appCtx.getResources().getString(R.string.config_xml_path);

        cacheMgr = FileCacheManager.getInstance();
        downloadMgr = DownloadManager.getInstance();

        // Created before the tracker, because the tracker's loop starts on its own thread at once
        // and reads saved events through this facade.
        facade = new Facade(appCtx);
        appState = new AppState();

        // A round that runs before ANALYTICSWS is read from preferences below finds it empty and
        // is skipped until the next round 30 seconds later.
        eventTracker = new EventTracker();

        // Only readerEnt is set here; readerId and readerEmail are filled only by setReader.
        readerEnt = getInstance().facade.getReader();


        // Preferences file named after the package in private mode; any key missing from it leaves
        // its field as the empty string.
        SharedPreferences settings = getInstance().appCtx.getSharedPreferences(getInstance().appCtx.getPackageName(), Context.MODE_PRIVATE);
        if(settings != null){
            FILE_SERVER_PATH = settings.getString("FILE_SERVER_PATH", "");
            ZOOMIFIERWS = settings.getString("ZOOMIFIERWS", "");
            PUBLISHINGWS = settings.getString("PUBLISHINGWS", "");
            SEARCHWS = settings.getString("SEARCHWS", "");
            ANALYTICSWS = settings.getString("ANALYTICSWS", "");
            PRIVACY_POLICY = settings.getString("PRIVACY_POLICY", "");
            TERMS_OF_SERVICE = settings.getString("TERMS_OF_SERVICE", "");
        }
    }

    /**
     * The reader must not be null because its id and email are read; both are copied so other code
     * can use them without the entity.
     */
    public void setReader(ReaderEntity reader){
        this.readerEnt = reader;
        this.readerId = readerEnt.readerid;
        this.readerEmail = readerEnt.email;
    }

}
