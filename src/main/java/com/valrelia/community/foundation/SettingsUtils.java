/*
 * Builds and runs a settings dialog for background caching and a user-info dialog for name and
 * password changes, using static methods and anonymous listeners. settingshandler must run first.
 * It stores the context, finds the views and keeps them in static fields, shows the saved reader
 * preferences, and subscribes four download listeners so background progress is drawn live.
 * Dismissing the settings dialog unsubscribes those four listeners. The two switches write the
 * reader entity through the model's facade and turn the model's background-download flag on or
 * off. The user-info dialog sends XML requests through ValreliaWS and waits for a USERINFO_CHANGE
 * event before it closes.
 */
package com.valrelia.community.foundation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.valrelia.community.R;
import com.valrelia.community.foundation.database.entity.ReaderEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ValreliaWS;
import com.valrelia.community.views.Stage;

/**
 * Every field is static, so one settings dialog and one user-info dialog are tracked at a time,
 * and opening a new one replaces the references to the old views.
 */
public class SettingsUtils {
    
    /**
     * Created anew by each settingshandler call; the logout and user-info handlers dismiss it,
     * which fires settingsDismissed.
     */
    static Dialog settingsDialog;
    /**
     * Created by userInfoClickHandler; closed by the back key, the cancel button or
     * onUserInfoChangeHandler once a reply event arrives.
     */
    static Dialog userinfoDialog;
    /**
     * Checked means the reader's syncon3g value is 1; it is disabled and forced on while caching
     * is off.
     */
    static Switch wifiOnly;    
    static Switch enableCaching;
    /**
     * The context passed to settingshandler. It is used for dialogs, alerts and the connectivity
     * service, and it is cast to Activity on logout, so it must be an Activity there.
     */
    static Context context;
    static TextView btnLogout;
    static Button btnUserInfo;    
    static Button btnSave;
    static Button btnCancel;
    /**
     * These edit fields are looked up again each time the user-info dialog opens, and
     * userInfoSaveClickListener reads them.
     */
    static EditText firstName;
    static EditText lastName;
    static EditText currPassword;
    static EditText newPassword;
    static EditText verifyPassword;
    static EditText searchHome;
    
    /**
     * Shows the current item's title and overall percentage; pageProgress shows progress within
     * the item and is reset to 0 whenever a new overall value is drawn.
     */
    static TextProgressBar docProgress;
    static ProgressBar pageProgress;
    /**
     * Its text doubles as state: once it reads "Caching Complete", toggling the switches no longer
     * replaces it with "Caching Stopped" or hides it.
     */
    static TextView cachingComplete;
    static TextView cachedFiles;
    static TextView readerEmail;
        
    /**
     * Listener for the enable-caching switch. It persists the choice as readerEnt.enable (1 or 0),
     * then redraws the progress area from the model's bgDownloadEnabled flag.
     */
    private static CompoundButton.OnCheckedChangeListener syncPreferenceListener = new CompoundButton.OnCheckedChangeListener ( ) {
        public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
        {
            if( isChecked ) {
                wifiOnly.setEnabled( true );
                Model.getInstance ( ).readerEnt.enable = 1;
                Model.getInstance().facade.saveReader ( Model.getInstance ( ).readerEnt );
                
                // getActiveNetworkInfo returns null when no network is active, and the null check
                // below treats that as not on wifi.
                ConnectivityManager connectivityManager = ( ConnectivityManager ) context.getSystemService ( Context.CONNECTIVITY_SERVICE );
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo ( );
                
                // wifi only and not on wifi: caching waits for wifi
                if ( Model.getInstance ( ).readerEnt.syncon3g == 0 || ( ni != null && ni.getType ( ) == ConnectivityManager.TYPE_WIFI ) ) {
                    // Only here is the download manager reset. If neither condition holds,
                    // bgDownloadEnabled keeps its previous value and the redraw below follows it.
                    Model.getInstance ( ).bgDownloadEnabled = true;
                    Model.getInstance ( ).downloadMgr.reset ( );
                }
                
            } else {
                // setChecked fires wifiSyncListener if the switch was off, which stores syncon3g
                // as 1 and saves before enable is set to 0 here. Disabling the switch then keeps
                // wifi-only on while caching is off.
                wifiOnly.setChecked ( true );
                wifiOnly.setEnabled ( false );                
                Model.getInstance ( ).readerEnt.enable = 0;
                Model.getInstance().facade.saveReader ( Model.getInstance ( ).readerEnt );
                
                Model.getInstance ( ).bgDownloadEnabled = false;
                // Besides clearing the flag, emptying the background queue drops queued items, and
                // the start and status handlers below ignore events while the flag is false.
                Model.getInstance ( ).cacheMgr.clearBackgroundQueue ( );
            }
            
            // When downloads are off, the bars hide and the label shows "Caching Stopped" unless
            // it already reads "Caching Complete". When downloads are on, the bars return only if
            // caching has not completed.
            if ( !Model.getInstance ( ).bgDownloadEnabled ) {
                if ( !cachingComplete.getText ( ).equals ( "Caching Complete" ) ) {
                    cachingComplete.setText("Caching Stopped");
                }
                
                docProgress.setVisibility ( View.GONE );
                pageProgress.setVisibility ( View.GONE );
                cachingComplete.setVisibility ( View.VISIBLE );
                
            } else {
                if ( !cachingComplete.getText ( ).equals ( "Caching Complete" ) ) {
                    cachingComplete.setVisibility ( View.GONE );
                    docProgress.setVisibility ( View.VISIBLE );
                    pageProgress.setVisibility ( View.VISIBLE );
                }            
            }
           
        }  
    };
    
