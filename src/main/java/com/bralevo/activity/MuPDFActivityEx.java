/*
 * Displays a PDF opened through MuPDFCore in a DocumentReaderView, with a sliding top bar, a
 * thumbnail preview strip and text search, and reports reading time to the model's event tracker.
 * onCreate gets the core from the retained instance or from a VIEW intent, restores or starts the
 * timing state, and picks one- or two-page display from orientation and content size before
 * building the UI. Each page change logs the seconds spent on the previous view as page-read
 * events, and the back button does the same plus a document-read total before finishing. Search
 * uses a web service when the network is up and parses its XML hits, and otherwise scans every
 * page locally; both fill core.mSearchResults and searchPages, which the preview adapter and the
 * reader view highlight. The current view index and orientation are kept in activity preferences
 * keyed by file name, and indexes are converted between the one- and two-page layouts when the
 * orientation differs.
 */
package com.bralevo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.artifex.mupdf.LinkInfo;
import com.artifex.mupdf.LinkInfoExternal;
import com.artifex.mupdf.MediaHolder;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageAdapter;
import com.artifex.mupdf.MuPDFPageView;
import com.artifex.mupdf.PDFPreviewPagerAdapter;
import com.artifex.mupdf.domain.OutlineActivityData;
import com.artifex.mupdf.domain.SearchTaskResult;
import com.artifex.mupdf.view.DocumentReaderView;
import com.bralevo.lib.utils.PDFParser;
import com.bralevo.task.TinySafeAsyncTask;
import com.bralevo.view.TwoWayView;
import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.ReviewUtils;
import com.valrelia.community.foundation.SettingsUtils;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ValreliaWS;
import com.valrelia.community.views.BaseFragmentActivity;
import com.valrelia.community.views.documentview.LinkedHttpViewFragment;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements LinkedDialogListener so the fragment shown under the tag "linkTag" can be removed
 * through onFinishLinkedDialog, which the back key also calls.
 */
public class MuPDFActivityEx extends BaseFragmentActivity implements LinkedHttpViewFragment.LinkedDialogListener  {

	/**
	 * Link info read by PDFParser in openFile and passed to the reader view's constructor; it is
	 * assigned only when openFile runs, not when a retained core is reused.
	 */
	private SparseArray<LinkInfoExternal[]> linkOfDocument;
	/**
	 * Null after onRetainCustomNonConfigurationInstance hands the core over, after onDestroy, or
	 * when opening failed; most methods return early or skip work on null.
	 */
	private MuPDFCore core;
	private final Handler mHandler = new Handler();
	/**
	 * Last path segment of the opened file; it forms the preference key "page"+fileName and gates
	 * what onSaveInstanceState and onPause write.
	 */
	private String fileName;
	public DocumentReaderView docView;
	/**
	 * Orientation at creation, compared with the "orientation" preference to tell whether stored
	 * page indexes belong to the other layout.
	 */
	private int mOrientation;
	
	private static final int WAIT_DIALOG = 0;
	/**
	 * Bundle key for fileName, read back in getMuPdfCore.
	 */
	private static final String FILE_NAME = "FileName";
	private static final String TAG = "MuPDFActivity";
	/**
	 * Intent extra; when present and false, showButtons and hideButtons leave the preview strip
	 * alone. It defaults to true.
	 */
	public static final String SHOW_THUMBNAILS_EXTRA = "show_thumbnails";

	private AlertDialog.Builder alertBuilder;
	private ProgressDialog dialog;
	
	/**
	 * Comes from the intent extras on a fresh open or from the bundle on recreation; its
	 * contentheight and contentwidth strings are parsed as integers to choose the layout.
	 */
	DocumentEntity document = null;		
	
	String docid;
	/**
	 * System.nanoTime() when the current view started being read; reset on every page change and
	 * on back.
	 */
	long startTime;
	/**
	 * Seconds summed over all views, sent as the document-read duration when the back button is
	 * pressed.
	 */
	long totalTime;
	/**
	 * Index of the previously displayed view, in the layout that was active when it was recorded.
	 */
	int prevpage;
	/**
	 * Set from the "fromSearch" extra or by a search that found a page; it makes createUI run
	 * doSearch on first creation and feeds Helper.getSearchTags.
	 */
	boolean isSearchResult ;

	/**
	 * 1-based page numbers with hits; the same list object is given to the preview adapter's
	 * mSearchPages, and null means no active search.
	 */
	ArrayList<Integer> searchPages = null;
	private static final int START_BILLING_ACTIVITY = 100;
	private static final int START_OUTLINE_ACTIVITY = 101;

	private MuPDFPageAdapter mDocViewAdapter;
	private Button mSettingsButton;
	private Button mLikesButton;
	private RelativeLayout mTopBarView;
	private FrameLayout mPreviewBarHolder;
	private TwoWayView mPreview;
	private EditText mSearchView;

	private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;

	/**
	 * Guards showButtons and hideButtons so each animation runs only when the visibility actually
	 * changes.
	 */
	private boolean buttonsVisible;
	private EditText mSearchText;
	private Button mShareButton;
	
	private ViewSwitcher mTopBarSwitcher;
	private Button mBackButton;
	private View buttonsView;
	private Button mSearchButton;
	private Button mCloseButton;
	/**
	 * True while the top bar switcher shows the search side; saved as "SearchMode" and used by
	 * showButtons and onPrepareOptionsMenu.
	 */
	private boolean mTopBarIsSearch;
	private RelativeLayout mSearchLoader;
	private ImageView mIndicatorSearch;
	private Button mReviewButton;
	private LinearLayout mIconContainer;
	private Button mInfoButton;

