/*
 * Downloads the remote configuration XML named by Model's configXmlPath on a background thread and
 * copies the url attribute of each recognised service tag into the matching Model field.
 * onPostExecute then saves those fields to SharedPreferences on the UI thread, so the two steps
 * share state only through the Model singleton. When no network is available nothing is fetched,
 * but onPostExecute still saves whatever Model already holds. An optional event name is fired
 * after saving so a caller can react once the values are stored.
 */
package com.valrelia.community.foundation.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConfigParser extends AsyncTask<String, Void, Boolean>
{

    /**
     * Empty means no event is fired after saving; the no-argument constructor leaves it empty.
     */
    private String eventName = "";
    public ConfigParser()
    {}
    public ConfigParser(String evtName)
    {
        eventName = evtName;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... arg)
    {
        // The result is false only when no network is available; a failed download or parse is
        // caught below and still returns true.
        Boolean returnVal = true;
        if (!Helper.isNetworkAvailable())
        {
            returnVal = false;
        }
        else
        {
            try
            {
                URL url = new URL(Model.getInstance().configXmlPath);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/xml");

                conn.connect();
                InputStream is = conn.getInputStream();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                // A null encoding lets the parser work out the charset from the stream or the XML
                // declaration.
                xpp.setInput(is, null);

                int eventType = xpp.getEventType();
                // Stops at the end of the document or as soon as the task is cancelled; fields set
                // before that point stay in Model.
                while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled())
                {
                    if (eventType == XmlPullParser.START_TAG)
                    {
                        System.err.println("Start tag " + xpp.getName());
                        // Tag names are matched exactly and case-sensitively, and unknown tags are
                        // skipped; a tag that appears twice overwrites the earlier url. The empty
                        // namespace selects an attribute written without a prefix.
                        if (xpp.getName().equals("fileserver"))
                        {
                            Model.getInstance().FILE_SERVER_PATH = xpp.getAttributeValue("","url");
                        }
                        else if (xpp.getName().equals("zoomifierws"))
                        {
                            Model.getInstance().ZOOMIFIERWS = xpp.getAttributeValue("","url");
                        }
                        else if (xpp.getName().equals("publishingws"))
                        {
                            Model.getInstance().PUBLISHINGWS = xpp.getAttributeValue("","url");
                        }
                        else if (xpp.getName().equals("searchws"))
                        {
                            Model.getInstance().SEARCHWS = xpp.getAttributeValue("","url");
                        }
                        else if (xpp.getName().equals("analyticsws"))
                        {
                            Model.getInstance().ANALYTICSWS = xpp.getAttributeValue("","url");
                        }
                        else if (xpp.getName().equals("privacypolicy"))
                        {
                            Model.getInstance().PRIVACY_POLICY = xpp.getAttributeValue("","url");
                        }
                        else if (xpp.getName().equals("termsofservice"))
                        {
                            Model.getInstance().TERMS_OF_SERVICE = xpp.getAttributeValue("","url");
                        }
                    }
                    eventType = xpp.next();
                }
                System.out.println("End document");

            }
            catch (Exception ex)
            {
                // Any network or XML error ends parsing here, leaving Model with the values read
                // so far.
                ex.printStackTrace();
            }

        }
        return returnVal;
    }

    @Override
    protected void onPostExecute(Boolean returnVal)
    {
        // Runs on the UI thread after doInBackground, whether it returned true or false; the
        // preferences file is named after the app package.
        SharedPreferences settings = Model.getInstance().appCtx.getSharedPreferences(Model.getInstance().appCtx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("FILE_SERVER_PATH", Model.getInstance().FILE_SERVER_PATH);
        editor.putString("ZOOMIFIERWS", Model.getInstance().ZOOMIFIERWS);
        editor.putString("PUBLISHINGWS", Model.getInstance().PUBLISHINGWS);
        editor.putString("SEARCHWS", Model.getInstance().SEARCHWS);
        editor.putString("ANALYTICSWS", Model.getInstance().ANALYTICSWS);
        editor.putString("PRIVACY_POLICY", Model.getInstance().PRIVACY_POLICY);
        editor.putString("TERMS_OF_SERVICE", Model.getInstance().TERMS_OF_SERVICE);
        // commit writes synchronously, so the values are stored before the event below is fired.
        editor.commit();

        // Only a caller that supplied a name is notified, and the event carries an empty WSData
        // payload.
        if(!eventName.equalsIgnoreCase(""))
        {
            Model.getInstance().fireEvent(eventName, new WSData(""));
        }
    }
}
