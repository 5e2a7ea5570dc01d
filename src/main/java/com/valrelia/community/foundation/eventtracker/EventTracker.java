/*
 * Uploads locally saved analytics events to the analytics web service in batches on a repeating
 * timer. Constructing a tracker starts a handler thread whose runnable reads every saved event and
 * builds one XML document with an event element per entry, plus the advertising ID when ad
 * tracking is not limited. It sends that document asynchronously under "EVENTTRACKER", then
 * reposts itself 30 seconds later. The response listener parses the reply and, if it reports
 * success, deletes the events sent in that round. track only creates and saves an event with a
 * timestamp and device details, so a later round uploads it.
 */
package com.valrelia.community.foundation.eventtracker;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.valrelia.community.foundation.AdvertisingIdClient;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.database.entity.EventEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ValreliaWS;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EventTracker{

    /**
     * Starts the upload loop immediately, and each construction starts its own thread and loop.
     */
    public EventTracker(){
        callAsynchronousTask();
    }

    // Escapes a value for use inside a double-quoted XML attribute
    private static String escapeXml(Object value){
        // "&" is replaced first so entities made by the later replacements are not escaped twice,
        // e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null value is written as "null".
        return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    public void callAsynchronousTask(){
        // The HandlerThread gives the loop its own Looper, so the periodic database reads and
        // request building run off the caller's thread.
        final HandlerThread hThread = new HandlerThread("HandlerThread");
        hThread.start();
        final Handler handler = new Handler(hThread.getLooper());

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // With no network or no configured analytics URL the round does nothing, but the
                // repost at the end still runs, so the check is retried every 30 seconds.
                if(Helper.isNetworkAvailable() && !Model.getInstance().ANALYTICSWS.equalsIgnoreCase("")){
                    // The request carries this round's list as its sender, so the success handler
                    // deletes exactly the events that this request sent.
                    final ArrayList<EventEntity> events = Model.getInstance().facade.getAllEvents();
                        if(!events.isEmpty()){
                            // Stays empty when the lookup throws or ad tracking is limited, so
                            // info6 is then sent as an empty attribute.
                            String advertisingId = "";
                            try{
                                AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Model.getInstance().appCtx);
                                Boolean optOutEnabled = adInfo.isLimitAdTrackingEnabled();
                                // The ID is taken only when limit-ad-tracking is off; an exception
                                // from the lookup is printed and the upload continues without an
                                // ID.
                                if(!optOutEnabled)
                                    advertisingId = adInfo.getId();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                            StringBuilder eventReqBuilder = new StringBuilder();
                            // The result has the shape <events><event .../><event .../></events>,
                            // with one self-closing element per stored event.
                            eventReqBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?> <events>");
                            for(int i = 0; i < events.size(); i++){
                                EventEntity event = events.get(i);
                                // info6 comes from the advertising ID looked up this round rather
                                // than from the stored event, and senderapp is a fixed value.
                                String eventXml = "<event eventtype=\"" + escapeXml(event.eventType) + "\"" +
                                        " clientid=\"" + escapeXml(event.clientId) + "\"" +
                                        " object1=\"" + escapeXml(event.object1) + "\"" +
                                        " object2=\"" + escapeXml(event.object2) + "\"" +
                                        " documentid=\"" + escapeXml(event.documentId) + "\"" +
                                        " timespent=\"" + escapeXml(event.timeSpent) + "\"" +
                                        " locationid=\"" + escapeXml(event.locationId) + "\"" +
                                        " sharedto=\"" + escapeXml(event.sharedTo) + "\"" +
                                        " sharetype=\"" + escapeXml(event.shareType) + "\"" +
                                        " searchtags=\"" + escapeXml(event.searchTags) + "\"" +
                                        " contenttype=\"" + escapeXml(event.contentType) + "\"" +
                                        " timestamp=\"" + escapeXml(event.timeStamp) + "\"" +
                                        " info1=\"" + escapeXml(event.info1) + "\"" +
                                        " info2=\"" + escapeXml(event.info2) + "\"" +
                                        " info3=\"" + escapeXml(event.info3) + "\"" +
                                        " info4=\"" + escapeXml(event.info4) + "\"" +
                                        " info5=\"" + escapeXml(event.info5) + "\"" +
                                        " info6=\"" + escapeXml(advertisingId) + "\"" +
                                        " senderapp=\"AndroidCommunity\"/>";
                                eventReqBuilder.append(eventXml);
                            }
                            eventReqBuilder.append("</events>");
                            String reqXml = eventReqBuilder.toString();
                            System.err.println(reqXml);
                            // Registering before the request starts means the listener is in place
                            // when this round's reply is dispatched, keyed by this round's list.
                            Model.getInstance().subscribe("EVENTTRACKER", events, onEventCaptureHandler);
                            ValreliaWS zws = new ValreliaWS(Model.getInstance().ANALYTICSWS, events, "EVENTTRACKER");
                            // The request runs on the shared thread pool with reqXml as its
                            // parameter, so this handler thread is free to repost itself straight
                            // away.
                            zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);
                        }
                }
                // Reposting the same runnable at the end of each run puts 30000 ms between the end
                // of one run and the start of the next.
                handler.postDelayed(this, 30000);  //for interval...
            }
        });
    }

    /**
     * One listener serves every round; the sender argument tells it which round's event list a
     * reply belongs to.
     */
    private IEventListener onEventCaptureHandler = new IEventListener() {
        @Override
        public void onEventHandler(EventData obj) {

        }

        @Override
        public void onEventHandler(Object sender, EventData obj) {
            // Unsubscribing first removes this round's listener even if parsing throws.
            Model.getInstance().unsubscribe("EVENTTRACKER", sender, onEventCaptureHandler);
            WSData data = (WSData)obj;
            ArrayList<EventEntity> events = (ArrayList<EventEntity>)sender;

            try { //get the result
                final XmlPullParserFactory factory;
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                final XmlPullParser xpp;
                xpp = factory.newPullParser();
                xpp.setInput(new StringReader(data.responseXml));
                Log.e("event-response", data.responseXml);
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.END_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            if (xpp.getName().equals("response")) {
                                // If the result attribute is absent, getAttributeValue returns
                                // null and this throws; the catch logs it and the events stay
                                // stored for a later round.
                                if(xpp.getAttributeValue(null, "result").equalsIgnoreCase("success")){
                                    //delete the events
                                    for(int i = 0; i < events.size(); i++){
                                        EventEntity event = events.get(i);
                                        // Only events in this round's list are deleted; events
                                        // saved after the list was read remain for the next round.
                                        Model.getInstance().facade.deleteEvent(event);
                                    }
                                }

                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    eventType = xpp.next();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Builds an event from the arguments plus a timestamp and five device or app fields from
     * Helper (device ID, device type, OS version, app key, app type), then saves it through the
     * facade. Nothing is sent here; the upload loop picks the event up in its next round with the
     * network and URL available. The saved entity is returned to the caller.
     */
    public EventEntity track(String eventType, String contentType, String object1, String object2,
                       String docId, String locationId, String sharedto, String shareType, String searchTags, String timeSpent, String clientId){

        // Locale.US keeps the digits Western whatever the device language; the time is in the
        // device's default time zone.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date now = new Date();
        String timeStamp = sdfDate.format(now);
        String info1 = Helper.getDeviceID();
        String info2 = Helper.getDeviceType();
        String info3 = Helper.getOSVersion();
        String info4 = Helper.getAppKey();
        String info5 = Helper.getAppType();

        EventEntity ent = new EventEntity(clientId, contentType, docId, eventType, info1, info2,
                info3, info4, info5, locationId, object1, object2, searchTags, sharedto, shareType,
                timeSpent, timeStamp);

        Model.getInstance().facade.saveEvent(ent);
        return ent;
    }
}