    /**
     * Listener for the wifi-only switch: checked stores syncon3g as 1 and unchecked stores 0. Each
     * branch saves the reader through the facade before it changes bgDownloadEnabled.
     */
    private static CompoundButton.OnCheckedChangeListener wifiSyncListener = new CompoundButton.OnCheckedChangeListener ( ) {
        public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
        {
            if ( isChecked ) {
                Model.getInstance ( ).readerEnt.syncon3g = 1;
                Model.getInstance().facade.saveReader ( Model.getInstance ( ).readerEnt );
                
                ConnectivityManager connectivityManager = ( ConnectivityManager ) context.getSystemService ( Context.CONNECTIVITY_SERVICE );
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo ( );
            
                // not on wifi or caching disabled: turn off caching
                if ( ni == null || ni.getType ( ) != ConnectivityManager.TYPE_WIFI || Model.getInstance ( ).readerEnt.enable == 0 ) {
                    // On wifi with caching enabled, the flag is left as it was rather than set to
                    // true.
                    Model.getInstance ( ).bgDownloadEnabled = false;
                    Model.getInstance ( ).cacheMgr.clearBackgroundQueue ( );
                }
               
            } else {
                Model.getInstance ( ).readerEnt.syncon3g = 0;
                Model.getInstance().facade.saveReader ( Model.getInstance ( ).readerEnt );
                
                // The enable value is not checked here. While caching is off this switch is
                // disabled, so a user reaches this branch only with caching on.
                Model.getInstance ( ).bgDownloadEnabled = true;
                Model.getInstance ( ).downloadMgr.reset ( );
            }

            // The same redraw as in syncPreferenceListener.
            if ( !Model.getInstance ( ).bgDownloadEnabled ) {
                if ( !cachingComplete.getText ( ).equals ( "Caching Complete" ) ) {
                    cachingComplete.setText("Caching Stopped");
                }
                
                docProgress.setVisibility ( View.GONE );
                pageProgress.setVisibility ( View.GONE );  
                cachingComplete.setVisibility ( View.VISIBLE );
           
            } else {
                if ( !cachingComplete.getText ( ).equals ( "Caching Complete" ) ) {
                    cachingComplete.setVisibility ( View.GONE );
                    docProgress.setVisibility ( View.VISIBLE );                
                    pageProgress.setVisibility ( View.VISIBLE ); 
                }
            }
        }  
    };
    
    /**
     * Undoes the four subscribe calls in settingshandler. It runs on every dismissal, including
     * those done by the logout and user-info handlers, so download events stop reaching the closed
     * dialog's views.
     */
    private static DialogInterface.OnDismissListener settingsDismissed =  new DialogInterface.OnDismissListener()  {

        public void onDismiss ( DialogInterface dialog )  {
            Model.getInstance ( ).downloadMgr.unsubscribe ( "BACKGROUND_CONTENT_START", downloadStartHandler );
            Model.getInstance ( ).downloadMgr.unsubscribe ( "BACKGROUND_IN_PROGRESS_STATUS", downloadStatusHandler );
            Model.getInstance ( ).downloadMgr.unsubscribe ( "BACKGROUND_PAGE_IN_PROGRESS_STATUS", downloadPageStatusHandler );
            Model.getInstance ( ).downloadMgr.unsubscribe ( "BACKGROUND_CONTENT_COMPLETE", downloadFinishHandler );
        }
    };
    
