package com.valrelia.community;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.DownloadManager;
import com.valrelia.community.foundation.network.FileCacheManager;
import com.valrelia.community.views.HomeScreen;
import com.valrelia.community.views.Stage;
import com.valrelia.community.views.homescreen.LibraryCell;

import platform.PlatformServer;

/**
 * Runs the app's screens under Robolectric the way a device would: loops until the expected state
 * shows, starts the activities the app asks for, and reads or pictures what is on screen.
 */
public final class Screens {

	private Screens() {
	}

	/** Ends the downloads of the running app and forgets its singletons, as a new process would. */
	public static void newProcess() throws ReflectiveOperationException {
		Model model = Model.getInstance();
		if (model.cacheMgr != null) {
			model.bgDownloadEnabled = false;
			model.cacheMgr.clearForegroundQueue();
			model.cacheMgr.clearBackgroundQueue();
			// A download under way ends in the process that started it: its task runs in turn
			// with the app's other serial tasks, so the marker runs once they have all ended.
			final CountDownLatch ended = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
			idleUntil("the downloads under way", () -> ended.getCount() == 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		forget(Model.class, "instance");
		forget(FileCacheManager.class, "sharedMgr");
		forget(DownloadManager.class, "bgdownloadMgr");
	}

	private static void forget(Class<?> type, String field) throws ReflectiveOperationException {
		Field instance = type.getDeclaredField(field);
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A clean platform server and a new process of the app, as for a new user. */
	public static void newUser() throws Exception {
		PlatformServer.start();
		PlatformServer.reset();
		newProcess();
	}

	/** Starts the app as the launcher does and waits until Stage has shown the splash or moved on. */
	public static Stage launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final Stage stage = Robolectric.buildActivity(Stage.class, launcher).setup().get();
		idleUntil("the splash", () -> ((TextView) stage.findViewById(R.id.lblVersion)).length() > 0
				|| shadowOf(stage).peekNextStartedActivity() != null);
		return stage;
	}

	/**
	 * Registers a new reader from the splash as a user does (Library, Register), and returns the
	 * home screen that Stage opens then, before its contents are in.
	 */
	public static HomeScreen register(Stage stage, String email, String password, String firstName, String lastName)
			throws ClassNotFoundException {
		click(stage, R.id.btnLibrarySplash);
		Activity welcome = follow(stage);
		click(welcome, R.id.btnRegisterWelcome);
		final Activity register = follow(welcome);
		type(register, R.id.txtEmailRegister, email);
		type(register, R.id.txtPasswordRegister, password);
		type(register, R.id.txtPasswordVrfRegister, password);
		type(register, R.id.txtFirstNameRegister, firstName);
		type(register, R.id.txtLastNameRegister, lastName);
		click(register, R.id.btnRegisterRegister);
		idleUntil("the sign-up", () -> register.isFinishing());
		returnResult(register, welcome);
		returnResult(welcome, stage);
		return (HomeScreen) follow(stage);
	}

	/** A new reader on the home screen, once its library has come from the platform. */
	public static HomeScreen home() throws Exception {
		newUser();
		final HomeScreen home = register(launch(), "ann@reader.example", "secret", "Ann", "Reader");
		idleUntil("the library", () -> Model.getInstance().facade.getAllDocuments().size() > 0);
		return home;
	}

	/** Waits until background caching has fetched the files of every document in the library. */
	public static void cachingDone() {
		idleUntil("the library's files", () -> Model.getInstance().facade.getUnCachedDocs().isEmpty()
				&& !Model.getInstance().cacheMgr.downloadInProgress);
	}

	/** Hands the result of a finished activity to the one that started it. */
	public static void returnResult(Activity finished, Activity caller) {
		if (!finished.isFinishing()) {
			throw new AssertionError(finished.getClass().getSimpleName() + " has not finished");
		}
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert shown last. */
	public static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Types into a field as a user does: the field takes the focus first. */
	public static void type(Activity activity, int id, String text) {
		TextView field = (TextView) activity.findViewById(id);
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one last asked for, and waits for it to come up. */
	public static Activity follow(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity next = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return next;
	}

	/** Taps the row of the document in the home screen's library list, once the list holds it. */
	public static void tapRow(HomeScreen home, final String docId) {
		final ListView list = (ListView) home.findViewById(R.id.listView);
		idleUntil("document " + docId + " in the list", () -> row(list, docId) >= 0);
		int row = row(list, docId);
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
	}

	private static int row(ListView list, String docId) {
		ListAdapter rows = list.getAdapter();
		for (int position = 0; rows != null && position < rows.getCount(); position++) {
			Object row = rows.getItem(position);
			if (row instanceof LibraryCell && docId.equals(((LibraryCell) row).docid)) {
				return position;
			}
		}
		return -1;
	}

	/** Taps the row of the document in the home screen's library list and returns the activity it starts. */
	public static Activity open(HomeScreen home, String docId) throws ClassNotFoundException {
		tapRow(home, docId);
		return follow(home);
	}

	/** A finger down and up at x, y of the view. */
	public static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device on Wi-Fi, or with no network at all. */
	public static void network(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, connected, state);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
	}

	/**
	 * Searches from the keyboard: types the words in the search field, presses the search key, and
	 * waits for the alert that tells the result.
	 */
	public static void search(Activity activity, String words) {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		type(activity, R.id.textSearch, words);
		((TextView) activity.findViewById(R.id.textSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil("the search", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
	}

	/**
	 * Scans a code in the scanner the home screen has opened, with its button of that name (QR or
	 * Barcode), and waits until the home screen asks for the viewer.
	 */
	public static void scan(final HomeScreen home, String code, String button) throws ClassNotFoundException {
		Activity scanner = follow(home);
		assertEquals(ZBarScannerActivity.class, scanner.getClass());
		ViewGroup layout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) layout.getChildAt(0)).setText(code);
		for (int i = 1; i < layout.getChildCount(); i++) {
			if (((Button) layout.getChildAt(i)).getText().toString().equals(button)) {
				layout.getChildAt(i).performClick();
			}
		}
		returnResult(scanner, home);
		idleUntil("the viewer", () -> shadowOf(home).peekNextStartedActivity() != null);
	}

	/**
	 * Sends a request to the platform's web services as another client of the platform would, and
	 * returns the connection, which holds the answer.
	 */
	public static HttpURLConnection post(String xml) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(PlatformServer.start() + "/ws").openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return http;
	}

	/** The width of the bitmap an image view shows, or 0. */
	public static int width(ImageView image) {
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
	}

	/** The texts of the visible text views, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into target/<name>.png. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}

	/** Waits until the app's background tasks have ended, and runs what they hand back. */
	public static void tasksDone() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		idleUntil("the background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
