/*
 * POSTs an XML request to the endpoint given at construction and merges the XML reply into the
 * local store through Model's facade. Each document element is created or updated as a
 * DocumentEntity, and client elements, or the client attributes on documents, are saved as
 * ClientEntity rows. doInBackground returns three comma-separated lists: the escaped ids of the
 * documents seen, the client ids read from documents, and the ids whose originalid changed.
 * onPostExecute passes the first two to the facade's sync calls and fires events with them. Local
 * files of changed documents are deleted during parsing, and their downloaded flag is reset to 0.
 */
package com.valrelia.community.foundation.network;

import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.database.entity.ClientEntity;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;

import java.io.File;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DocumentsWS extends AsyncTask<String, Void, String[]>
{
    private String url="";
    /**
     * Fired in onPostExecute without checking for an empty name.
     */
    private String eventName="";
    public DocumentsWS(String path, String evtName)
    {
        this.url = path;
        eventName =evtName;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected String[] doInBackground(String... arg)
    {
        // arg[0] is the request body; an optional arg[1] is a client id applied to every document
        // in place of the document's own clientid attribute.
        String xml =arg[0];
        // sbDocs collects quoted document ids, sbClients raw client ids, and sbModDocs raw ids of
        // documents whose originalid changed.
        StringBuilder sbDocs = new StringBuilder();
        StringBuilder sbClients = new StringBuilder();
        StringBuilder sbModDocs = new StringBuilder();
        try
        {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            StringEntity se = new StringEntity(xml);
            se.setContentType("application/xml; charset=utf-8");
            se.setContentEncoding(new BasicHeader("Content-Type", "application/xml; charset=utf-8"));
            httpPost.setEntity(se);
            HttpResponse httpresponse = httpclient.execute(httpPost);
            HttpEntity resEntity = httpresponse.getEntity();
            // The whole reply is read into a string before parsing starts.
            String xmlResponse = EntityUtils.toString(resEntity);

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xmlResponse));

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled())
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    if (xpp.getName().equals("document"))
                    {
                        // Average rating, rating count, download and local flags and last-viewed
                        // time are not read from the reply; they take these defaults only when the
                        // document is new.
                        String averagerating = "0";
                        String contentheight = xpp.getAttributeValue(null, "contentheight");
                        String contenttype = xpp.getAttributeValue(null, "contenttype");
                        String contentwidth = xpp.getAttributeValue(null, "contentwidth");
                        String desc = xpp.getAttributeValue(null, "desc");
                        String docId = xpp.getAttributeValue(null, "id");
                        int downloaded = 0;
                        int isFavourite = 0;
                        int isLocal = 0;
                        String isshared = xpp.getAttributeValue(null, "isshared");
                        String lastviewedon = "";
                        String metadata = xpp.getAttributeValue(null, "metadata");
                        // favorite is parsed only when present, so an absent attribute leaves 0; a
                        // non-numeric value throws and ends parsing through the catch below.
                        if (xpp.getAttributeValue(null, "favorite") != null)
                        {
                            isFavourite = Integer.parseInt(xpp.getAttributeValue(null, "favorite"));
                        }
                        String name = xpp.getAttributeValue(null, "name");
                        String originalidstr = xpp.getAttributeValue(null, "originalid");
                        int pagecount = 0;
                        // The literal text "null" or an empty value leaves pagecount at 0, e.g.
                        // pagecount="" gives 0 and pagecount="12" gives 12.
                        if(!xpp.getAttributeValue(null, "pagecount").equals("null") && !xpp.getAttributeValue(null, "pagecount").equals(""))
                        {
                            pagecount = Integer.parseInt(xpp.getAttributeValue(null, "pagecount"));
                        }
                        String ratingcount = "0";
                        String sharedon = xpp.getAttributeValue(null, "sharedon");
                        String sharerid = xpp.getAttributeValue(null, "sharerid");
                        String clientid = xpp.getAttributeValue(null, "clientid");
                        String sharername = xpp.getAttributeValue(null, "sharername");
                        String clientname = xpp.getAttributeValue(null, "clientname");
                        String clientformat = xpp.getAttributeValue(null, "clientformat");
                        String webUrl = xpp.getAttributeValue(null, "weburl");

                        // Without an explicit client id argument, the client is taken from the document's attributes
                        if(arg.length ==1)
                        {
                            ClientEntity ce  = new ClientEntity(clientname, clientformat, clientid);
                            Model.getInstance().facade.saveClient(ce);
                            // A client id is appended once per document, so a client shared by two
                            // documents appears twice, e.g. "3,3".
                            if(sbClients.length() > 0)
                                sbClients.append(',');
                            sbClients.append(clientid);
                        }
                        else
                        {
                            // With an explicit client id, the document's client attributes are not
                            // saved and sbClients stays empty.
                            clientid = arg[1];
                        }
                        DocumentEntity de = Model.getInstance().facade.getDocument(docId);

                        // A document not yet stored is built from the reply with the defaults
                        // above; an existing one keeps its download and rating state and only has
                        // reply fields copied in.
                        if (de == null)
                        {
                            de = new DocumentEntity(averagerating, contentheight, contenttype, contentwidth, desc,
                                    docId, downloaded, isFavourite, isLocal, isshared, lastviewedon, metadata,
                                    name, originalidstr, pagecount, ratingcount, sharedon, sharerid, clientid,
                                    clientname, sharername,webUrl);
                        }
                        else
                        {
                            // The folder path is built from the entity's old clientid and docId,
                            // which is why this check runs before those fields are overwritten
                            // below; the id is then reported for a REFRESH_DOCUMENT event.
                            if(!originalidstr.equals(de.originalidstr))
                            {
                                String filepath = de.clientid+"/"+de.docId+"/";
                                File file = new File(FileUtils.getCompletePath(filepath));
                                FileUtils.deleteFile(file);
                                de.downloaded = 0;
                                if(sbModDocs.length() > 0)
                                    sbModDocs.append(',');
                                sbModDocs.append(docId);
                            }
                            // A metadata change removes only the cached metadata.xml and leaves
                            // the rest of the folder.
                            if(!metadata.equals(de.metadata))
                            {
                                String filepath = de.clientid+"/"+de.docId+"/metadata.xml";
                                File file = new File(FileUtils.getCompletePath(filepath));
                                FileUtils.deleteFile(file);
                            }
                            de.contentheight = contentheight;
                            de.contenttype = contenttype;
                            de.contentwidth = contentwidth;
                            de.desc = desc;
                            de.docId = docId;
                            de.isFavourite = isFavourite;
                            de.isshared = isshared;
                            de.metadata = metadata;
                            de.name = name;
                            de.originalidstr = originalidstr;
                            de.pagecount = pagecount;
                            de.sharedon = sharedon;
                            de.sharerid = sharerid;
                            de.sharername = sharername;
                            de.clientid = clientid;
                            de.clientname = clientname;
                        }
                        Model.getInstance().facade.saveDocument(de);
                        if(sbDocs.length() > 0)
                            sbDocs.append(',');
                        // sqlEscapeString wraps each id in single quotes and doubles any embedded
                        // quotes, e.g. ids 12 and 7 give '12','7'.
                        sbDocs.append(DatabaseUtils.sqlEscapeString(String.valueOf(docId)));
                    }
                    else if (xpp.getName().equals("client"))
                    {
                        // Standalone client elements are saved but not added to sbClients, so only
                        // clients named on documents reach syncClients.
                        String clientid = xpp.getAttributeValue(null, "id");
                        String name = xpp.getAttributeValue(null, "name");
                        String format = xpp.getAttributeValue(null, "format");
                        ClientEntity ce  = new ClientEntity(name, format, clientid);
                        Model.getInstance().facade.saveClient(ce);
                    }
                }
                eventType = xpp.next();
            }
            System.out.println("End document");
        }
        catch(Exception ex)
        {
            // Any failure stops parsing; entities saved so far remain, and the lists returned
            // below hold only what was processed before the error.
            ex.printStackTrace();
        }
        // The order is fixed: index 0 holds documents, 1 clients and 2 changed documents, and
        // onPostExecute reads them by position.
        String []response = {sbDocs.toString(),sbClients.toString(),sbModDocs.toString()};
        return response;
    }

    @Override
    protected void onPostExecute(String [] response)
    {
        // The sync calls are skipped when no network is available at completion; the events below
        // still fire.
        if(Helper.isNetworkAvailable())
        {
            Model.getInstance().facade.syncDocuments(response[0]);
            Model.getInstance().facade.syncClients(response[1]);
        }
        // REFRESH_DOCUMENT carries the comma list of ids whose originalid changed, e.g. "12,7",
        // and is fired only when there is at least one.
        if(!response[2].isEmpty())
            Model.getInstance().fireEvent("REFRESH_DOCUMENT", new WSData(response[2]));

        // Fired even when nothing was parsed, with an empty payload in that case.
        Model.getInstance().fireEvent(eventName,new WSData(response[0]));
    }
}
