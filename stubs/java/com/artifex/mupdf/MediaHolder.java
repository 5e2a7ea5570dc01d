// Stand-in for MuPDF's MediaHolder, the player of a media link.
package com.artifex.mupdf;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays the media of a link inside the link's area of a page. A URL without a scheme names a file
 * relative to the PDF's folder.
 */
public class MediaHolder extends VideoView {
	final LinkInfoExternal link;

	public MediaHolder(Context context, LinkInfoExternal link, String basePath) {
		super(context);
		this.link = link;
		Uri uri = Uri.parse(link.url);
		setVideoURI(uri.getScheme() != null ? uri : Uri.fromFile(new File(basePath, uri.getPath())));
		start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// A page that removes its media, or goes away itself, stops the playback.
		stopPlayback();
		super.onDetachedFromWindow();
	}
}
