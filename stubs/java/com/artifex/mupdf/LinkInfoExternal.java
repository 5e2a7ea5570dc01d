// Stand-in for MuPDF's LinkInfoExternal, a link to a URI.
package com.artifex.mupdf;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A link to a URI. A URI whose path ends in a media file extension is media played inside the
 * page; with the query parameter autoplay=1 (or true) it plays as soon as its page is shown, as in
 * "clips/intro.mp4?autoplay=1".
 */
public class LinkInfoExternal extends LinkInfo {
	private static final List<String> MEDIA_EXTENSIONS = Arrays.asList(
			"mp4", "m4v", "3gp", "webm", "mkv", "mp3", "m4a", "aac", "ogg", "wav");

	public final String url;

	public LinkInfoExternal(float left, float top, float right, float bottom, String url) {
		super(left, top, right, bottom);
		this.url = url;
	}

	public boolean isMediaURI() {
		String path = Uri.parse(url).getPath();
		if (path == null)
			return false;
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		return MEDIA_EXTENSIONS.contains(extension);
	}

	public boolean isAutoPlay() {
		Uri uri = Uri.parse(url);
		return uri.isHierarchical() && uri.getBooleanQueryParameter("autoplay", false);
	}
}
