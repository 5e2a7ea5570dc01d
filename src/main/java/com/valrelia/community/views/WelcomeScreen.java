/*
 * Entry screen for readers who are not signed in. It opens SignIn or Register for a result and,
 * once either returns RESULT_OK, finishes itself with RESULT_OK. The hardware back key is
 * swallowed, so back does not leave this screen.
 */
package com.valrelia.community.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;

public class WelcomeScreen extends BaseActivity {
	Button btnSignin, btnRegister ; 
	/**
	 * Result data handed back to the caller: the launching intent on a fresh start, or a new empty
	 * Intent when the screen is restored from saved state.
	 */
	Intent intent ;
	
	private OnClickListener btnSigninHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WelcomeScreen.this, SignIn.class) ; 
			// The request codes let onActivityResult tell which screen returned.
			startActivityForResult(intent, CONSTANTS.SCREEN_LOGIN) ;
		}
	} ;

	private OnClickListener btnRegisterHandler = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WelcomeScreen.this, Register.class) ; 
			startActivityForResult(intent, CONSTANTS.SCREEN_REGISTER) ;
		}
	} ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome_screen);
        this.btnSignin = (Button) findViewById(R.id.btnSigninWelcome) ;
        this.btnRegister = (Button) findViewById(R.id.btnRegisterWelcome) ;
        this.btnSignin.setOnClickListener(btnSigninHandler);
        this.btnRegister.setOnClickListener(btnRegisterHandler);
        if(savedInstanceState == null){
	    	this.intent = getIntent();
		}
		else {
    	    this.intent = new Intent();
		}
    }
    
    @Override
	protected void onActivityResult(int activityCode, int resultCode,Intent data) {
		
		// Only a RESULT_OK from either screen ends this one; a cancelled sign-in or registration
		// leaves it open.
		switch (activityCode) {
		case CONSTANTS.SCREEN_LOGIN:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, intent) ;
				finish() ;
			}
		case CONSTANTS.SCREEN_REGISTER:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, intent) ;
				finish() ;
			}
			break;
		default:
			break;
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
	   // Returning false without calling super keeps back from closing the screen.
	   return false ; 
      }
       return super.onKeyDown(keyCode, event);
    }
        
}
