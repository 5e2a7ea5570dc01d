/*
 * Covers the account screens reached from the splash Stage: registration, sign-in, the password
 * reminder, silent sign-in on the next start, deep links and QR codes, and the settings dialogs
 * for user info and log out. The @Before method gives each test a new user. Later launches are
 * simulated with Screens.newProcess followed by a fresh launch. A local HTTP server that answers
 * every request with the same HTML page replaces a web service address, to check that such replies
 * raise the connection-error alert and leave the screens usable. Results are checked both in the
 * app's model and on the test platform.
 */
package com.valrelia.community.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.SettingsUtils;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.model.Model;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final String EMAIL = "ann@reader.example";
	/**
	 * The email parameter is left open; each test appends an address. As the tests check, the link
	 * opens document 204.
	 */
	private static final String LINK = "http://127.0.0.1:8391/qr.php?d=204&c=2&s=1&email=";
	/**
	 * The exact alert text for a failed connection, including its line break.
	 */
	private static final String CONNECTION_ERROR = "Encountered error while \n connecting to server";

	@Before
	public void newUser() throws Exception {
		Screens.newUser();
	}

	/**
	 * Goes from the splash to the welcome screen, then to sign-in; each follow returns the
	 * activity the previous screen started.
	 */
	private static Activity signInScreen(Stage stage) throws Exception {
		Screens.click(stage, R.id.btnLibrarySplash);
		Activity welcome = Screens.follow(stage);
		Screens.click(welcome, R.id.btnSigninWelcome);
		return Screens.follow(welcome);
	}

	/** The address of a Wi-Fi sign-in page that answers every request with its HTML, as a hotel's network does. */
	private static String wifiSignInPage() throws IOException {
		// Binding to port 0 lets the system choose a free port, which is read back for the
		// returned address.
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", exchange -> {
			byte[] html = "<html><body>Sign in to use the Wi-Fi<br></body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, html.length);
			exchange.getResponseBody().write(html);
			exchange.close();
		});
		page.start();
		return "http://127.0.0.1:" + page.getAddress().getPort() + "/";
	}

	/** Registers Ann, then starts the app again as a new process with her stored. */
	private static Stage registeredAndRestarted() throws Exception {
		// Registers from a fresh launch, then starts over in a new process so the next launch
		// finds Ann stored.
		Screens.register(Screens.launch(), EMAIL, "secret", "Ann", "Reader");
		Screens.newProcess();
		return Screens.launch();
	}

	@Test
	public void registerLandsOnTheHomeScreenAndBadInputGivesAlerts() throws Exception {
		Stage stage = Screens.launch();
		Screens.click(stage, R.id.btnLibrarySplash);
		Activity welcome = Screens.follow(stage);
		Screens.click(welcome, R.id.btnRegisterWelcome);
		Activity register = Screens.follow(welcome);
		// An address without an @ is refused with an alert before any request is made.
		Screens.type(register, R.id.txtEmailRegister, "ann at reader");
		Screens.click(register, R.id.btnRegisterRegister);
		assertEquals("Invalid Email ID, try again", Screens.alert());
		Screens.type(register, R.id.txtEmailRegister, EMAIL);
		Screens.type(register, R.id.txtPasswordRegister, "secret");
		// A verify password that differs from the first gives the mismatch alert.
		Screens.type(register, R.id.txtPasswordVrfRegister, "secrets");
		Screens.click(register, R.id.btnRegisterRegister);
		assertEquals("Passwords do not match, try again", Screens.alert());
		Screens.type(register, R.id.txtPasswordVrfRegister, "secret");
		// The registration service is pointed at the sign-in page, so the register request gets
		// HTML instead of a reply.
		Model.getInstance().PUBLISHINGWS = wifiSignInPage();
		Screens.click(register, R.id.btnRegisterRegister);
		// The error alert is only read after the progress dialog has closed.
		Screens.idleUntil("the error", () -> !((Register) register).dialog.isShowing());
		assertEquals(CONNECTION_ERROR, Screens.alert());
		// The failed attempt left no reader on the platform.
		assertEquals(null, PlatformServer.platform().reader(EMAIL));

		// Starting over as a new user so the second registration goes through the real platform.
		Screens.newUser();
		Screens.register(Screens.launch(), EMAIL, "secret", "Ann", "Reader");
		assertEquals("Ann", PlatformServer.platform().reader(EMAIL).get("firstname"));
		assertEquals(EMAIL, Model.getInstance().readerEnt.email);
		assertTrue(Model.getInstance().bSignedIn);
	}

	@Test
	public void signInLandsOnTheHomeScreenAndBadInputGivesAlerts() throws Exception {
		registeredAndRestarted();
		// Removing the stored reader means the restarted app cannot sign in silently and must go
		// through the sign-in screen.
		Model.getInstance().facade.deleteReader();
		Screens.newProcess();
		Stage stage = Screens.launch();
		Screens.click(stage, R.id.btnLibrarySplash);
		Activity welcome = Screens.follow(stage);
		Screens.click(welcome, R.id.btnSigninWelcome);
		final Activity signIn = Screens.follow(welcome);

		// With the email field empty, the alert comes before any request.
		Screens.click(signIn, R.id.btnSignInSignIn);
		assertEquals("Please provide email address", Screens.alert());
		Screens.type(signIn, R.id.txtEmailSignIn, EMAIL);
		Screens.type(signIn, R.id.txtPasswordSignIn, "wrong");
		Screens.click(signIn, R.id.btnSignInSignIn);
		Screens.idleUntil("the refusal", () -> "Invalid username or password".equals(Screens.alert()));
		// A refused sign-in keeps the screen open for another try.
		assertFalse(signIn.isFinishing());

		Screens.type(signIn, R.id.txtPasswordSignIn, "secret");
		// The real address is saved so it can be restored after the HTML reply has been seen.
		String platform = Model.getInstance().ZOOMIFIERWS;
		Model.getInstance().ZOOMIFIERWS = wifiSignInPage();
		Screens.click(signIn, R.id.btnSignInSignIn);
		Screens.idleUntil("the error", () -> !((SignIn) signIn).dialog.isShowing());
		assertEquals(CONNECTION_ERROR, Screens.alert());
		// Restored, so the next attempt reaches the platform and succeeds.
		Model.getInstance().ZOOMIFIERWS = platform;
		Screens.click(signIn, R.id.btnSignInSignIn);
		Screens.idleUntil("the sign-in", () -> signIn.isFinishing());
		// Each screen's result is passed back up the chain, welcome first and then Stage, which
		// then starts the home screen.
		Screens.returnResult(signIn, welcome);
		Screens.returnResult(welcome, stage);
		assertTrue(Screens.follow(stage) instanceof HomeScreen);
		assertEquals("Ann", Model.getInstance().readerEnt.firstname);
	}

	@Test
	public void forgotPasswordReachesThePlatform() throws Exception {
		registeredAndRestarted();
		Model.getInstance().facade.deleteReader();
		Screens.newProcess();
		Activity signIn = signInScreen(Screens.launch());
		// An unknown address is refused, and the final check shows it left nothing in the
		// platform's reminders.
		askForReminder(signIn, "bob@reader.example");
		Screens.idleUntil("the refusal", () -> "Email could not be sent, try again".equals(Screens.alert()));
		askForReminder(signIn, EMAIL);
		Screens.idleUntil("the reminder", () -> "Email sent successfully".equals(Screens.alert()));
		// Only Ann's address was recorded, once.
		assertEquals(Arrays.asList(EMAIL), PlatformServer.platform().reminders());
	}

	private static void askForReminder(Activity signIn, String email) {
		Screens.click(signIn, R.id.btnForgotPassword);
		// The dialog's text field has the id held in SignIn's static TEXT_ID, which is read by
		// reflection.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(ReflectionHelpers.getStaticField(SignIn.class, "TEXT_ID"))).setText(email);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aWifiSignInPageInPlaceOfTheRepliesLeavesTheSplashUsable() throws Exception {
		Screens.register(Screens.launch(), EMAIL, "secret", "Ann", "Reader");
		Screens.newProcess();
		final String page = wifiSignInPage();
		// The address is replaced from the SYSTEM_CONFIGURED event, raised during the new
		// process's start, and not before the launch.
		Model.getInstance().subscribe("SYSTEM_CONFIGURED", new IEventListener() {
			public void onEventHandler(EventData data) {
				Model.getInstance().ZOOMIFIERWS = page;
			}

			// The two-argument form is left empty.
			public void onEventHandler(Object sender, EventData data) {
			}
		});
		// Stage is launched with a cid extra, so it also asks about document 204 and gets the HTML
		// page instead.
		final Stage stage = Robolectric.buildActivity(Stage.class, new Intent().putExtra("cid", "204")).setup().get();
		// The splash dialog must both have been created and have closed, leaving the "Library"
		// text visible.
		Screens.idleUntil("the splash", () -> stage.dialogStagestart != null && !stage.dialogStagestart.isShowing());
		assertTrue(Screens.visibleTexts(stage.getWindow().getDecorView()).contains("Library"));

		Activity handler = Robolectric.buildActivity(URLHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + EMAIL))).setup().get();
		// The intent that URLHandler started is delivered to the running Stage; the link's dialog
		// must still close when its reply is HTML.
		ReflectionHelpers.callInstanceMethod(stage, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(handler).getNextStartedActivity()));
		Screens.idleUntil("the link's reply", () -> !stage.dialogURLLaunch.isShowing());
	}

	@Test
	public void nextStartSignsInSilentlyAndKeepsTheSettings() throws Exception {
		HomeScreen home = Screens.register(Screens.launch(), EMAIL, "secret", "Ann", "Reader");
		SettingsUtils.settingshandler(home);
		// Clicking enableCaching sets the stored reader's enable flag to 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.enableCaching).performClick();
		assertEquals(0, Model.getInstance().facade.getReader().enable);
		Screens.newProcess();
		final Stage stage = Screens.launch();
		Screens.idleUntil("the silent sign-in", () -> Model.getInstance().bSignedIn);
		// The welcome text joins the stored first and last name.
		assertTrue(Screens.visibleTexts(stage.getWindow().getDecorView()).contains("Welcome Ann Reader"));
		// The caching setting survived the restart.
		assertEquals(0, Model.getInstance().facade.getReader().enable);
		Screens.click(stage, R.id.btnLibrarySplash);
		assertTrue(Screens.follow(stage) instanceof HomeScreen);
	}

	@Test
	public void deepLinkOpensItsDocument() throws Exception {
		Stage stage = Screens.launch();
		Screens.register(stage, EMAIL, "secret", "Ann", "Reader");
		Activity handler = Robolectric.buildActivity(URLHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + EMAIL))).setup().get();
		Intent toStage = shadowOf(handler).getNextStartedActivity();
		// With only FLAG_ACTIVITY_REORDER_TO_FRONT set, an existing Stage is brought forward
		// instead of a second one being created.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, toStage.getFlags());
		ReflectionHelpers.callInstanceMethod(stage, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, toStage));
		assertOpens(Screens.follow(stage), "204");
		// Following the link also adds document 204 to the reader's library on the platform.
		assertTrue(PlatformServer.platform().library(EMAIL).contains("204"));

		// the home screen asks the splash for the scanner, whose QR code is the same link
		shadowOf(stage).receiveResult(new Intent(stage, HomeScreen.class), CONSTANTS.RESCODE_BTN_SCAN, null);
		// The scanner is whatever Stage started after being handed RESCODE_BTN_SCAN; its result
		// carries the same link in SCAN_RESULT.
		Intent scanner = shadowOf(stage).getNextStartedActivity();
		shadowOf(stage).receiveResult(scanner, CONSTANTS.RESCODE_QRCODE, new Intent().putExtra("SCAN_RESULT", LINK + EMAIL));
		assertOpens(Screens.follow(stage), "204");
	}

	@Test
	public void deepLinkForANewEmailMakesItsAccount() throws Exception {
		Activity handler = Robolectric.buildActivity(URLHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "bob@reader.example"))).setup().get();
		Intent toStage = shadowOf(handler).getNextStartedActivity();
		// A cold Stage built from the link's intent, with no reader signed in.
		final Stage coldStage = Robolectric.buildActivity(Stage.class, toStage).setup().get();
		Screens.idleUntil("the new account", () -> shadowOf(coldStage).peekNextStartedActivity() != null);
		// The account made from the link has an empty password on the platform.
		assertEquals("", PlatformServer.platform().reader("bob@reader.example").get("password"));
		assertOpens(Screens.follow(coldStage), "204");
	}

	/**
	 * Waits for the given activity to start something, then checks that it is ImageViewer carrying
	 * the expected docid.
	 */
	private static void assertOpens(final Activity home, String docId) {
		Screens.idleUntil("the document", () -> shadowOf(home).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(home).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(docId, viewer.getStringExtra("docid"));
	}

	@Test
	public void settingsChangeNameAndPasswordAndLogOut() throws Exception {
		Stage stage = Screens.launch();
		HomeScreen home = Screens.register(stage, EMAIL, "secret", "Ann", "Reader");
		SettingsUtils.settingshandler(home);
		Dialog settings = ShadowDialog.getLatestDialog();
		// The log-out button shows the signed-in email followed by " [Log Out]".
		assertEquals(EMAIL + " [Log Out]", ((TextView) settings.findViewById(R.id.btnLogout)).getText().toString());

		settings.findViewById(R.id.btnUserInfo).performClick();
		final Dialog userInfo = ShadowDialog.getLatestDialog();
		// The current password alone changes nothing.
		((EditText) userInfo.findViewById(R.id.editCurrentpassword)).setText("secret");
		// With no new password given, the stored password stays as it was.
		userInfo.findViewById(R.id.btnSaveUserInfo).performClick();
		assertEquals("secret", Model.getInstance().facade.getReader().password);
		((EditText) userInfo.findViewById(R.id.editFirstname)).setText("Anne");
		((EditText) userInfo.findViewById(R.id.editCurrentpassword)).setText("wrong");
		((EditText) userInfo.findViewById(R.id.editNewpassword)).setText("better");
		((EditText) userInfo.findViewById(R.id.editVerifyNewpassword)).setText("better");
		userInfo.findViewById(R.id.btnSaveUserInfo).performClick();
		// A wrong current password stops the save with this alert.
		assertEquals("Incorrect Old Password", Screens.alert());

		((EditText) userInfo.findViewById(R.id.editCurrentpassword)).setText("secret");
		userInfo.findViewById(R.id.btnSaveUserInfo).performClick();
		// The platform gets the new password first; the dialog closes after, and the first name
		// typed earlier is saved with it.
		Screens.idleUntil("the change", () -> "better".equals(PlatformServer.platform().reader(EMAIL).get("password")));
		Screens.idleUntil("the change", () -> !userInfo.isShowing());
		assertEquals("Anne", PlatformServer.platform().reader(EMAIL).get("firstname"));
		// The stored reader is updated to match the platform.
		assertEquals("better", Model.getInstance().facade.getReader().password);

		SettingsUtils.settingshandler(home);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLogout).performClick();
		Intent toStage = shadowOf(home).getNextStartedActivity();
		// Log-out reaches Stage as an intent with the Logout extra set to "YES".
		assertEquals("YES", toStage.getStringExtra("Logout"));
		ReflectionHelpers.callInstanceMethod(stage, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, toStage));
		// Stage sends the user to the welcome screen, and the stored reader is gone.
		assertTrue(Screens.follow(stage) instanceof WelcomeScreen);
		assertEquals(null, Model.getInstance().facade.getReader());
	}
}