    /**
     * The dialog is dismissed first so the download listeners are unsubscribed. Then both cache
     * queues are emptied and the current download is reset before the databases and the stored
     * reader are deleted.
     */
    private static View.OnClickListener logoutHandler = new View.OnClickListener( ) {
        public void onClick ( View v ) {
            settingsDialog.dismiss ( );
            Model.getInstance ( ).cacheMgr.clearForegroundQueue ( );
            Model.getInstance ( ).cacheMgr.clearBackgroundQueue ( );
            Model.getInstance ( ).downloadMgr.resetCurrentObject ( );
            Model.getInstance ( ).facade.deleteDatabases ( );

            Model.getInstance ( ).facade.deleteReader ( );
            Model.getInstance ( ).bSignedIn = false;
            
            // CLEAR_TOP with SINGLE_TOP returns to an existing Stage in the task, finishes the
            // activities above it and delivers this intent there with the "Logout" extra.
            Intent intent = new Intent ( context, Stage.class );
            intent.addFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
            intent.putExtra ( "Logout", "YES" );
            ( ( Activity ) context ).startActivity ( intent );
        }
    };
    
    /**
     * Closing the settings dialog here also unsubscribes the download listeners; a fresh user-info
     * dialog is built on every click.
     */
    private static View.OnClickListener userInfoClickHandler = new View.OnClickListener ( ) {
        public void onClick ( View v )
        {
            settingsDialog.dismiss ( );
            userinfoDialog = new Dialog ( context, R.style.mydialogAnim );
            userinfoDialog.setContentView ( R.layout.dialog_userinfo );
            // Not cancelable, so back and outside touches do not close it on their own; the key
            // listener below is what makes back dismiss it.
            userinfoDialog.setCancelable ( false );           
            userinfoDialog.setOnKeyListener ( new DialogInterface.OnKeyListener ( ) {
                public boolean onKey ( DialogInterface arg0, int keyCode, KeyEvent event )
                {
                    boolean consumed = false;
                    if ( ( keyCode == KeyEvent.KEYCODE_BACK ) ) {
                        userinfoDialog.dismiss ( );
                        consumed = true;
                    }
                    return consumed;
                }
            } );
            
            btnSave = ( Button ) userinfoDialog.findViewById ( R.id.btnSaveUserInfo );
            btnCancel = ( Button ) userinfoDialog.findViewById ( R.id.btnCancelUserInfo );
            // Save and cancel share one listener, which tells them apart by comparing the clicked
            // view with these fields.
            btnSave.setOnClickListener ( userInfoSaveClickListener );
            btnCancel.setOnClickListener ( userInfoSaveClickListener );
            firstName = ( EditText ) userinfoDialog.findViewById ( R.id.editFirstname );
            lastName = ( EditText ) userinfoDialog.findViewById ( R.id.editLastname );
            currPassword = ( EditText ) userinfoDialog.findViewById ( R.id.editCurrentpassword );
            newPassword = ( EditText ) userinfoDialog.findViewById ( R.id.editNewpassword );
            verifyPassword = ( EditText ) userinfoDialog.findViewById ( R.id.editVerifyNewpassword );  
            currPassword.setTypeface ( Typeface.DEFAULT );
            newPassword.setTypeface ( Typeface.DEFAULT );
            verifyPassword.setTypeface ( Typeface.DEFAULT );
            
            // The save handler compares the trimmed input with these stored names to decide
            // whether a name update is sent.
            firstName.setText ( Model.getInstance().readerEnt.firstname, TextView.BufferType.EDITABLE );
            lastName.setText ( Model.getInstance().readerEnt.lastname, TextView.BufferType.EDITABLE );   
            
            readerEmail =  ( TextView ) userinfoDialog.findViewById ( R.id.readerEmail );
            // The email comes from the model, not from an edit field, and the password request
            // sends the same value.
            readerEmail.setText ( Model.getInstance ( ).readerEmail );

            userinfoDialog.show ( );
        }
    };
    
