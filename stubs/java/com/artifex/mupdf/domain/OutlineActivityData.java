// Stand-in for MuPDF's OutlineActivityData, the outline for the outline screen.
package com.artifex.mupdf.domain;

/**
 * No outline screen exists in this app, so nothing is kept.
 */
public class OutlineActivityData {

	public static void set(OutlineActivityData data) {
	}
}
