/*
 * Lets a new user register: the click handler checks that the email is not blank, that both
 * passwords match and that the email is valid, then sends a SIGN_UP XML request through ValreliaWS
 * and shows a blocking progress dialog. The reply arrives as a "SIGNUP" event from Model and is
 * handled by onRegisterHandler, which parses it with a pull parser. On success it saves and signs
 * in the reader and returns RESULT_OK; otherwise it shows an alert. The handler must be subscribed
 * before the request runs, and it unsubscribes itself when called. The terms and privacy note is
 * built as HTML whose links open in an in-app web dialog.
 */
package com.valrelia.community.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelia.community.CONSTANTS;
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

public class Register extends BaseActivity {

	EditText txtEmail;
	EditText txtPassword;
	EditText txtPasswordVrf;
	EditText txtFirstName;
	EditText txtLastName;
	/**
	 * Apart from the local email inside the click handler, these fields are filled by
	 * onRegisterHandler from the reply's response, reader and error tags. password is the
	 * exception: it is set when the request is sent and later stored with the reader.
	 */
	String email, password, passwordvrf, firstname, lastname, message, responseResult;
	String readerid;
	/**
	 * The click handler creates this dialog for each request, and onRegisterHandler dismisses it
	 * on every outcome, so the handler expects a request to have shown it first.
	 */
	ProgressDialog dialog;
	Button btnRegister;
	Button btnRegCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register_screen);

		txtEmail = (EditText) findViewById(R.id.txtEmailRegister);

		txtPassword = (EditText) findViewById(R.id.txtPasswordRegister);
		// Resets both password fields to the default typeface so they look like the other inputs.
		txtPassword.setTypeface(Typeface.DEFAULT);
		txtPasswordVrf = (EditText) findViewById(R.id.txtPasswordVrfRegister);
		txtPasswordVrf.setTypeface(Typeface.DEFAULT);
		txtFirstName = (EditText) findViewById(R.id.txtFirstNameRegister);
		txtLastName = (EditText) findViewById(R.id.txtLastNameRegister);
		btnRegister = (Button) findViewById(R.id.btnRegisterRegister);
		btnRegCancel = (Button) findViewById(R.id.btnCancelRegister);
		btnRegister.setOnClickListener(btnRegisterHandler);
		btnRegCancel.setOnClickListener(btnRegCancelHandler);
		TextView noteView = (TextView) findViewById(R.id.agreePolicyRegister);
		// Each link is the base URL from Model with ?t= and the branded client id appended;
		// setTextViewHTML then turns the anchors into in-app links.
		String termNPrivacy = "By clicking Register, you indicate that you have read and agreed to the "
				+ "<a href='"
				+ Model.getInstance().TERMS_OF_SERVICE
				+ "?t="
				+ Model.getInstance().brandedClientId
				+ "'>Terms of Use</a> "
				+ "and "
				+ "<a href='"
				+ Model.getInstance().PRIVACY_POLICY
				+ "?t="
				+ Model.getInstance().brandedClientId
				+ "'>Privacy Policy</a>. ";
		
		setTextViewHTML(noteView,termNPrivacy);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Field contents, including both passwords, are stored under fixed keys that
		// onRestoreInstanceState reads back, so the key strings in the two methods must match
		// exactly.
		outState.putString("Email", txtEmail.getText().toString());
		outState.putString("Password", txtPassword.getText().toString());
		outState.putString("Vrfpassword", txtPasswordVrf.getText().toString());
		outState.putString("Firstname", txtFirstName.getText().toString());
		outState.putString("Lastname", txtLastName.getText().toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// A missing key gives null from getString, and setText(null) leaves that field empty.
		if (savedInstanceState != null) {
			txtEmail.setText(savedInstanceState.getString("Email"));
			txtPassword.setText(savedInstanceState.getString("Password"));
			txtPasswordVrf.setText(savedInstanceState.getString("Vrfpassword"));
			txtFirstName.setText(savedInstanceState.getString("Firstname"));
			txtLastName.setText(savedInstanceState.getString("Lastname"));

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the SIGNUP subscription in case the activity ends before any reply arrives; the
		// handler also removes itself when it runs.
		Model.getInstance().unsubscribe("SIGNUP", onRegisterHandler);
	}

	private View.OnClickListener btnRegCancelHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Returns the starting intent with RESULT_CANCELED so the caller can tell that the
			// user backed out.
			Intent intent = getIntent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}

	};

	private View.OnClickListener btnRegisterHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Only the email field is checked for being blank; empty name fields pass into the
			// request as empty attributes.
			if (!txtEmail.getText().toString().trim().isEmpty()) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// This local email shadows the field of the same name; the field is set only from
				// the server's reply.
				String email = txtEmail.getText().toString().trim();

				// Both checks must pass before a request is sent. The else branch tests them again
				// in the same order, so when both fail only the password mismatch is reported.
				if (txtPassword.getText().toString()
						.equals(txtPasswordVrf.getText().toString())
						&& Utils.isValidEmailAddress(email)) {
					password = txtPassword.getText().toString();

					// The handler is subscribed before the request runs, so it is in place
					// whenever the SIGNUP response is published while this screen lives.
					Model.getInstance().subscribe("SIGNUP",
							onRegisterHandler);
					// ValreliaWS is built with the same SIGNUP string that the handler is
					// subscribed under.
					ValreliaWS zws = new ValreliaWS(
							Model.getInstance().PUBLISHINGWS, "SIGNUP");
					// user input is escaped before being placed into XML attributes
					final String reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<request>"
							+ "<operation opcode=\"SIGN_UP\">"
							+ "<params "
							+ "firstname=\""
							+ TextUtils.htmlEncode(txtFirstName.getText().toString())
							+ "\" lastname=\""
							+ TextUtils.htmlEncode(txtLastName.getText().toString())
							+ "\" companyname=\""
							+ ""
							+ "\" email=\""
							+ TextUtils.htmlEncode(email)
							+ "\" password=\""
							+ TextUtils.htmlEncode(txtPassword.getText().toString())
							+ "\" appkey=\""
							+ Helper.getAppKey()
							+ "\" apptype=\""
							+ Helper.getAppType()
							+ "\" clientid=\""
							+ Model.getInstance().brandedClientId
							+ "\" deviceuid=\""
							+ Helper.getDeviceID()
							+ "\" devicetype=\""
							+ Helper.getDeviceType()
							+ "\"/>"
							+ "</operation>" + "</request>";

					zws.execute(reqXml);

					dialog = new ProgressDialog(Register.this);
					dialog.setMessage("Registering user... Please wait ");
					dialog.setIndeterminate(true);
					// The dialog cannot be cancelled by the user. It is dismissed when the reply
					// has been handled, before the activity finishes on success.
					dialog.setCancelable(false);
					dialog.show();
				} else {
					if (!txtPassword.getText().toString()
							.equals(txtPasswordVrf.getText().toString())) {
						// A failed check also clears the shared signed-in flag.
						Model.getInstance().bSignedIn = false;
						Utils.displayAlert("Error",
								"Passwords do not match, try again", Register.this);
					} else if (!Utils.isValidEmailAddress(email)) {
						Model.getInstance().bSignedIn = false;
						Utils.displayAlert("Error",
								"Invalid Email ID, try again", Register.this);
					}
				}
			} else {
				// A blank email stops the attempt before any validation or request.
				Utils.displayAlert("Register",
						"Please fill mandatory fields", Register.this);
			}
		}
	};

	/**
	 * Receives the SIGNUP reply as WSData and unsubscribes first, so a later SIGNUP event does not
	 * reach this screen again. It then walks the reply and decides the result from the response
	 * attribute and a non-empty readerid.
	 */
	private IEventListener onRegisterHandler = new IEventListener() {
		@Override
		public void onEventHandler(EventData obj) {

			System.out.println("======entered onRegisterHandler");
			WSData data = (WSData) obj;
			ReaderEntity re;

			Model.getInstance().unsubscribe("SIGNUP",	onRegisterHandler);

			try {

				System.out.println("======entered onRegisterHandler try");
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(data.responseXml));
				int eventType = xpp.getEventType();

				// Each pass handles one parser event; only START_TAG events change state, and the
				// other branches only log.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					System.out.println("======entered onRegisterHandler while"
							+ xpp.getName() + "xpp.getName()");
					if (eventType == XmlPullParser.START_DOCUMENT) {
						System.out.println("======XmlPullParser.START_DOCUMENT"
								+ xpp.getName() + "xpp.getName()");
					} else if (eventType == XmlPullParser.START_TAG) {
						System.out.println("======XmlPullParser.START_TAG"
								+ xpp.getName() + "xpp.getName()");
						Log.i("Start tag ", xpp.getName());
						if (xpp.getName().equals("response")) {
							// Takes the response tag's first attribute by position, whatever its
							// name; the success test below compares it with "success".
							responseResult = xpp.getAttributeValue(0);
						}

						else if (xpp.getName().equals("reader")) {

							// Reader attributes are read by name with no namespace; any attribute
							// that is absent comes back null.
							readerid = xpp.getAttributeValue(null, "readerid");
							firstname = xpp.getAttributeValue(null, "firstname");
							lastname = xpp.getAttributeValue(null, "lastname");
							email = xpp.getAttributeValue(null, "email");
							System.out.println("User Entries" + readerid
									+ firstname + lastname + email);
						}

						else if (xpp.getName().equals("error")) {
							System.out.println("======else part" + xpp.getName()
									+ "xpp.getName()");
							// Kept for the alert shown when the reply is not a success.
							message = xpp.getAttributeValue(null, "message");
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						System.out.println("======XmlPullParser.END_TAG"
								+ xpp.getName() + "xpp.getName()");
					} else if (eventType == XmlPullParser.TEXT) {

						System.out.println("======XmlPullParser.TEXT"
								+ xpp.getName() + "xpp.getName()");
					}
					eventType = xpp.next();
				}
				System.out.println("End document");

				System.out.println("======register.class======"
						+ responseResult);
				// Success needs both conditions: for example, a result of success with readerid=""
				// still goes to the error branch.
				if ((responseResult.equals("success"))
						&& (readerid != null && !readerid.equals(""))) {
					// The reader combines the reply's fields with the password that was set when
					// the request was sent.
					re = new ReaderEntity(email, firstname, lastname, password,
							"", readerid, 1, 1);
					Model.getInstance().facade.saveReader(re);
					Model.getInstance().bSignedIn = true;
					Model.getInstance().setReader(re);
					// The sign-up event is tracked only outside the publisher app, after the
					// reader has been set, using Model's readerId and branded client id.
					if (!Model.getInstance().isPublisherApp) {
						Model.getInstance().eventTracker.track(
								CONSTANTS.EVENT_SIGN_UP, "",
								Model.getInstance().readerId,
								Model.getInstance().brandedClientId, "0", "0",
								"", "", "", "0",
								Model.getInstance().brandedClientId);
					}
					// RESULT_OK with the starting intent tells the caller that registration
					// succeeded; the dialog is dismissed before finish.
					Intent intent = getIntent();
					setResult(RESULT_OK, intent);
					dialog.dismiss();
					finish();
				} else {

					// On failure the error tag's message is shown; if the reply had no error tag,
					// message keeps whatever value it held before.
					Model.getInstance().bSignedIn = false;
					Utils.displayAlert("Error", message, Register.this);
					dialog.dismiss();

				}

			} catch (Exception e) {
				// Any exception while parsing or processing the reply ends here with a connection
				// alert, and the dialog is still dismissed so the form can be used again.
				e.printStackTrace();
				Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", Register.this);
				dialog.dismiss();
			}
		}

		// This overload is empty; all handling is in the one-argument form.
		@Override
		public void onEventHandler(Object sender, EventData obj) {

		}

	};

	/**
	 * Replaces one URLSpan with a ClickableSpan over the same range that opens the link's URL in a
	 * dialog inside the app.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder,
			final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				System.out.println("link clicked");
				final Dialog d = new Dialog(Register.this,R.style.DialogTheme);
				d.setContentView(R.layout.dialog_webview);
				WebView wb = (WebView) d.findViewById(R.id.webviewDialog);
				wb.getSettings().setJavaScriptEnabled(true);
				wb.loadUrl(span.getURL());
				// The dialog ignores outside touches, and setCancelable(false) also blocks the
				// usual Back behaviour, so the key listener below dismisses it on Back and the
				// dismiss button closes it.
				d.setCancelable(false);
				d.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						boolean bReturn = false;
						if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
							arg0.dismiss(); 
							bReturn = true;
						}
						return bReturn;
					}
				});
				View btnDismiss = d.findViewById(R.id.dismissDialog);
				btnDismiss.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						d.dismiss();
						
					}
				});
				d.show();
			}
		};
		// The new span takes the same start, end and flags; the original URLSpan is removed so
		// that only the in-app dialog handles a tap.
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	/**
	 * Html.fromHtml turns each anchor into a URLSpan, and each one is swapped for an in-app
	 * clickable span before the text is set.
	 */
	protected void setTextViewHTML(TextView text, String html) {
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(),
				URLSpan.class);
		for (URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		text.setText(strBuilder);
		text.setLinksClickable(true);
		// LinkMovementMethod is what delivers taps to the clickable spans.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
