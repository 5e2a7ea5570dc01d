/*
 * Reports reachability by one GET to a fixed address with 5-second connect and read timeouts. A
 * reply counts as online unless its code is one of six listed failures. Any exception counts as
 * offline.
 */
package com.valrelia.community.foundation.network;

import android.os.AsyncTask;

import com.valrelia.community.foundation.model.Model;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This is a one-shot connectivity probe. The result is stored in Model.bInternetAvailable, and
 * CONNECTIVITY_CHANGED is fired on the UI thread.
 */
public class Reachability extends AsyncTask<String, String, Boolean>  {
	
	private String serverURL = "";

	public Reachability() {
		// The field starts empty, so this always sets the default probe address.
		if (this.serverURL.equalsIgnoreCase(""))
			this.serverURL = "http://www.google.com";
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		try {
			URL url = new URL(this.serverURL);
			
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setConnectTimeout(5000);
			urlc.setReadTimeout(5000); 
			int respCode = urlc.getResponseCode();
			
			// A reply such as 200, or even 500, returns true; 503, 504, 404, 408, 502 or 409
			// returns false.
			if (respCode == HttpURLConnection.HTTP_UNAVAILABLE || respCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || respCode == HttpURLConnection.HTTP_NOT_FOUND
					|| respCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || respCode == HttpURLConnection.HTTP_BAD_GATEWAY || respCode == HttpURLConnection.HTTP_CONFLICT)
				return false;
			else
				return true;

		} catch (Exception e) {
			return false;
		}

	}
	
	@Override
	protected void onPostExecute(Boolean response)
	{
		Model.getInstance().bInternetAvailable = response;
		Model.getInstance().fireEvent("CONNECTIVITY_CHANGED", null);
	}
	

}