    /**
     * Save can send up to two requests, a name update and a password change, each after
     * subscribing onUserInfoChangeHandler. The dialog stays open until that handler runs, so a
     * save with nothing changed leaves it open with no message.
     */
    private static View.OnClickListener userInfoSaveClickListener = new View.OnClickListener ( ) {
        public void onClick ( View v )
        {
            if ( v.equals ( btnSave ) ) {
                
                /*
                 * change name
                 */
                if ( !firstName.getText ( ).toString ( ).trim ( ).equals ( Model.getInstance().readerEnt.firstname ) || 
                     !lastName.getText ( ).toString ( ).trim ( ).equals ( Model.getInstance().readerEnt.lastname ) ) {
                    
                    Model.getInstance ( ).subscribe ( "USERINFO_CHANGE", onUserInfoChangeHandler );
                    ValreliaWS zws = new ValreliaWS ( Model.getInstance ( ).PUBLISHINGWS, "USERINFO_CHANGE" );
                    
                    // Both names pass through escapeXml, so a first name O'Neil is written as
                    // O&apos;Neil inside the attribute; readerId is inserted as it is.
                    String reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><operation opcode=\"UPDATE_READER_INFO\">"
                            + "<params readerid=\""
                            + Model.getInstance ( ).readerId
                            + "\" firstname=\""
                            + escapeXml ( firstName.getText ( ).toString ( ).trim ( ) )
                            + "\" lastname=\""
                            + escapeXml ( lastName.getText ( ).toString ( ).trim ( ) ) + "\"/>" + "</operation></request>";
                    
                    zws.execute ( reqXml );
                    
                    // The local reader is updated right after execute, without waiting for the
                    // reply event.
                    ReaderEntity re = Model.getInstance ( ).readerEnt;
                    re.firstname = firstName.getText ( ).toString ( ).trim ( );
                    re.lastname = lastName.getText ( ).toString ( ).trim ( );
                    Model.getInstance().facade.saveReader ( re );
                }
                
                /*
                 * change password
                 */
                if ( !currPassword.getText ( ).toString ( ).trim ( ).isEmpty ( ) || !newPassword.getText ( ).toString ( ).trim ( ).isEmpty ( ) || !verifyPassword.getText ( ).toString ( ).trim ( ).isEmpty ( ) ) {
                    // The block runs when any of the three fields has text after trimming. A
                    // change is sent only if the current password matches the stored one, the new
                    // one is not empty, and it equals the verify field. If the current password is
                    // correct but the new and verify fields are both empty, nothing is sent and no
                    // alert shows.
                    if ( currPassword.getText ( ).toString ( ).trim ( ).equals ( Model.getInstance().readerEnt.password ) && !newPassword.getText ( ).toString ( ).trim ( ).isEmpty ( ) && newPassword.getText ( ).toString ( ).trim ( ).equals ( verifyPassword.getText ( ).toString ( ).trim ( ) ) ) {
                        Model.getInstance ( ).subscribe ( "USERINFO_CHANGE", onUserInfoChangeHandler );
                        ValreliaWS zws = new ValreliaWS ( Model.getInstance ( ).PUBLISHINGWS, "USERINFO_CHANGE" );
                        
                        // The old password is taken from the stored reader, which the branch
                        // condition has just required to equal the typed one.
                        String reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><operation opcode=\"CHANGE_READER_PASSWORD\">"
                                + "<params email=\""
                                + escapeXml ( Model.getInstance ( ).readerEmail )
                                + "\" "
                                + "oldpassword=\""
                                + escapeXml ( Model.getInstance ( ).readerEnt.password )
                                + "\" newpassword=\""
                                + escapeXml ( newPassword.getText ( ).toString ( ).trim ( ) ) + "\"/>" + "</operation></request>";
                        
                        zws.execute ( reqXml );
                            
                        // As with the name, the stored password is replaced locally as soon as the
                        // request starts.
                        ReaderEntity re = Model.getInstance ( ).readerEnt;
                        re.password = newPassword.getText ( ).toString ( ).trim ( );
                        Model.getInstance().facade.saveReader ( re );
                        
                        
                    } else if ( !currPassword.getText ( ).toString ( ).trim ( ).equals ( Model.getInstance().readerEnt.password ) ) {
                        // The checks run in order, so a wrong current password is reported even
                        // when the new fields also differ.
                        Utils.displayAlert ( "Valrelia", "Incorrect Old Password", context );
                    } else if ( !newPassword.getText ( ).toString ( ).trim ( ).equals ( verifyPassword.getText ( ).toString ( ).trim ( ) ) ) {
                        Utils.displayAlert ( "Valrelia", "Passwords do not match", context );
                    }
                }
                
                
            } else if ( v.equals ( btnCancel ) ) {
                // Only cancel and the back key close this dialog without a reply event.
                userinfoDialog.dismiss ( );
                
            }
        }
    };
    
