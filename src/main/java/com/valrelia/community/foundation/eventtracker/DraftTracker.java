/*
 * Resends stored drafts to their web-service endpoints as a started Android service. On each start
 * it loads every draft from the database facade. For each draft it subscribes one shared handler
 * to "DRAFTREQUEST" keyed by that draft, then sends the draft's request XML to the draft's
 * endpoint on the thread pool. When a reply arrives, the handler parses it and deletes the draft
 * from both the database and the in-memory list if the reply reports success. The service stops
 * itself when no drafts are loaded, or after a reply leaves the list empty.
 */
package com.valrelia.community.foundation.eventtracker;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.valrelia.community.foundation.database.entity.DraftEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ValreliaWS;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DraftTracker extends Service{
    /**
     * Drafts still awaiting a successful reply, shared between onStartCommand and the handler;
     * each start replaces it with a fresh load from the database.
     */
    ArrayList<DraftEntity> drafts = new ArrayList<DraftEntity>();
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service is only used by being started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        drafts = Model.getInstance().facade.getAllDraft();
        if(drafts.isEmpty())
            stopSelf();
        else{
            for(DraftEntity d:drafts){
                // Subscribing before the request is launched means the handler is already
                // registered when this draft's reply is dispatched.
                Model.getInstance().subscribe("DRAFTREQUEST", d, onDraftRequestHandler);
                ValreliaWS zws = new ValreliaWS(d.endpoint, d, "DRAFTREQUEST");
                zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, d.requestxml);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until it is started again.
        return Service.START_NOT_STICKY;
    }

    private IEventListener onDraftRequestHandler = new IEventListener() {
        @Override
        public void onEventHandler(Object sender, EventData obj) {
            WSData data = (WSData)obj;
            // Cast back to the draft object that was given to subscribe and to ValreliaWS for this
            // request.
            DraftEntity draft = (DraftEntity)sender;
            // Unsubscribing first removes this draft's listener even when the parsing below
            // throws.
            Model.getInstance().unsubscribe("DRAFTREQUEST",sender, onDraftRequestHandler);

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
                                // If the response tag has no result attribute, getAttributeValue
                                // returns null and this call throws; the catch below logs it and
                                // the draft is kept.
                                if(xpp.getAttributeValue(null, "result").equalsIgnoreCase("success")){
                                    Model.getInstance().facade.deleteDraft(draft);
                                    // Removing the draft from the list is what lets the emptiness
                                    // check below detect that every draft has gone through.
                                    drafts.remove(draft);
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
            // A draft that failed stays in the list, so the service keeps running until every
            // draft has succeeded.
            if(drafts.isEmpty()){
                stopSelf();
            }
        }

        @Override
        public void onEventHandler(EventData obj) {
        }
    };

}
