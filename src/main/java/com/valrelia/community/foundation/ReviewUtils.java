/*
 * Shows a dialog listing a document's reviews and lets the reader write a new one. The list is
 * first filled from the local store and then refreshed once from the reviews web service. A
 * submitted review is sent at once when the network is available, or saved as a draft otherwise,
 * and is shown at the top of the list right away. The dialog views and the document are held in
 * static fields that `reviewHandler` sets and both `loadReviews` and the response listener read.
 * This means `reviewHandler` must run before `loadReviews`, and opening a second dialog redirects
 * all updates to the newer one.
 */
package com.valrelia.community.foundation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valrelia.community.R;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.database.entity.DraftEntity;
import com.valrelia.community.foundation.database.entity.ReviewEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ValreliaWS;
import com.valrelia.community.views.documentview.ReviewCell;
import com.valrelia.community.views.documentview.ReviewCellAdapter;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReviewUtils {
    /**
     * Reviews currently displayed. The list is replaced from the facade when the dialog opens and
     * after the server refresh, and a locally written review is inserted at index 0.
     */
    static ArrayList<ReviewEntity> reviews = new ArrayList<ReviewEntity>();
    /**
     * The context, views and document below are written by each `reviewHandler` call and read
     * later by callbacks, so they always refer to the most recently opened dialog.
     */
    static Context context;
    static TextView ratingsCountDisplay;
    static RatingBar indRating;
    static DocumentEntity de;
    static ListView listview;

    /**
     * `pageno` is zero-based. It is only used in the publisher app for DOCUMENT content, where it
     * is shown as `pageno + 1`.
     */
    public static void reviewHandler(final DocumentEntity document,final Context ctx, final int pageno)
    {
        de=document;
        context =ctx;
        final Dialog reviewDialog = new Dialog(ctx,R.style.mydialogAnim);
        reviewDialog.setContentView(R.layout.dialog_all_reviews);
        reviewDialog.show();



        final TextView title = (TextView) reviewDialog.findViewById(R.id.titleReview);
        final ImageView close = (ImageView) reviewDialog.findViewById(R.id.reviewDialogClose);
        ratingsCountDisplay = (TextView) reviewDialog.findViewById(R.id.ratingscount);
        final Button writeReview = (Button) reviewDialog.findViewById(R.id.buttonReview);
        indRating = (RatingBar) reviewDialog.findViewById(R.id.indRatingbar);
        listview = (ListView) reviewDialog.findViewById(R.id.listRatings);

        // These stored reviews are rendered by the `loadReviews` call at the end, before any
        // server response arrives.
        reviews = Model.getInstance().facade.getAllReviewsForDocument(document.docId);

        if(Model.getInstance().isPublisherApp)
        {
            title.setText("Letters to "+document.clientname);
            writeReview.setText("Write A Letter");
        }

        // Being non-cancelable also blocks the default back-key dismissal, so the key listener
        // dismisses explicitly and returns true to consume the key.
        reviewDialog.setCancelable(false);
        reviewDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    reviewDialog.dismiss();
                    return true;
                }
                return false;
            }
        });



        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewDialog.dismiss();
            }
        });

        // Opens a second dialog for composing a review. The submit button only gets its click
        // handler once both text fields contain non-blank text.
        writeReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog submitReview = new Dialog(ctx,R.style.mydialogEditAnim);

                submitReview.setContentView(R.layout.dialog_new_review);
                // Adjust-pan moves the window so the focused text field stays visible above the
                // soft keyboard.
                submitReview.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                submitReview.setCancelable(false);
                submitReview.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            submitReview.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                submitReview.show();

                final TextView submitText = (TextView)submitReview.findViewById(R.id.submit_text);
                final Button submitNewReview = (Button) submitReview.findViewById(R.id.btnSubmitReview);
                final Button cancelReview = (Button) submitReview.findViewById(R.id.btnCancelReview);
                final EditText newReviewTitle = (EditText) submitReview.findViewById(R.id.txttitle_newreview);
                final TextView newReviewTxt = (TextView) submitReview.findViewById(R.id.headline_newreview);
                final EditText newReview = (EditText) submitReview.findViewById(R.id.input_review);
               final RatingBar ratingInput = (RatingBar) submitReview.findViewById(R.id.rating_input);
                
                if(Model.getInstance().isPublisherApp)
                {
                    submitText.setText("My Letter");
                    newReviewTxt.setText("My Comment");
                    newReview.setHint("My Comment");
                }


                // One listener serves both submit and cancel and tells them apart by comparing the
                // clicked view.
                final View.OnClickListener newReviewHandler = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.equals(submitNewReview))
                        {
                            // A rating of 0 means none was chosen. In that case a separate rating
                            // prompt is shown instead of submitting.
                            if(ratingInput.getRating() != 0)
                            {
                                String reviewText = newReview.getText().toString().trim();
                                if(Model.getInstance().isPublisherApp && document.contenttype.equals("DOCUMENT"))
                                {
                                    // For example, `pageno` 4 and the text "Great read" become "On
                                    // Page 5 Great read".
                                    reviewText =  ("On Page "+ (pageno+1) +" "+reviewText);
                                }
                                // The title and review text are escaped for attribute use. The
                                // client, document and reader ids are inserted as they are. The
                                // rating is truncated to an int, so 3.5 is sent as 3.
                                String reqXml = "<request><operation opcode=\"SET_CONTENT_REVIEW\">"+
                                        "<params clientid=\""+ document.clientid+ "\" contentid=\"" +document.docId+ "\""+
                                        " readerid=\"" + Model.getInstance().readerId + "\" title=\"" + escapeXml(newReviewTitle.getText().toString().trim()) + "\" rating=\"" +((int)ratingInput.getRating())+ "\" review=\"" + escapeXml(reviewText) + "\" />"+
                                        "</operation></request>";

                                // When offline, the same request XML is stored as a draft together
                                // with the publishing service address.
                                if(Helper.isNetworkAvailable())
                                {
                                    ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS, "WRITE_REVIEW");
                                    zws.execute(reqXml);
                                }
                                else
                                {
                                    DraftEntity draftEnt = new DraftEntity(Model.getInstance().PUBLISHINGWS, reqXml);
                                    Model.getInstance().facade.saveDraft(draftEnt);
                                }

                                System.err.println(ratingInput.getRating());

                                // We dont get the review Id,date from server we will just put placeholders
                                SimpleDateFormat sdfDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
                                Date now = new Date();
                                String strDate = sdfDate.format(now);

                                // The server returns no review id or date here, so the review id
                                // is left empty and the current time is formatted in US locale,
                                // e.g. "03-07-2021 14:05:09". The reviewer name joins the reader's
                                // first and last names with a space.
                                ReviewEntity re = new ReviewEntity(strDate, String.valueOf((int)ratingInput.getRating()), reviewText, Model.getInstance().readerId, Model.getInstance().readerEnt.firstname + " " +Model.getInstance().readerEnt.lastname, "", document.docId, newReviewTitle.getText().toString().trim());
                                // Index 0 puts the new review at the top. It is not passed to
                                // `saveReview`, so it only lives in this list until the list is
                                // reloaded from the facade.
                                ReviewUtils.reviews.add(0,re);
                                submitReview.dismiss();
                                loadReviews();
                            }
                            else
                            {
                                // Prompt shown when submit is pressed without a rating. Its submit
                                // button is wired only after the rating bar is touched.
                                final Dialog rankDialog = new Dialog(ctx,R.style.DialogTheme);
                                rankDialog.setContentView(R.layout.dialog_rate_content);
                                rankDialog.setCancelable(false);
                                rankDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface arg0, int keyCode,
                                                         KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK)
                                        {
                                            rankDialog.dismiss();
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                                final RatingBar ratingBar=(RatingBar)rankDialog.findViewById(R.id.dialog_ratingbar);			
                                final Button submitButton=(Button)rankDialog.findViewById(R.id.rank_dialog_submit);
                                Button cancelButton = (Button)rankDialog.findViewById(R.id.rank_dialog_cancel);


                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        rankDialog.dismiss();
                                    }
                                });
                                // A touch listener runs before the bar handles the event, so the
                                // rating is copied to ratingInput only when submit is pressed, once
                                // the bar has handled the whole gesture. Returning false lets the
                                // bar still process the touch.
                                ratingBar.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        submitButton.setEnabled(true);
                                        submitButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ratingInput.setRating(ratingBar.getRating());
                                                rankDialog.dismiss();
                                                // Re-runs the submit handler with the copied rating.
                                                // If the bar was left at 0, that handler shows this
                                                // prompt again.
                                                submitNewReview.performClick();
                                            }
                                        });
                                        return false;
                                    }
                                });
                                rankDialog.show();
                            }
                        }
                        else if(v.equals(cancelReview))
                        {
                            submitReview.dismiss();
                        }
                    }
                };

                final TextWatcher editTextListener = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                        // Text is trimmed, so a field containing only whitespace counts as empty.
                        boolean isTitleReady=!newReviewTitle.getText().toString().trim().isEmpty();
                        boolean isContentReady=!newReview.getText().toString().trim().isEmpty();

                        // The listener is detached as well as the button being disabled, so a
                        // click cannot reach the handler while either field is blank.
                        if(isTitleReady && isContentReady){
                            submitNewReview.setEnabled(true);
                            submitNewReview.setOnClickListener(newReviewHandler);
                        }else{
                            submitNewReview.setEnabled(false);
                            submitNewReview.setOnClickListener(null);
                        }
                    }
                };
                newReviewTitle.addTextChangedListener(editTextListener);
                newReview.addTextChangedListener(editTextListener);


                // Cancel gets the shared handler immediately, whereas submit gets it only through
                // the text watcher.
                cancelReview.setOnClickListener(newReviewHandler);

            }
        });

        // The listener is registered before the request is executed below, so the response cannot
        // arrive before anyone is listening.
        Model.getInstance().subscribe("GET_REVIEWS", new IEventListener() {
            @Override
            public void onEventHandler(Object sender, EventData obj) {
            }

            @Override
            public void onEventHandler(EventData obj) {
                WSData data = (WSData)obj;
                System.err.println(data.responseXml);
                // Unsubscribing first means each dialog opening handles exactly one GET_REVIEWS
                // event, even if parsing then fails.
                Model.getInstance().unsubscribe("GET_REVIEWS", this);
                try
                {
                    XmlPullParserFactory factory;

                    factory = XmlPullParserFactory.newInstance();

                    factory.setNamespaceAware(true);

                    XmlPullParser xpp = factory.newPullParser();

                    xpp.setInput( new StringReader ( data.responseXml) );
                    int eventType = xpp.getEventType();
                    // Walks every start tag. A `reviews` tag carries the summary attributes for
                    // the document, and each `review` tag is saved as its own entity.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.START_TAG) {
                            Log.i("Start tag ",xpp.getName());

                            if(xpp.getName().equals("reviews")){
                                String averagerating = xpp.getAttributeValue(null, "averagerating");
                                String ratingcount = xpp.getAttributeValue(null, "ratingcount");

                                // The literal text "null" leaves the previously stored average
                                // unchanged, whereas the rating count is always overwritten.
                                if(!averagerating.equals("null"))
                                    de.averagerating=averagerating;

                                de.ratingcount=ratingcount;

                                // The updated summary is persisted, and `loadReviews` reads it
                                // from `de` for the header.
                                Model.getInstance().facade.saveDocument(de);
                            }else if(xpp.getName().equals("review")){
                                String date = xpp.getAttributeValue(null, "date");
                                String rating = xpp.getAttributeValue(null, "rating");
                                String review = xpp.getAttributeValue(null, "review");
                                String reviewerid = xpp.getAttributeValue(null, "reviewerid");
                                String reviewername = xpp.getAttributeValue(null, "reviewername");
                                String reviewid = xpp.getAttributeValue(null, "id");
                                String title = xpp.getAttributeValue(null, "title");

                                // The review is linked to the dialog's document id rather than to
                                // any id taken from the response.
                                ReviewEntity re = new ReviewEntity(date, rating, review, reviewerid, reviewername, reviewid, de.docId,title);
                                Model.getInstance().facade.saveReview(re);
                            }
                        }
                        eventType = xpp.next();
                    }
                    System.out.println("End document");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Reloading from the facade shows the saved server reviews. A locally added review
                // without an id disappears here unless the store already holds it.
                reviews = Model.getInstance().facade.getAllReviewsForDocument(de.docId);
                loadReviews();
            }
        });

        // Reviews are read from the ZOOMIFIERWS service, while new reviews are written to the
        // PUBLISHINGWS service.
        ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "GET_REVIEWS");
        String reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><operation opcode=\"GET_DOCUMENT_REVIEWS\"><params docid=\"" + document.docId + "\" /></operation></request>";
        zws.execute(reqXml);

        // Initial render from local data while the request is in flight.
        loadReviews();
    }

    // Escapes text for use inside an XML attribute value
    private static String escapeXml(String value) {
        // The ampersand must be replaced first, otherwise entities added by later replacements are
        // escaped again, turning "<" into "&amp;lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Rebuilds the header and the list from the shared static fields. It must not run before
     * `reviewHandler` has set them.
     */
    private static void loadReviews() {

        ratingsCountDisplay.setText(de.ratingcount+" Ratings");

        // `averagerating` must be numeric text such as "4.5" for `parseFloat` to succeed.
        indRating.setRating(Float.parseFloat(de.averagerating));

        ArrayList<ReviewCell> cell_data = new ArrayList<ReviewCell>();

        // With no reviews, six empty rows are shown as filler instead of review cells.
        if(reviews.size()==0){
            String[] values = new String[]{"", "", "","","",""};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, values);
            listview.setAdapter(adapter);
        }else{
            // Cells are numbered from 1 in list order. `rating` must be integer text such as "4"
            // because it goes through `parseInt`.
            int i=1;
            for(ReviewEntity re : ReviewUtils.reviews)
            {
                ReviewCell cell= new ReviewCell(i++, re.title, Integer.parseInt(re.rating), re.date, re.reviewername, re.review);
                cell_data.add(cell);
            }

            ReviewCellAdapter adapter = new ReviewCellAdapter(context, R.layout.review_cell, cell_data);
            listview.setAdapter(adapter);
        }
    }
}