    /**
     * Only the single-argument overload acts. It removes itself from USERINFO_CHANGE, closes the
     * user-info dialog and shows "Successful", whatever the event carries.
     */
    private static IEventListener onUserInfoChangeHandler = new IEventListener ( ) {
        
        public void onEventHandler ( Object sender, EventData obj )
        {
     
        }
        
        public void onEventHandler ( EventData obj )
        {            
            Model.getInstance().unsubscribe ( "USERINFO_CHANGE", onUserInfoChangeHandler );
            userinfoDialog.dismiss ( );
            Utils.displayAlert ( "Valrelia", "Successful", context );
        }
    };
    
    /**
     * Ignores start events while background downloading is off; otherwise it draws the item from
     * the event's String array through showDownload.
     */
    private static IEventListener downloadStartHandler =  new IEventListener ( ) {    
        public void onEventHandler ( Object sender, EventData obj ) { }
        
        public void onEventHandler ( EventData obj ) {
            if ( Model.getInstance ( ).bgDownloadEnabled ) {
                String[] data = ( String[] ) obj.data;
                showDownload ( data );
            }
        }
    };
    
    /**
     * Weights progress by content type. PHOTO uses 3 steps, HTML5 and WEBPAGE use 1, and any type
     * not listed uses the raw total.
     */
    private static IEventListener downloadStatusHandler =  new IEventListener ( ) {    
        public void onEventHandler ( Object sender, EventData obj ) { }
        
        public void onEventHandler ( EventData obj ) {
            if ( Model.getInstance ( ).bgDownloadEnabled ) {
                String[] data = ( String[] ) obj.data;            
                // The indices match showDownload's: 1 is downloaded, 2 is total, 4 is pages and 5
                // is content type. A non-numeric entry makes parseInt throw NumberFormatException.
                int downloaded = Integer.parseInt ( data[1] );
                int total = Integer.parseInt ( data[2] );
                int pages = Integer.parseInt ( data[4] );
                String contenttype = data[5];    

                float actualTotal = 0;
                float actualDownloaded = 0;
    
                if ( contenttype.equals ( "DOCUMENT" ) ) {
                    // The total reduces to pages times 3, and downloaded is offset by the same
                    // amount. With pages 4, total 10 and downloaded 5, that gives 12 and 7, so the
                    // bar shows 58.
                    actualTotal = ( pages * 3 - total ) + total;
                    actualDownloaded = ( pages * 3 - total ) + downloaded;
                } else if ( contenttype.equals ( "PHOTO" ) ) {
                    actualTotal = ( 3 - total ) + total;
                    actualDownloaded = ( 3 - total ) + downloaded;
                } else if ( contenttype.equals ( "HTML5" ) ) {
                    actualTotal = ( 1 - total ) + total;
                    actualDownloaded = ( 1 - total ) + downloaded;
                } else if ( contenttype.equals ( "WEBPAGE" ) ) {
                    actualTotal = ( 1 - total ) + total;
                    actualDownloaded = ( 1 - total ) + downloaded;
                } else {
                    actualTotal = total;
                    actualDownloaded = downloaded;
                }
                
                // The int cast below truncates rather than rounds, so 58.33 becomes 58.
                float val = ( ( actualDownloaded * 100 ) / actualTotal );
                
                    docProgress.setProgress ( (int) val );
                    pageProgress.setProgress ( 0 );
            }
        }
    };
    
    /**
     * The event itself is cast to WSData and its responseXml is read as a number, so "42.7" sets
     * the page bar to 42.
     */
    private static IEventListener downloadPageStatusHandler =  new IEventListener ( ) {    
        
        public void onEventHandler ( Object sender,EventData obj ) { }
        
        public void onEventHandler ( EventData obj ) {     
            if ( Model.getInstance ( ).bgDownloadEnabled ) {
                WSData data = ( WSData ) obj;
                pageProgress.setProgress ( (int) Float.parseFloat ( data.responseXml ) );
            }
        }
    };
    
