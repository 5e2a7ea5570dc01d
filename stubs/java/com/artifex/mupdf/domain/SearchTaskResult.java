// Stand-in for MuPDF's SearchTaskResult, the result of a background search.
package com.artifex.mupdf.domain;

/**
 * The reader searches through MuPDFCore.searchPage instead, so there is never a current result.
 */
public class SearchTaskResult {
	public int pageNumber;

	public static SearchTaskResult get() {
		return null;
	}

	public static void recycle() {
	}
}