	/**
	 * Builds the activity in a fixed order: core first, then timing and document state, then
	 * display mode, then UI. If getMuPdfCore returns null, nothing else runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
            
        alertBuilder = new AlertDialog.Builder(this);

        // Besides returning the core, this fills docid, document, isSearchResult and searchPages
        // from the intent when no retained core exists.
        core = getMuPdfCore(savedInstanceState);
        
        if (core != null) {

            // A null bundle means a fresh open, so timing starts at zero; otherwise the timing,
            // search and document state come back from onSaveInstanceState's keys.
            if (savedInstanceState == null) {
                    startTime = System.nanoTime();
                    System.err.println(startTime);
                    totalTime = 0;
                    prevpage = 0;
                // Logs the opening as a document read with duration "0"; the real total is sent
                // when the back button is pressed.
                Model.getInstance().eventTracker.track(CONSTANTS.EVENT_DOCUMENT_READ, "DOCUMENT", document.docId,
                        Model.getInstance().readerId, document.docId, "0", "", "", Helper.getSearchTags (isSearchResult), "0",
                        document.clientid);

                // lastviewedon is updated only when the document is stored locally; the stored row's
                // cache flag is kept.
                DocumentEntity stored = Model.getInstance().facade.getDocument(docid);
                if (stored != null) {
                        // US locale keeps the digits and separators of the month-day-year, 24-hour
                        // stamp independent of the device language.
                        SimpleDateFormat sdfDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
                        Date now = new Date();
                        String timeStamp = sdfDate.format(now);

                        document.lastviewedon = timeStamp;
                        document.downloaded = stored.downloaded;
                        Model.getInstance().facade.saveDocument(document);
                    }
                    // Clears the cache manager's background queue and resets the download
                    // manager's current object whenever a document is opened fresh.
                    Model.getInstance().cacheMgr.clearBackgroundQueue();
                    Model.getInstance().downloadMgr.resetCurrentObject();
                }
                else {
                    // Key names must match those written in onSaveInstanceState, which writes them
                    // only when fileName and docView were non-null.
                    startTime = savedInstanceState.getLong("starttime");
                    totalTime = savedInstanceState.getLong("totaltime");
                    prevpage = savedInstanceState.getInt("prevpage");
                    searchPages = savedInstanceState.getIntegerArrayList("pagenumbers");
                    docid = savedInstanceState.getString("docid");
                    document = savedInstanceState.getParcelable("DOCUMENT");
                }

                mOrientation = getResources().getConfiguration().orientation;

                // Landscape with content taller than wide shows two pages side by side, e.g.
                // contentheight "1024" and contentwidth "768" give 2. Every other case shows one
                // page. Non-numeric strings make parseInt throw.
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE
                        && Integer.parseInt(document.contentheight) > Integer.parseInt(document.contentwidth)) {
                    core.setDisplayPages(2);
                }
                else {
                    core.setDisplayPages(1);
                }

                createUI(savedInstanceState);
        }

	}

	private void requestPassword(final Bundle savedInstanceState) {
	}

	/**
	 * Tries the core retained across a configuration change first, then opens the file named by a
	 * VIEW intent; returns null when a password is needed or when nothing could be opened.
	 */
	private MuPDFCore getMuPdfCore(Bundle savedInstanceState) {

        MuPDFCore tcore = null;
		if (tcore == null) {
			// Holds the core handed over by onRetainCustomNonConfigurationInstance, or null on a
			// first launch.
			tcore = (MuPDFCore)getLastCustomNonConfigurationInstance();
			
			if (savedInstanceState != null && savedInstanceState.containsKey(FILE_NAME)) {
				fileName = savedInstanceState.getString(FILE_NAME);
			}
		}
		
		if (tcore == null) {
			Intent intent = getIntent();
			
			// Intent extras are read only when no core was retained; after a configuration change
			// they are restored from the bundle in onCreate.
			docid = intent.getStringExtra("docid");
			document = intent.getExtras().getParcelable("DOCUMENT");
			isSearchResult = intent.getBooleanExtra ("fromSearch", false);
			searchPages = intent.getIntegerArrayListExtra ("searchpages");
			
			// Only ACTION_VIEW intents open a file; any other action leaves tcore null and leads
			// to the Open Failed dialog.
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri uri = intent.getData();
				// Media store URIs are turned into a filesystem path through the "_data" column;
				// if the cursor has no row the URI is used unchanged.
				if (uri.toString().startsWith("content://media/external/file")) {
					// Resolve media store content URIs to a file path
					Cursor cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
					if (cursor.moveToFirst()) {
						uri = Uri.parse(cursor.getString(0));
					}
					cursor.close();
				}
				tcore = openFile(Uri.decode(uri.getEncodedPath()));
				SearchTaskResult.recycle();
			}
			// With a password required, null is returned so onCreate skips the timing, layout and
			// UI setup.
			if (tcore != null && tcore.needsPassword()) {
				requestPassword(savedInstanceState);
				return null;
			}
		}
		
		// Shows an Open Failed dialog whose Dismiss button finishes the activity; the null return
		// keeps onCreate from building any UI.
		if (tcore == null) {
			AlertDialog alert = alertBuilder.create();
			alert.setTitle("Open Failed");
			alert.setButton(DialogInterface.BUTTON_POSITIVE, "Dismiss",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.show();
			return null;
		}

        return tcore;
	}