    /**
     * Unlike the other three handlers, it runs even while background downloading is off and
     * refreshes the cached count from the facade. Equal counts switch the area to "Caching
     * Complete", including 0 out of 0, which settingshandler excludes.
     */
    private static IEventListener downloadFinishHandler =  new IEventListener ( ) {    
        public void onEventHandler ( Object sender, EventData obj ) { }   
        
        public void onEventHandler ( EventData obj ) {
            int totalDocCount = Model.getInstance ( ).facade.getAllDocCount ( );
            int downloadedDocCount = Model.getInstance ( ).facade.getDownloadedDocCount ( );
            cachedFiles.setText ( String.format ( "Cached %d out of %d", downloadedDocCount, totalDocCount ) );

            docProgress.setProgress ( 0 );
            pageProgress.setProgress ( 0 );
            
            if ( downloadedDocCount == totalDocCount ) {
                docProgress.setVisibility ( View.GONE );
                pageProgress.setVisibility ( View.GONE );
                cachingComplete.setText ( "Caching Complete" );
                cachingComplete.setVisibility ( View.VISIBLE );
            }
        }
    };
    
    /**
     * The context is kept in a static field that every listener uses afterward, so each call
     * replaces it for all of them.
     */
    public static void settingshandler ( Context ctx )
    {
        context = ctx;
        settingsDialog = new Dialog ( ctx, R.style.DialogTheme );
        settingsDialog.setContentView ( R.layout.dialog_settings );
        
        WindowManager.LayoutParams wlp = settingsDialog.getWindow ( ).getAttributes ( );
        wlp.gravity = Gravity.TOP | Gravity.RIGHT;        
        // Places the dialog 50 density-independent pixels below the top; a density of 2.0 gives y
        // = 100 pixels.
        wlp.y = (int)(50 * Model.getInstance ( ).deviceDensity);
        settingsDialog.getWindow ( ).setAttributes ( wlp );
        
        btnLogout = ( TextView ) settingsDialog.findViewById ( R.id.btnLogout );
        wifiOnly = ( Switch ) settingsDialog.findViewById ( R.id.wifiSwitch );
        enableCaching = ( Switch ) settingsDialog.findViewById ( R.id.enableCaching );
        btnUserInfo = ( Button ) settingsDialog.findViewById ( R.id.btnUserInfo );    
        
        docProgress = ( TextProgressBar ) settingsDialog.findViewById ( R.id.docProgress );
        pageProgress = ( ProgressBar ) settingsDialog.findViewById ( R.id.pageProgress );
        cachingComplete = ( TextView ) settingsDialog.findViewById ( R.id.cachingComplete );      
        cachedFiles = ( TextView ) settingsDialog.findViewById ( R.id.cachingProgress );        
  
        btnLogout.setText ( Model.getInstance ( ).readerEmail + " [Log Out]" );
        btnLogout.setOnClickListener ( logoutHandler );
        btnUserInfo.setOnClickListener ( userInfoClickHandler );  
        settingsDialog.setOnDismissListener ( settingsDismissed );
        
        // With caching off, wifi-only is shown on and disabled, as in syncPreferenceListener. The
        // syncon3g check below can still turn it back off without enabling it.
        if ( Model.getInstance ( ).readerEnt.enable == 1 ) {
            enableCaching.setChecked ( true );
            wifiOnly.setEnabled ( true );
        } else {
            enableCaching.setChecked ( false );
            wifiOnly.setChecked ( true );
            wifiOnly.setEnabled ( false );
        }
        
        if ( Model.getInstance ( ).readerEnt.syncon3g == 1 ) {
            wifiOnly.setChecked ( true );
        } else {
            wifiOnly.setChecked ( false );
        }
        // attached after the stored states are shown, so showing them changes nothing
        wifiOnly.setOnCheckedChangeListener ( wifiSyncListener );
        enableCaching.setOnCheckedChangeListener ( syncPreferenceListener );

        // Each call of this method subscribes the same handler objects again; settingsDismissed
        // removes them.
        Model.getInstance ( ).downloadMgr.subscribe ( "BACKGROUND_CONTENT_START", downloadStartHandler );
        Model.getInstance ( ).downloadMgr.subscribe ( "BACKGROUND_IN_PROGRESS_STATUS", downloadStatusHandler );
        Model.getInstance ( ).downloadMgr.subscribe ( "BACKGROUND_PAGE_IN_PROGRESS_STATUS", downloadPageStatusHandler );
        Model.getInstance ( ).downloadMgr.subscribe ( "BACKGROUND_CONTENT_COMPLETE", downloadFinishHandler );

        int totalDocCount = Model.getInstance ( ).facade.getAllDocCount ( );
        int downloadedDocCount = Model.getInstance ( ).facade.getDownloadedDocCount ( );
        cachedFiles.setText ( String.format ( "Cached %d out of %d", downloadedDocCount, totalDocCount ) );
        
        // Requires at least one document, so an empty library does not show "Caching Complete"
        // when the dialog opens.
        if ( totalDocCount != 0 && downloadedDocCount == totalDocCount ) {
            docProgress.setVisibility ( View.GONE );
            pageProgress.setVisibility ( View.GONE );
            cachingComplete.setText ( "Caching Complete" );
            cachingComplete.setVisibility ( View.VISIBLE );           
        }
        
        // This runs after the completion check, so a finished library keeps "Caching Complete"
        // even with downloads off.
        if ( !Model.getInstance ( ).bgDownloadEnabled ) {
            if ( !cachingComplete.getText ( ).equals ( "Caching Complete" ) ) {
                cachingComplete.setText("Caching Stopped");
            }           
            
            docProgress.setVisibility ( View.GONE );
            pageProgress.setVisibility ( View.GONE );  
            cachingComplete.setVisibility ( View.VISIBLE );            
        }
        
        // Placeholder title. showDownload replaces it when the download manager has current stats;
        // with null stats it stays.
        docProgress.setText ( "Initializing Caching" );
        String[] data = Model.getInstance ( ).downloadMgr.getCurrentDownloadStats ( );
        if ( data != null ) {
            showDownload ( data );
        }
        
        settingsDialog.show ( );
    }
    
