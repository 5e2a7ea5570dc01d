/*
 * Launch screen that shows the app version and, for a signed-in reader, a welcome line. It then
 * ends itself with a result code that tells its caller what to do next. The scan and library
 * buttons return their own CONSTANTS codes, the back key returns RESULT_OK, and each exit passes
 * back the launching intent.
 */
package com.valrelia.community.views;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.model.Model;

public class SplashScreen extends BaseActivity {
  Button btnScan, btnLibrary ;
  TextView lblVersion, lblWelcomeMsg ;
  
  private OnClickListener btnScanHandler = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		Intent intent  = getIntent() ; 
		setResult(CONSTANTS.RESCODE_BTN_SCAN, intent) ;
		finish() ;
	}
  };
  
  private OnClickListener btnLibraryHandler = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		Intent intent  = getIntent() ; 
		setResult(CONSTANTS.RESCODE_BTN_LIBRARY, intent) ;
		finish() ;
	}
};
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Applies the fade animations to the transition into this screen.
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out) ; 
    setContentView(R.layout.act_stage);
    this.btnScan = (Button) this.findViewById(R.id.btnScanSplash) ;
    this.btnLibrary = (Button) this.findViewById(R.id.btnLibrarySplash) ;
    this.lblVersion = (TextView) this.findViewById(R.id.lblVersion) ;
    lblWelcomeMsg = (TextView) this.findViewById(R.id.lblWelcomeMsg) ;
    this.btnScan.setOnClickListener(btnScanHandler) ;
    this.btnLibrary.setOnClickListener(btnLibraryHandler) ;
    
    PackageInfo pInfo;
    String version = "";

    // versionName comes from the package manager. If the lookup fails, the version stays empty and
    // the label reads just Community followed by a space.
    try 
    {
        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        version = pInfo.versionName;
    } 
    catch (PackageManager.NameNotFoundException e)
    {
        Log.e("tag", e.getMessage());
    }
    
    this.lblVersion.setText("Community " + version);
        
    Model model = Model.getInstance() ; 
    // The welcome text is set only for a signed-in reader with a non-null entity and a non-empty
    // first name; otherwise the layout's own text stays.
    if (model.bSignedIn) {
    	if (model.readerEnt!=null && !model.readerEnt.firstname.equals("")) {
    		lblWelcomeMsg.setText("Welcome "+ model.readerEnt.firstname + " " + model.readerEnt.lastname) ;
    	}
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back ends the screen with RESULT_OK and the launching intent, and the event is still passed
    // to super afterwards.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Intent intent  = getIntent() ; 
	  setResult(RESULT_OK, intent) ;
	  finish() ;
     
    }
    return super.onKeyDown(keyCode, event);
  }
        
}
