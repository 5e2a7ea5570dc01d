/*
 * Posts an XML string to a URL in the background and hands the reply text to listeners through the
 * model's event system. doInBackground sends post[0] as a UTF-8 body and returns the response body
 * only when the status is below 400. Otherwise, and on an IOException, it returns an empty string.
 * onPostExecute wraps the text in WSData and fires eventName, passing the sender as well when one
 * was given. Listeners see failures only as an empty result.
 */
package com.valrelia.community.foundation.network;

import android.os.AsyncTask;

import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ValreliaWS extends AsyncTask<String, Void, String> {

	private String url;
	private String eventName;
	private Object sender = null;

	public ValreliaWS(String url, String evtName) {
		this.url = url;
		this.eventName = evtName;
	}
	
	public ValreliaWS(String url, Object sender, String evtName) {
		this.url = url;
		this.eventName = evtName;
		this.sender = sender;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... post) {
		// Only the first argument is sent; execute() must be given at least one string.
		String msg = post[0];
		String respText = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost request = new HttpPost(this.url);
			StringEntity uEntity = new StringEntity(msg, "UTF-8");
			uEntity.setContentType("application/xml; charset=utf-8");
			uEntity.setContentEncoding(new BasicHeader("Content-Type", "application/xml; charset=utf-8"));
			request.setEntity(uEntity);
			HttpResponse response;
			response = httpclient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// Status codes from 400 up leave respText empty, the same as a network error.
			if (status < 400) {
				HttpEntity entity = response.getEntity();
				respText = EntityUtils.toString(entity);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return "";
		}
		return respText;
	}

	@Override
	protected void onPostExecute(String res) {
		// The sender, when set, is passed so that listeners can tell which request replied.
		if(this.sender == null)
			Model.getInstance().fireEvent(this.eventName, new WSData(res));
		else
			Model.getInstance().fireEvent(this.eventName, this.sender, new WSData(res));
	}
}