    /**
     * Draws one item: the title, with the page count in parentheses when pages is not 0, and the
     * overall percentage. PHOTO scales to 3 steps, HTML5 and WEBPAGE to 1, and every other type,
     * DOCUMENT included, to 2. A DOCUMENT with total 5 and downloaded 4 gives 2 and 1, so the bar
     * shows 50.
     */
    private static void showDownload ( String[] data ) {
        int downloaded = Integer.parseInt ( data[1] );
        int total = Integer.parseInt ( data[2] );
        String title = data[3];
        int pages = Integer.parseInt ( data[4] );
        String contenttype = data[5];
        
        float actualTotal = 0;
        float actualDownloaded = 0;
        

        if ( contenttype.equals ( "PHOTO" ) ) {
            actualTotal = ( 3 - total ) + total;
            actualDownloaded = ( 3 - total ) + downloaded;
        } else if ( contenttype.equals ( "HTML5" ) ) {
            actualTotal = ( 1 - total ) + total;
            actualDownloaded = ( 1 - total ) + downloaded;
        } else if ( contenttype.equals ( "WEBPAGE" ) ) {
            actualTotal = ( 1 - total ) + total;
            actualDownloaded = ( 1 - total ) + downloaded;
        }
        else {
            actualTotal = ( 2 - total ) + total;
            actualDownloaded = ( 2 - total ) + downloaded;
        }
           
        float val = ( ( actualDownloaded * 100 ) / actualTotal );
        
        if(pages != 0){
            docProgress.setText ( title + " (" + pages +")");
        }
        else{
            docProgress.setText ( title );
        }

        docProgress.setProgress ( (int) val );
        // The page bar restarts at 0 for each newly drawn item, and downloadPageStatusHandler
        // fills it later.
        pageProgress.setProgress ( 0 );

    }

    // escapes a value for use inside a double-quoted XML attribute
    private static String escapeXml ( String value ) {
        // String.valueOf turns null into the text "null" instead of throwing. The ampersand is
        // replaced first so entities from later replacements are not escaped again: a"b becomes
        // a&quot;b, not a&amp;quot;b.
        return String.valueOf ( value )
                .replace ( "&", "&amp;" )
                .replace ( "<", "&lt;" )
                .replace ( ">", "&gt;" )
                .replace ( "\"", "&quot;" )
                .replace ( "'", "&apos;" );
    }
}
