/*
 * Converts an incoming link into an http URL, records it as Model.lastValreliaURL and forwards it
 * to Stage. It then finishes without staying on screen.
 */
package com.valrelia.community.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.Window;

import com.valrelia.community.R;
import com.valrelia.community.foundation.model.Model;

import java.util.List;

public class URLHandler extends BaseActivity {

	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_urlhandler);

		Uri data = getIntent().getData();
		String host = data.getHost();
		List<String> params = data.getPathSegments();
		String queryString = data.getQuery();
		String commpleteurl = "http://"+host+"/"+params.get(0)+"?"+queryString;
		Intent stageIntent = new Intent(this, Stage.class);
		Model.getInstance().lastValreliaURL = commpleteurl;
		stageIntent.putExtra("FromURLHanlder", "YES");
		stageIntent.putExtra("url", commpleteurl);
		// When Stage is already active, its existing instance is brought to the front instead of a
		// new one being stacked.
		if (Stage.active)
			stageIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		Log.e("urlhandler", commpleteurl);
		startActivity(stageIntent);
		this.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.urlhandler, menu);
		// Returning true shows the inflated urlhandler menu.
		return true;
	}

}