	/**
	 * Creates the reader view with its page-change hooks, the adapter and the button overlay,
	 * restores the displayed index, then assembles the layout; it does nothing without a core.
	 */
	private void createUI(Bundle savedInstanceState) {
		if (core == null)
			return;


		// Anonymous reader view that hooks page changes for link activation and reading-time
		// tracking, and hides the bars on scroll.
		docView = new DocumentReaderView(this, linkOfDocument) {
                // At most one autolink task per reader view; each page change cancels the previous
                // task before starting a new one.
                ActivateAutoLinks mLinksActivator = null;

                // Runs on every move to view i: clears running links, lets the superclass move,
                // starts autolink activation, logs time on the previous view, then records i as
                // prevpage.
                @Override
                protected void onMoveToChild(View view, int i) {
                    Log.d(TAG, "onMoveToChild id = " + i);

                    if (core == null)
                        return;

                    // Taken before super.onMoveToChild, so the running-link list cleared is that
                    // of the view displayed when the move began.
                    MuPDFPageView pageView = (MuPDFPageView) docView.getDisplayedView();
                    if (pageView != null)
                        pageView.cleanRunningLinkList();


                    super.onMoveToChild(view, i);

                    // Cancelling stops a slower task for a page left behind from attaching media,
                    // since onPostExecute checks isCancelled.
                    if (mLinksActivator != null) {
                        mLinksActivator.cancel(true);
                    }

                    mLinksActivator = new ActivateAutoLinks(pageView);
                    mLinksActivator.safeExecute(i);

                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                    // Orientation stored by the last page change, save or pause; it tells which
                    // layout prevpage was recorded in.
                    int orientation = prefs.getInt("orientation", mOrientation);

                    // Seconds spent on the previous page
                    long seconds = (System.nanoTime() - startTime)/1000000000;
                    // Integer division truncates, e.g. 12.7e9 ns elapsed counts as 12 seconds, and
                    // the lost fraction is not carried into totalTime.
                    totalTime = totalTime + seconds;
                    
                    startTime = System.nanoTime();
                    
                    
                    
                    // Same orientation as the last record means prevpage is an index in the
                    // current layout, so the current display mode decides how it is logged.
                    if (orientation == mOrientation)
                    {	if(core.getDisplayPages() == 1){
                            singlePageRead(prevpage, seconds);
                    }else{
                            doublePageRead(prevpage, seconds);
                    }

                    }
                    else  // orientation changed
                    {
                        // After an orientation change prevpage was recorded in the other layout:
                        // if this layout is two-page, or the content is not taller than wide, the
                        // previous layout was single-page; otherwise it was two-page.
                        if(core.getDisplayPages() == 2 ||
                                Integer.parseInt(document.contentheight) <= Integer.parseInt(document.contentwidth)){
                                singlePageRead(prevpage, seconds);
                        }else{
                                doublePageRead(prevpage, seconds);
                        }
                    }
                    // From here on prevpage is an index in this layout.
                    prefs.edit().putInt("orientation", mOrientation).commit();
                    prevpage = i;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {
                    // Scrolling the document hides the bars unless isShowButtonsDisabled reports
                    // that hiding is disabled.
                    if (!isShowButtonsDisabled()) {
                            hideButtons();
                    }
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }


                @Override
                protected void onContextMenuClick() {
                }

                @Override
                public void dispose() {
                    // Cancels the pending autolink task before the view is torn down so it
                    // attaches nothing afterwards.
                    if (mLinksActivator != null)
                        mLinksActivator.cancel(true);

                    super.dispose();
                }

                @Override
                protected void onBuy(final String path) {
                    // Forwards the reader view's buy request to the activity's onBuy, which only
                    // logs the path.
                    MuPDFActivityEx.this.onBuy(path);
                }

            };
        mDocViewAdapter = new MuPDFPageAdapter(this, core);
		docView.setAdapter(mDocViewAdapter);

		makeButtonsView();

		getIntent().getStringExtra("title");

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int orientation = prefs.getInt("orientation", mOrientation);
		// A stored index is used only when recreating from a bundle; a fresh open starts at index
		// 0 even though onPause keeps writing the page.
		int pageNum = (savedInstanceState == null ? 0 : prefs.getInt("page"+fileName, 0));

		// Converts a stored index between layouts. Portrait single page 5 (the sixth page) becomes
		// landscape view (5+1)/2 = 3; landscape view 3 becomes portrait index 3*2-1 = 5, and view
		// 0 stays 0.
		if(orientation == mOrientation
				|| Integer.parseInt(document.contentheight) <= Integer.parseInt(document.contentwidth)){
			docView.setDisplayedViewIndex(pageNum);
		}
		else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			docView.setDisplayedViewIndex((pageNum+1)/2);
		}
		else {
			docView.setDisplayedViewIndex(pageNum == 0 ? 0 : pageNum * 2 - 1);
		}


		// Shows the bars 250 ms after posting unless they were hidden when the state was saved.
		if (savedInstanceState == null || !savedInstanceState.getBoolean("ButtonsHidden", false))
			mPreview.postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							showButtons();
						}
					});
				}
			}, 250);

		// Toggle button pinned top right with 5 dp top and 10 dp right margins; it flips the bars
		// shown or hidden.
		final Button btnToggle = new Button(this);
		btnToggle.setBackgroundResource(R.drawable.btn_toggle);

		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		rp.setMargins( 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0);

		btnToggle.setLayoutParams(rp);
		btnToggle.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				if (!buttonsVisible)
					showButtons();
				else
					hideButtons();
			}

		});

		// Children are added in drawing order: the document at the bottom, the bar overlay above
		// it, the toggle button on top.
		RelativeLayout layout = new RelativeLayout(this);
        layout.setId(R.id.fragmentMuPdfActivityEx);
		layout.addView(docView);

		layout.addView(buttonsView);

		layout.addView(btnToggle);
		layout.setBackgroundColor(getResources().getColor(R.color.listview_background));

		setContentView(layout);
		// On first creation from a search, runs the search with the text makeButtonsView put in
		// the field from appState.lastSearched.
		if(savedInstanceState == null && isSearchResult){
			doSearch();
		}
	}


	/**
	 * A successful billing result closes the reader; an outline result carries a page index in
	 * resultCode that is converted to a view index.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == START_BILLING_ACTIVITY && resultCode == RESULT_OK) {
			finish();
		}

		// In two-page mode a single-page index maps to its view, e.g. index 5 becomes (5+1)/2 = 3.
		if (requestCode == START_OUTLINE_ACTIVITY && resultCode >= 0) {

			if (core.getDisplayPages() == 2) {
				resultCode = (resultCode+1)/2;
			}

			docView.setDisplayedViewIndex(resultCode);
		}
		// Super receives the converted resultCode for outline results, not the original.
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Hands the core to the next instance and nulls the field so onDestroy does not destroy the
	 * core that is being reused.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		MuPDFCore mycore = core;
		core = null;
		return mycore;
	}

	/**
	 * Saves timing, search and document state only when a file is open and the view exists, plus
	 * flags for hidden bars and search mode.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (fileName != null && docView != null) {
			outState.putString(FILE_NAME, fileName);
			outState.putLong("starttime",startTime);
			outState.putLong("totaltime",totalTime);
			outState.putIntegerArrayList("pagenumbers", searchPages);
			outState.putBoolean("fromSearch", isSearchResult);
			outState.putInt("prevpage",prevpage);
			outState.putString ("docid", docid);
			outState.putParcelable ("DOCUMENT", document);

			// Store current page in the prefs against the file name,
			// so that we can pick it up each time the file is loaded
			// Other info is needed only for screen-orientation change,
			// so it can go in the bundle
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			// The view index is stored with the orientation it belongs to, so createUI can convert
			// it when the orientation differs on reload.
			edit.putInt("page"+fileName, docView.getDisplayedViewIndex());
			edit.putInt("orientation", mOrientation);

			edit.commit();
		}

		if (!buttonsVisible)
			outState.putBoolean("ButtonsHidden", true);

		if (mTopBarIsSearch)
			outState.putBoolean("SearchMode", true);
	}

    /**
     * Persists the displayed index and orientation on every pause, so the position is stored even
     * when no instance state is saved.
     */
    @Override
	protected void onPause() {
		super.onPause();
        killSearch();

		if (fileName != null && docView != null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("page"+fileName, docView.getDisplayedViewIndex());
			edit.putInt("orientation", mOrientation);
			edit.commit();
		}

	}

	/**
	 * Disposes the reader view first, which cancels its autolink task, then destroys the core
	 * unless it was handed over for a configuration change.
	 */
	public void onDestroy() {
		if (docView != null) {
			docView.dispose();
		}

		if (core != null) {
			core.onDestroy();
		}
		core = null;
		super.onDestroy();
	}

	/**
	 * Slides the top bar down and the preview strip up; it does nothing without a core or when the
	 * bars are already visible.
	 */
	void showButtons() {
		if (core == null)
			return;
		if (!buttonsVisible) {
			// Flag 0 clears the low-profile mode set by hideButtons.
			buttonsView.setSystemUiVisibility(0);

			buttonsVisible = true;

            if (mTopBarIsSearch) {
                    mSearchText.requestFocus();
            }

            // Starts the top bar one bar height above its place, so it slides down into view over
            // 200 ms.
            Animation anim = new TranslateAnimation(0, 0, -mTopBarView.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // Made visible when the animation starts so the slide itself is seen.
                    mTopBarView.setVisibility(View.VISIBLE);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {}
            });
            mTopBarView.startAnimation(anim);

            // The strip is recentred on the current page before it slides in, since the page may
            // have changed while it was hidden.
            if (getIntent() == null || getIntent().getBooleanExtra(SHOW_THUMBNAILS_EXTRA, true)) {
                setCurrentlyViewedPreview();
                anim = new TranslateAnimation(0, 0, mPreviewBarHolder.getHeight(), 0);
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        mPreviewBarHolder.setVisibility(View.VISIBLE);
                    }
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationEnd(Animation animation) {}
                });
                mPreviewBarHolder.startAnimation(anim);
            }
		}
	}

	/**
	 * Reverses showButtons and dims the system bars; it does nothing when the bars are already
	 * hidden.
	 */
	void hideButtons() {
		if (buttonsVisible) {
			// Low-profile mode dims the system bars while the document fills the screen.
			buttonsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			buttonsVisible = false;
			hideKeyboard();

			Animation anim = new TranslateAnimation(0, 0, 0, -mTopBarView.getHeight());
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				// The top bar becomes invisible only after its slide ends, whereas the preview
				// strip is hidden as soon as its animation starts.
				public void onAnimationEnd(Animation animation) {
					mTopBarView.setVisibility(View.INVISIBLE);
				}
			});
			mTopBarView.startAnimation(anim);

            if (getIntent() == null || getIntent().getBooleanExtra(SHOW_THUMBNAILS_EXTRA, true)) {
                anim = new TranslateAnimation(0, 0, 0, mPreviewBarHolder.getHeight());
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        mPreviewBarHolder.setVisibility(View.INVISIBLE);
                    }
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationEnd(Animation animation) {}
                });
                mPreviewBarHolder.startAnimation(anim);
            }

		}
	}

	/**
	 * Switches the top bar to its search side, focuses the field and opens the keyboard; repeated
	 * calls do nothing while already in search mode.
	 */
	void searchModeOn() {
		if (!mTopBarIsSearch) {
			mTopBarIsSearch = true;
			//Focus on EditTextWidget
			mSearchText.requestFocus();
			showKeyboard();
			mTopBarSwitcher.showNext();
		}
	}

	/**
	 * Leaves search mode, hides the keyboard, switches the top bar back and resets the shared
	 * search result before refreshing the page views.
	 */
	void searchModeOff() {
		if (mTopBarIsSearch) {
			mTopBarIsSearch = false;
			hideKeyboard();
			mTopBarSwitcher.showPrevious();
			SearchTaskResult.recycle();
			// Make the ReaderView act on the change to mSearchTaskResult
			// via overridden onChildSetup method.
			docView.resetupChildren();
		}
	}

	/**
	 * Inflates the overlay, wires the buttons, sets button visibility from model state and builds
	 * the horizontal preview strip; both bars start invisible until showButtons.
	 */
	void makeButtonsView() {
		buttonsView = (getLayoutInflater().inflate(R.layout.buttons,null));
        mSearchLoader = (RelativeLayout)buttonsView.findViewById(R.id.searchloaderMuPDF);
        mBackButton = (Button) buttonsView.findViewById(R.id.btnBackDocument);


		mSearchButton = (Button) buttonsView.findViewById(R.id.btnSearch);
		mCloseButton = (Button) buttonsView.findViewById(R.id.btnCloseSearch);
		mLikesButton = (Button) buttonsView.findViewById(R.id.btnLikesDocument);
        mShareButton = (Button) buttonsView.findViewById(R.id.btnShareDocument);
        mInfoButton = (Button) buttonsView.findViewById(R.id.btnInfoDocument);
        mReviewButton = (Button) buttonsView.findViewById(R.id.btnRatingsDocument);
        mSettingsButton = (Button) buttonsView.findViewById(R.id.btnSettingsDocument);
		mSearchView = (EditText) buttonsView.findViewById(R.id.textSearch);
		mIndicatorSearch= (ImageView) buttonsView.findViewById(R.id.activityindicatorMuPdf);
		mIconContainer = (LinearLayout)buttonsView.findViewById(R.id.iconContainerDoc);
		// One shared listener serves every button; btnHandler tells them apart by comparing the
		// clicked view with each field.
		mBackButton.setOnClickListener(btnHandler);
		mSearchButton.setOnClickListener(btnHandler);
		mCloseButton.setOnClickListener(btnHandler);
		mInfoButton.setOnClickListener(btnHandler);
		mLikesButton.setOnClickListener(btnHandler);
        mShareButton.setOnClickListener(btnHandler);
        mReviewButton.setOnClickListener(btnHandler);
        mSettingsButton.setOnClickListener(btnHandler);
		mSearchView.setOnEditorActionListener(keyBoardListener);
		mSearchView.addTextChangedListener(queryEditListener);
		// Refills the field with the last query, which createUI's doSearch and the text watcher
		// rely on.
		mSearchView.setText(Model.getInstance().appState.lastSearched);
       // A favourite document shows the remove-like icon instead of the default.
       if (document.isFavourite == 1) {

    	   mLikesButton.setBackgroundResource(R.drawable.btn_like_delete);
       }
		// In publisher builds the likes button is hidden, and with a single document the back
		// button gives way to settings.
		if(Model.getInstance().isPublisherApp){
			mLikesButton.setVisibility(View.GONE);

			/*With only one document present, hide the back button*/
			if( Model.getInstance().facade.getAllDocuments().size() == 1 ) {
				mBackButton.setVisibility(View.GONE);
                mSettingsButton.setVisibility(View.VISIBLE);
			}
		}
		
		// A document not stored locally gets no review or likes buttons.
		if(Model.getInstance().facade.getDocument(docid) == null)
		{
			mReviewButton.setVisibility(View.GONE);
			mLikesButton.setVisibility(View.GONE);
		}

		// Setup the preview bar
		mPreviewBarHolder = (FrameLayout)buttonsView.findViewById(R.id.PreviewBarHolder);
		mPreview = new TwoWayView(this);
		mPreview.setOrientation(TwoWayView.Orientation.HORIZONTAL);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mPreview.setLayoutParams(lp);

		pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(this, core);
        // The adapter shares the activity's list object, so later code reassigns both references
        // together when results change.
        pdfPreviewPagerAdapter.mSearchPages = searchPages;
		mPreview.setAdapter(pdfPreviewPagerAdapter);

		mPreview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

				// The item id is compared with the displayed view index; a different one hides the
				// bars and jumps to that index.
				if (docView.getDisplayedViewIndex() != id) {
					hideButtons();
					docView.setDisplayedViewIndex((int) id);
				}
			}
		});

		mPreviewBarHolder.addView(mPreview);

		mTopBarView = (RelativeLayout)buttonsView.findViewById(R.id.navBarMuPdf);

		mTopBarView.setVisibility(View.INVISIBLE);
		mPreviewBarHolder.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs a search on the keyboard's search action when the trimmed text is not blank; it returns
	 * true for every action, so none falls through.
	 */
	private TextView.OnEditorActionListener keyBoardListener = new TextView.OnEditorActionListener(){

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_SEARCH){
				if (!mSearchView.getText().toString().trim().isEmpty())
					doSearch();
			}
			return true;
		}

	};

	/**
	 * Clears highlighted results when the field is emptied after an earlier search, without
	 * waiting for the close button.
	 */
	private TextWatcher queryEditListener = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Results are cleared in core, in the adapter and in the page views, in that order, so
            // thumbnails and pages stop showing hits together.
            if(s.toString().trim().equals("") && !Model.getInstance().appState.lastSearched.equals("")) {
                core.mSearchResults.clear();
                pdfPreviewPagerAdapter.mSearchPages = searchPages = null;
                pdfPreviewPagerAdapter.notifyDataSetChanged();
                docView.resetupChildren();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

	/**
	 * Dispatches clicks from all overlay buttons by identity and animates the switch between the
	 * normal bar and the search field.
	 */
	private View.OnClickListener btnHandler = new View.OnClickListener(){

		@Override
		@SuppressWarnings("deprecation")
		public void onClick(View v) {

			// Slides of one top-bar height move bar items up out of view or down into it; the
			// scales grow or shrink items horizontally from zero width.
			TranslateAnimation btnUp = new TranslateAnimation(0.0f,0.0f,0.0f,-1* MuPDFActivityEx.this.mTopBarView.getHeight());
			TranslateAnimation btnDown = new TranslateAnimation(0.0f,0.0f,-1*MuPDFActivityEx.this.mTopBarView.getHeight(),0.0f);
			ScaleAnimation btnRight = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f);
			ScaleAnimation btnLeft = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f);


					btnUp.setDuration(150);
					btnDown.setDuration(150);
					btnLeft.setDuration(250);
					btnRight.setDuration(150);

			// Back logs the time on the current view and the accumulated document total, e.g.
			// totalTime 95 is sent as "95", before finishing.
			if(v.equals(MuPDFActivityEx.this.mBackButton))
			{
				long seconds = (System.nanoTime() - startTime)/1000000000;
				totalTime = totalTime + seconds;
				startTime = System.nanoTime();
				
				
				if(core.getDisplayPages() == 1){
					singlePageRead(prevpage,seconds);
				}else{
					doublePageRead(prevpage,seconds);	
				}
				Model.getInstance().eventTracker.track(CONSTANTS.EVENT_DOCUMENT_READ, "DOCUMENT", document.docId,
                        Model.getInstance().readerId, document.docId, "0", "", "", Helper.getSearchTags (isSearchResult), String.valueOf(totalTime),
                        document.clientid);

				finish();
			}
			else if(v.equals(MuPDFActivityEx.this.mInfoButton))
			{
				Utils.infoDialog(document,MuPDFActivityEx.this);
			}
			else if(v.equals(MuPDFActivityEx.this.mShareButton))
			{
				Utils.shareHandler(document,MuPDFActivityEx.this);
			}
			else if(v.equals(MuPDFActivityEx.this.mLikesButton))
			{
				Utils.likesHandler(document,v);
			}
			else if(v.equals(MuPDFActivityEx.this.mReviewButton))
			{
               ReviewUtils.reviewHandler(document,MuPDFActivityEx.this,docView.getCurrentPage());
			}
            else if (v.equals(MuPDFActivityEx.this.mSettingsButton)) {
                SettingsUtils.settingshandler(MuPDFActivityEx.this);
            }
			else if(v.equals(MuPDFActivityEx.this.mSearchButton))
			{
				// Hides the back button and the icon row by sliding them up, then reveals the
				// search field and close button growing horizontally.
				mBackButton.setAnimation(btnUp);
				mSearchButton.setVisibility(View.GONE);
				mBackButton.setVisibility(View.GONE);
				mIconContainer.setAnimation(btnUp);
				mIconContainer.setVisibility(View.GONE);

				mCloseButton.setAnimation(btnRight);
				mSearchView.setAnimation(btnRight);
				mCloseButton.setVisibility(View.VISIBLE);
				mSearchView.setVisibility(View.VISIBLE);
			}
			else if(v.equals(MuPDFActivityEx.this.mCloseButton))
			{
				// Closing search clears results everywhere, collapses the field and restores the
				// normal buttons.
				core.mSearchResults.clear();
				pdfPreviewPagerAdapter.mSearchPages = searchPages = null;
				pdfPreviewPagerAdapter.notifyDataSetChanged();
				docView.resetupChildren();
				mSearchView.setAnimation(btnLeft);
				mCloseButton.setAnimation(btnLeft);
				
				mSearchView.setVisibility(View.GONE);
				mCloseButton.setVisibility(View.GONE);

				mSearchButton.setVisibility(View.VISIBLE);
				mBackButton.setAnimation(btnDown);
				mBackButton.setVisibility(View.VISIBLE);
				
				if(!Model.getInstance().isPublisherApp){
					Model.getInstance().facade.getDocument(docid);
				}
				else{
					// Keeps the back button hidden for a publisher build with a single document,
					// matching makeButtonsView.
					if( Model.getInstance().facade.getAllDocuments().size() == 1 ) {

						mBackButton.setVisibility(View.GONE);
					}
				}
				mIconContainer.setAnimation(btnDown);
				mIconContainer.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * The soft keyboard is shown for, and hidden from, the search field; a missing
	 * InputMethodManager is ignored.
	 */
	void showKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(mSearchView, 0);
	}

	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
	}

	void killSearch() {
    }


    void search(int direction) {
		hideKeyboard();
		if (core == null)
			return;
		killSearch();

		int index = (SearchTaskResult.get() == null ? docView.getDisplayedViewIndex() : SearchTaskResult.get().pageNumber + direction);
	}

	/**
	 * Logs view index page as a 1-based page number, e.g. index 4 is sent as "5".
	 */
	private void singlePageRead(int page, long seconds){
		Model.getInstance().eventTracker.track(CONSTANTS.EVENT_PAGE_READ, "DOCUMENT", String.valueOf(page+1),
                Model.getInstance().readerId, document.docId, "0", "", "", "", String.valueOf(seconds),
                document.clientid);
	}
	private void doublePageRead(int page, long seconds){
		// Two-page mode reports both pages of view "page" as 1-based numbers. View 3 logs pages 6
		// and 7 with the same duration. View 0 holds page 1 alone, and the last view of an even
		// page count its last page alone.
		if (page > 0)
			Model.getInstance().eventTracker.track(CONSTANTS.EVENT_PAGE_READ, "DOCUMENT", String.valueOf(page*2),
                Model.getInstance().readerId, document.docId, "0", "", "", "", String.valueOf(seconds),
                document.clientid);
		// With 8 pages, view 4 logs page 8, and page 9 is skipped because 9 exceeds the page
		// count.
		if (page*2+1 <= core.countSinglePages())
			Model.getInstance().eventTracker.track(CONSTANTS.EVENT_PAGE_READ, "DOCUMENT", String.valueOf(page*2+1),
                Model.getInstance().readerId, document.docId, "0", "", "", "", String.valueOf(seconds),
                document.clientid);
	}

	/**
	 * Shows the loader, stores the query, then searches either through the web service, with
	 * results handled asynchronously by searchHandler, or synchronously over every page of the
	 * local core.
	 */
	private void doSearch() {
		hideKeyboard();
		// The search indicator's background is an AnimationDrawable, started here and stopped when
		// results or an error arrive.
		AnimationDrawable frameAnimation = (AnimationDrawable) mIndicatorSearch.getBackground();
		frameAnimation.start();

		mSearchLoader.setVisibility(View.VISIBLE);
		// A clickable loader takes the taps meant for the document while the search runs.
		mSearchLoader.setClickable(true);

		final String query =  mSearchView.getText().toString().trim();
		// Stored as appState.lastSearched so makeButtonsView can refill the field and the text
		// watcher can tell a search existed.
		Model.getInstance().appState.lastSearched = query;

		// Online, the handler subscribes before the request starts, so the response event cannot
		// arrive before a handler exists. Offline no response comes, and it does not subscribe.
		final IEventListener searchHandler = new IEventListener() {

			@Override
			public void onEventHandler(Object sender, EventData obj) {

			}

			@Override
			public void onEventHandler(EventData obj) {
				// Unsubscribing first means this handler reacts to one SEARCH response only.
				Model.getInstance().unsubscribe("SEARCH", this);

				int currentPage = docView.getCurrentPage();
				WSData returnData = (WSData) obj;
				boolean firstResultPageFound = false;
                int firstResultPage = currentPage;
                // An empty responseXml is treated as a connection failure and handled in the else
                // branch.
                if (!returnData.responseXml.isEmpty()) {

                    try {

                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance ();
                        factory.setNamespaceAware (true);
                        XmlPullParser xpp = factory.newPullParser ();

                        xpp.setInput (new StringReader (returnData.responseXml));

                        // A new list replaces searchPages, but the adapter keeps showing the old
                        // one until the end of the parse.
                        searchPages = new ArrayList<Integer>();
                        core.mSearchResults.clear();
                        int no = 0;
                        ArrayList<RectF> rectangles = null;
                        // Pages and rectangles are taken only inside a Document element whose
                        // docid attribute equals this activity's docid.
                        boolean insideValidDocument = false;
                        int eventType = xpp.getEventType ();

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                             if(eventType == XmlPullParser.START_TAG) {
                                if (xpp.getName().equals("Document")) {
                                    insideValidDocument = false;
                                    String reqDocid = xpp.getAttributeValue(null, "docid");
                                    if (docid.equals(reqDocid)) {
                                        insideValidDocument = true;
                                    }
                                } else if (xpp.getName().equals("Page")) {
                                    if (insideValidDocument) {
                                        // Page numbers in the response are 1-based; they are added
                                        // to searchPages as they are, and stored at index no - 1
                                        // in mSearchResults.
                                        no = Integer.parseInt(xpp.getAttributeValue(null, "no"));
                                        searchPages.add(no);
                                        rectangles = new ArrayList<RectF>();
                                    }
                                } else if (xpp.getName().equals("Rect") && insideValidDocument) {
                                    // Each coordinate is doubled and turned into left, top, right,
                                    // bottom, e.g. x 10, y 20, w 30, h 5 gives (20, 40, 80, 50).
                                    float x = Float.parseFloat(xpp.getAttributeValue(null, "x")) * 2;
                                    float y = Float.parseFloat(xpp.getAttributeValue(null, "y")) * 2;
                                    float w = Float.parseFloat(xpp.getAttributeValue(null, "w")) * 2;
                                    float h = Float.parseFloat(xpp.getAttributeValue(null, "h")) * 2;

                                    RectF newrect = new RectF(x, y, x + w, y + h);
                                    rectangles.add(newrect);
                                }
                            } else if (eventType == XmlPullParser.END_TAG) {
                                if (xpp.getName().equals("Document")) {
                                    // The loop stops after the matching Document closes, so later
                                    // documents in the response are ignored.
                                    if (insideValidDocument)
                                        break;
                                } else if (xpp.getName().equals("Page") && insideValidDocument) {
                                    // The first page with hits picks the view to jump to: page 6
                                    // is view 5 in single mode and view 6/2 = 3 in two-page mode,
                                    // and page 1 is view 0.
                                    if (!firstResultPageFound) {
                                        if (core.getDisplayPages() == 1) {
                                            firstResultPage = no - 1;
                                        } else {
                                            firstResultPage = (no) / 2;
                                        }

                                        firstResultPageFound = true;
                                        isSearchResult = true;
                                    }

                                    core.mSearchResults.put(no - 1 , rectangles.toArray(new RectF[rectangles.size()]));
                                }
                            }

                            eventType = xpp.next ();

                        }
                    } catch (Exception e) {

                        e.printStackTrace ();
                    }

                    AnimationDrawable frameAnimation = (AnimationDrawable) mIndicatorSearch.getBackground();
                    frameAnimation.stop();
                    mSearchLoader.setVisibility(View.GONE);
                    mSearchLoader.setClickable(false);

                    // The alert counts pages with hits, not individual matches.
                    if (searchPages.size() > 0)
                        Utils.displayAlert("Search", searchPages.size() + " pages found. Please scroll to the \n highlighted pages", MuPDFActivityEx.this);
                    else
                        Utils.displayAlert("Search", "\"" + query + "\" not found in document", MuPDFActivityEx.this);

                    // Jumps only when the first hit is not already on screen, and recentres the
                    // preview strip after the jump.
                    if (docView.getCurrentPage() != firstResultPage) {
                        docView.setDisplayedViewIndex(firstResultPage);
                        setCurrentlyViewedPreview();
                    }

					// Publishing the new list to the adapter and refreshing the page views is what
					// makes the highlights appear.
					pdfPreviewPagerAdapter.mSearchPages = searchPages;
					pdfPreviewPagerAdapter.notifyDataSetChanged();
					docView.resetupChildren();
				} else {

					AnimationDrawable frameAnimation = (AnimationDrawable) mIndicatorSearch.getBackground();
					frameAnimation.stop();
					mSearchLoader.setVisibility(View.GONE);
					mSearchLoader.setClickable(false);
					Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", MuPDFActivityEx.this);
				}
			}
		};

		// With a network, the request is sent and the rest happens in searchHandler; otherwise the
		// local core is searched right away.
		if(Helper.isNetworkAvailable()){
			Model.getInstance().subscribe("SEARCH", searchHandler);
			ValreliaWS searchRequest = new ValreliaWS (Model.getInstance().SEARCHWS, "SEARCH");

            // The query is escaped so it cannot break out of the XML attribute
            String escapedQuery = TextUtils.htmlEncode(query);
            String inputxml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request>" +
                    "<operation opcode=\"READER_QUERY\"><params getrect=\"true\" text=\""
                    +escapedQuery+"\" catid=\"\" "+"docid=\""+document.docId+"\" clientid=\""+document.clientid+"\" readerid=\""+Model.getInstance().readerId+"\"/>" +
                    "</operation></request>";

            // The request runs on the thread-pool executor and its response comes back as a
            // "SEARCH" event to the handler subscribed above.
            searchRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputxml);
        }else{

            // The offline branch searches the pages one by one on the calling thread.
            int firstResultPage = docView.getCurrentPage();
            searchPages = new ArrayList<Integer>();
            core.mSearchResults.clear();;

            boolean firstResultPageFound = false;

            for(int i=0;i<core.countSinglePages();i++){
                RectF [] searchHit = core.searchPage(i,query);

                // Every page gets an entry, empty arrays included, whereas the online path stores
                // only pages with hits.
                core.mSearchResults.put(i,searchHit);
                if(searchHit.length > 0){
                    // Stored 1-based to match the numbers the web service returns.
                    searchPages.add(i+1);
                    if(!firstResultPageFound){
                        if (core.getDisplayPages() == 1) {
                            firstResultPage = i;
                        } else {
                            // Same view mapping as the online path, since i + 1 is the 1-based
                            // page, e.g. i = 5 gives view 3.
                            firstResultPage = (i+1) / 2;
                        }
                        firstResultPageFound = true;
                    }
                }
            }

            frameAnimation.stop();
            mSearchLoader.setVisibility(View.GONE);
            mSearchLoader.setClickable(false);

            if(searchPages.size() > 0)
                Utils.displayAlert("Search", searchPages.size()+" pages found. Please scroll to the \n highlighted pages", this);
            else
                Utils.displayAlert("Search", "\""+query+"\" not found in document", this);

            if (docView.getCurrentPage() != firstResultPage) {
                docView.setDisplayedViewIndex(firstResultPage);
                setCurrentlyViewedPreview();
            }

            pdfPreviewPagerAdapter.mSearchPages = searchPages;

            pdfPreviewPagerAdapter.notifyDataSetChanged();
            docView.resetupChildren();
        }

	}


	/**
	 * Back closes an open linked fragment and returns false; without one it clicks the back
	 * button, which logs time and finishes, and then lets super handle the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("linkTag");
			if (fragment == null) {
				mBackButton.performClick();
			} else {
				onFinishLinkedDialog();
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The menu key toggles the bars; when they are hidden or search mode is on, the bars are shown
	 * and search mode is turned off.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (buttonsVisible && !mTopBarIsSearch) {
			hideButtons();
		} else {
			showButtons();
			searchModeOff();
		}
		return super.onPrepareOptionsMenu(menu);
	}



	/**
	 * Sets fileName and linkOfDocument, then opens the core, storing it in the field and returning
	 * it; e.g. "/sdcard/books/a.pdf" gives fileName "a.pdf", and a path with no slash is used
	 * whole.
	 */
	private MuPDFCore openFile(String path)
	{
		int lastSlashPos = path.lastIndexOf('/');
		fileName = new String(lastSlashPos == -1
				? path
				: path.substring(lastSlashPos+1));
		Log.d(TAG, "Trying to open " + path);
		PDFParser linkGetter = new PDFParser(path);
		linkOfDocument = linkGetter.getLinkInfo();
		try
		{
			// Assigns the field as well as returning it, and tags the core with the document id.
			core = new MuPDFCore(path);
			core.docId = docid;
			// New file: drop the old outline data
			OutlineActivityData.set(null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "get core failed", e);
			// Any exception while opening yields null, which getMuPdfCore turns into the Open
			// Failed dialog.
			return null;
		}
		
		return core;
	}
	
	/**
	 * Finds a page's external links that are media and marked autoplay in the background, then
	 * attaches a MediaHolder for each one to the page view on the UI thread.
	 */
	private class ActivateAutoLinks extends TinySafeAsyncTask<Integer, Void, ArrayList<LinkInfoExternal>> {
		
		private MuPDFPageView pageView;

		public ActivateAutoLinks(MuPDFPageView pParent) {
			this.pageView = pParent;
		}

		@Override
		protected ArrayList<LinkInfoExternal> doInBackground(Integer... params) {
			
			ArrayList<LinkInfoExternal> autoLinks = null;

			// The view index passed by safeExecute in onMoveToChild.
			int page = params[0];
			Log.d(TAG, "Page = " + page);
			
			if (core != null) {
				LinkInfo[] pageLinks = core.getPageLinks(page);
				// A page without links yields null, so onPostExecute attaches nothing.
				if (pageLinks != null) {
					autoLinks = new ArrayList<LinkInfoExternal>();
					for (LinkInfo link: pageLinks) {
						if (!(link instanceof LinkInfoExternal)) {
							continue;
						}
						LinkInfoExternal currentLink = (LinkInfoExternal) link;
						if (currentLink.url != null) {
							Log.d(TAG, "checking link for autoplay: " + currentLink.url);
							if (currentLink.isMediaURI() && currentLink.isAutoPlay()) {
                                autoLinks.add(currentLink);
								
							}
						}
					}
				}
			}
			return autoLinks;
		}

		@Override
		protected void onPostExecute(final ArrayList<LinkInfoExternal> autoLinks) {
			
			// Cancelled tasks or pages without autoplay media attach nothing.
			if (!isCancelled() && autoLinks != null) {
				docView.post(new Runnable() {
					
					@Override
					public void run() {
						
						for (LinkInfoExternal link: autoLinks) {
							// Checked per link because the core can be released or handed over
							// between the background work and this posted run.
							if (pageView != null && core != null) {
								// The core's file directory is given to each MediaHolder as the
								// base path for the link.
								String basePath = core.getFileDirectory();

								MediaHolder mediaHolder = new MediaHolder(MuPDFActivityEx.this.getContext(), link, basePath);
								pageView.addMediaHolder(mediaHolder, link.url);
								pageView.addView( mediaHolder );
								mediaHolder.setVisibility(View.VISIBLE);
								mediaHolder.requestLayout();
							}
						}
					}
				});
			}
		}
	}

	private void onBuy(String path) {
		Log.d(TAG, "onBuy event path = " + path);
	}
	
	private Context getContext() {
		return this;
	}

	/**
	 * Marks the current page in the preview adapter and centres the strip on it, converting a
	 * two-page view index to its single-page position first.
	 */
	private void setCurrentlyViewedPreview() {
		int i = docView.getDisplayedViewIndex();

		if (core.getDisplayPages() == 2) {
			// Converts a two-page view index to the preview position of its first page. View 3
			// becomes position 5, and view 0 position 0.
			i = i == 0 ? 0 : i*2-1;
		}

		pdfPreviewPagerAdapter.setCurrentlyViewing(i);
		centerPreviewAtPosition(i);
	}

	/**
	 * Centres the strip using the first child's measured width as the cell width; with no
	 * children, or a width of zero, it only logs and leaves the strip where it was.
	 */
	public void centerPreviewAtPosition(int position) {
		// Center the currently viewed page in the preview bar using setSelectionFromOffset
		if (mPreview.getChildCount() > 0) {
			View child = mPreview.getChildAt(0);
			int childMeasuredWidth = child.getMeasuredWidth();
			if (childMeasuredWidth > 0) {
				// With a 1000 px strip and 120 px cells, two-page mode offsets 1000/2 - 120 = 380
				// so the pair straddles the centre, and single mode 1000/2 - 60 = 440.
				if (core.getDisplayPages() == 2) {
					// two pages at a time
					mPreview.setSelectionFromOffset(position, mPreview.getWidth() / 2 - childMeasuredWidth);
				} else {
					// one page at time
					mPreview.setSelectionFromOffset(position, mPreview.getWidth() / 2 - childMeasuredWidth / 2);
				}
			} else {
				Log.e("centerOnPosition", "childMeasuredWidth = 0");
			}
		} else {
			Log.e("centerOnPosition", "childcount = 0");
		}
	}
	

	/**
	 * Removes the fragment tagged "linkTag" with the flip-right animations; the back key calls
	 * this when that fragment is showing.
	 */
	@Override
	public void onFinishLinkedDialog() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		trans.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_right_out);
		trans.remove(fm.findFragmentByTag("linkTag"));
		trans.commit();
	}
}
