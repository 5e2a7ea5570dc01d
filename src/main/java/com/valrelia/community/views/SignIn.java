/*
 * Sign-in screen that sends an email and password to the authentication web service and, on
 * success, stores the reader and returns RESULT_OK to its caller. Each request runs through a
 * ValreliaWS task. Before that, a listener is subscribed on Model under the same key that
 * ValreliaWS is given, and each listener unsubscribes itself when its event arrives. A
 * non-cancelable progress dialog covers the sign-in call, and every path of the response handler
 * dismisses it. A forgot-password dialog posts a separate request and reports the outcome in an
 * alert, while the back button returns RESULT_CANCELED.
 */
package com.valrelia.community.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelia.community.R;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.ReaderEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ValreliaWS;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SignIn extends BaseActivity {
	/**
	 * Id given to the email field that is built for the forgot-password dialog.
	 */
	private static final int TEXT_ID=0 ; 
    EditText txtEmail, txtPassword ;
    Button btnBack, btnSignIn ;
    TextView btnForgotPwd ;
    /**
     * onSignInHandler fills these from the sign-in response, except password, which is read from
     * the field when the request is sent; they are fields, so they keep their values between
     * attempts.
     */
    String    responseResult, password, readerid , firstname, lastname , email  ;
    ProgressDialog dialog ; 
	
	/**
	 * Lets the keyboard's Done action on the password field take the same path as tapping Sign In;
	 * returning true consumes every editor action, Done or not.
	 */
	private TextView.OnEditorActionListener keyBoardListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				btnSignIn.performClick() ;
			}
			return true;
		}
	};
	
	private OnClickListener btnForgotPwdhandler = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final EditText input = new EditText(SignIn.this);
			input.setId(TEXT_ID) ; 
			input.setBackgroundResource(R.drawable.rounded_edittext) ;
			input.setPadding(5,0, 0, 0) ;
			input.setHint("Please enter your email address") ;
			input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// The positive button gets a null listener here and its real one in onShow. A listener
			// attached through getButton replaces the builder's auto-dismiss, so the dialog stays
			// open when the email is rejected.
			final AlertDialog d = new AlertDialog.Builder(SignIn.this).setView(input).setTitle("Forgot Password").setCancelable(true).setPositiveButton("OK", null).
			setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					dialog.dismiss() ; 	
				}
			}).create() ; 
			d.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String email = input.getText().toString().trim() ;
							// The app type comes from two Model flags: publisher plus catalog
							// gives CATALOG, publisher alone gives PUBLISHER, and anything else
							// gives COMMUNITY. It is sent with an -Android suffix, e.g.
							// PUBLISHER-Android.
							String apptype = "" ; 
							if (Model.getInstance().isPublisherApp) {
								if (Model.getInstance().isCatalogApp) {
									apptype = "CATALOG" ;
								} else {
									apptype = "PUBLISHER" ; 
								}
							} else {
								apptype = "COMMUNITY" ;
							}
							if (!email.isEmpty() && Helper.isValidEmail(email) ) {
								// The listener is registered under FORGOTPWD, the same key given
								// to ValreliaWS, before the request is executed.
								Model.getInstance().subscribe("FORGOTPWD", onForgotPwdHandler) ;
								ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS, "FORGOTPWD") ;
								// htmlEncode escapes quotes, angle brackets and ampersands, so an
								// email containing them stays inside the quoted attribute value.
								String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><operation opcode=\"FORGOT_READER_PASSWORD\"><params email=\""
										+ TextUtils.htmlEncode(email) + "\" apptype=\"" + apptype + "-Android\" clientid=\""
										+ Model.getInstance().brandedClientId + "\"/></operation></request>" ;
								zws.execute(reqXml);
								// The dialog closes as soon as the request starts; the result
								// arrives later as a separate alert.
								d.dismiss() ;
							} else {
								Utils.displayAlert("Forgot Password", "Please enter a valid email address", SignIn.this);
							}
						}
					});
				}
			}); 
			d.show();
		}
	};
	
	private IEventListener onForgotPwdHandler = new IEventListener() {
		
		@Override
		public void onEventHandler(Object sender, EventData obj) {
			
		}
		
		@Override
		public void onEventHandler(EventData obj) {
			// The listener removes itself before handling, so it must be subscribed again for each
			// request, as the OK button does.
			Model.getInstance().unsubscribe("FORGOTPWD", onForgotPwdHandler);
			String result = "" ;
			try {
				// Reads the result attribute of the response's root element. Any parse failure
				// leaves result empty, which falls through to the failure alert; the comparison
				// below ignores case.
				result = Helper.loadXMLFromString(((WSData) obj).responseXml).getDocumentElement().getAttribute("result") ;
			} catch (Exception e) {
				e.printStackTrace() ;
			}
			if (result.equalsIgnoreCase("success"))
				Utils.displayAlert("Forgot Password", "Email sent successfully", SignIn.this);	
			else
				Utils.displayAlert("Forgot Password", "Email could not be sent, try again", SignIn.this);
		}
	};
	
	private OnClickListener btnBackHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent  = getIntent() ; 
			// Hands the launching intent back with RESULT_CANCELED so the caller can tell a
			// backed-out sign-in from a successful one.
			setResult(RESULT_CANCELED, intent) ;
			finish() ;
		}
	} ;
	
	private OnClickListener btnSignInHandler = new OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			// Only the email is checked here; an empty password is still sent.
			if (!txtEmail.getText().toString().trim().isEmpty()){
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hides the soft keyboard from the focused view before the progress dialog
				// appears.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Trying to SignIn
				if (Helper.isNetworkAvailable()) {
					SignIn.this.dialog = new ProgressDialog(SignIn.this);
					SignIn.this.dialog.setMessage("Validating your credentials...Please wait ");
					SignIn.this.dialog.setIndeterminate(true);
					// The dialog cannot be cancelled, so the user waits for the response; every
					// branch of onSignInHandler dismisses it.
					SignIn.this.dialog.setCancelable(false);
					SignIn.this.dialog.show();
					
					SignIn.this.password = SignIn.this.txtPassword.getText().toString().trim() ;
					// ANDROID_ID identifies the device to the service as deviceuid.
					String   deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
					Model.getInstance().subscribe("AUTHENTICATE", onSignInHandler) ; 
					ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "AUTHENTICATE") ; 
					// The request carries the escaped, trimmed email and password, the package
					// name with an -android suffix as appkey, and the device id.
					String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><operation opcode=\"AUTHENTICATE_READER\"><params email=\""
							+ TextUtils.htmlEncode(SignIn.this.txtEmail.getText().toString().trim()) + "\" password=\""
							+ TextUtils.htmlEncode(SignIn.this.txtPassword.getText().toString().trim()) + "\" appkey=\""
							+ getPackageName() + "-android\" deviceuid=\"" + deviceId
							+ "\" devicetype=\"Android\"/></operation></request>" ;
					zws.execute(reqXml);
				} else {
					Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", SignIn.this) ;
				}
			} else {
				Utils.displayAlert("Sign In", "Please provide email address", SignIn.this);
			}
			
		}
	};
	
	private IEventListener onSignInHandler = new IEventListener() {
		
		@Override
		public void onEventHandler(Object sender, EventData obj) {
			
		}
		
		@Override
		public void onEventHandler(EventData obj) {
			// The event is cast to WSData. An empty responseXml skips parsing and shows the
			// connection error.
			WSData data = (WSData)obj ;
			Model.getInstance().unsubscribe("AUTHENTICATE", onSignInHandler);
			
			if (!data.responseXml.isEmpty()) {
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		            factory.setNamespaceAware(true);
		            XmlPullParser xpp = factory.newPullParser();
		            xpp.setInput( new StringReader(data.responseXml));
		            // Walks the response with a pull parser and looks only at start tags. The
		            // first attribute of response, whatever its name, becomes responseResult, and
		            // reader supplies the reader fields by attribute name. A later tag with the
		            // same name overwrites earlier values.
		            int eventType = xpp.getEventType(); 
		            while (eventType != XmlPullParser.END_DOCUMENT) { 
		             if(eventType == XmlPullParser.START_TAG) {
                        	Log.i("Start tag ",xpp.getName());
                        	if (xpp.getName().equals("response")) {
								SignIn.this.responseResult = xpp.getAttributeValue(0) ; 
							} else if (xpp.getName().equals("reader")) {
								SignIn.this.readerid = xpp.getAttributeValue(null, "readerid") ;
								SignIn.this.firstname  = xpp.getAttributeValue(null, "firstname") ;
								SignIn.this.lastname  = xpp.getAttributeValue(null, "lastname") ;
								SignIn.this.email  = xpp.getAttributeValue(null, "email") ;
							} 
                    }
                    eventType = xpp.next(); 
             }
		            System.out.println("End document");

					// If responseResult is null, this call throws and the catch block shows the
					// connection error. Unlike the forgot-password check, this comparison is
					// case-sensitive.
					if (SignIn.this.responseResult.equals("success")) {
						// Success also needs a non-empty readerid; otherwise the same
						// invalid-credentials alert is shown.
						if ( SignIn.this.readerid != null && !SignIn.this.readerid.equals("")) { // Sign In successful
							// The entity stores the password read at click time together with the
							// parsed reader details.
							ReaderEntity re = new ReaderEntity(SignIn.this.email, SignIn.this.firstname,SignIn.this.lastname,SignIn.this.password, "", SignIn.this.readerid, 1, 1) ;
							// The reader is persisted, flagged as signed in and made current on
							// Model before RESULT_OK is returned.
							Model.getInstance().facade.saveReader(re);
							Model.getInstance().bSignedIn = true;
							Model.getInstance().setReader(re);
							
							Intent intent  = getIntent() ; 
							setResult(RESULT_OK, intent) ;
							SignIn.this.dialog.dismiss();
							finish() ;
						}
						else { // Should not come to this block. Just incase
							Model.getInstance().bSignedIn = false;
							Utils.displayAlert("Error", "Invalid username or password", SignIn.this) ;
							SignIn.this.dialog.dismiss();
						}
					} else { // Sign in failed so display appropriate message to the user
						Model.getInstance().bSignedIn = false;
						Utils.displayAlert("Error", "Invalid username or password", SignIn.this) ;
						SignIn.this.dialog.dismiss();
					}
				} catch (Exception e) {
					// Any parser or reader failure dismisses the dialog and reports a connection
					// error rather than invalid credentials.
					e.printStackTrace() ; 
					SignIn.this.dialog.dismiss();
					Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", SignIn.this) ;
				}
			} else {
				SignIn.this.dialog.dismiss();
				Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", SignIn.this) ;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sign_in);
        this.txtEmail = (EditText) findViewById(R.id.txtEmailSignIn) ; 
        this.txtPassword = (EditText) findViewById(R.id.txtPasswordSignIn) ;
        // The password field keeps the default typeface while the transformation masks its
        // characters.
        this.txtPassword.setTypeface(Typeface.DEFAULT);
    	this.txtPassword.setTransformationMethod(new PasswordTransformationMethod());
        this.btnForgotPwd = (TextView) findViewById(R.id.btnForgotPassword) ;
        this.btnSignIn = (Button) findViewById(R.id.btnSignInSignIn) ;
        this.btnBack = (Button) findViewById(R.id.btnBackSignIn) ;
        this.btnForgotPwd.setOnClickListener(btnForgotPwdhandler);
        this.btnSignIn.setOnClickListener(btnSignInHandler);
        this.btnBack.setOnClickListener(btnBackHandler);
        // Wires the Done key on the password keyboard to the sign-in button.
        this.txtPassword.setOnEditorActionListener(keyBoardListener);
    }
		        
}
