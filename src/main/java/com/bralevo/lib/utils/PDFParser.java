package com.bralevo.lib.utils;

import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.artifex.mupdf.LinkInfoExternal;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the URI link annotations of a PDF file. Rectangles are in page space: PDF points with the
 * origin at the top-left corner of the page as shown (crop box, page rotation applied), the space
 * of MuPDFCore.getPageSize.
 */
public class PDFParser {
	private static final String TAG = "PDFParser";

	private final String path;

	public PDFParser(String path) {
		this.path = path;
	}

	/**
	 * The links of every page that has any, keyed by zero-based page. A file that cannot be read
	 * gives an empty map.
	 */
	public SparseArray<LinkInfoExternal[]> getLinkInfo() {
		SparseArray<LinkInfoExternal[]> links = new SparseArray<LinkInfoExternal[]>();
		try (PDDocument document = Loader.loadPDF(new File(path))) {
			for (int i = 0; i < document.getNumberOfPages(); i++) {
				PDPage page = document.getPage(i);
				ArrayList<LinkInfoExternal> pageLinks = new ArrayList<LinkInfoExternal>();
				for (PDAnnotation annotation : page.getAnnotations()) {
					if (annotation instanceof PDAnnotationLink
							&& ((PDAnnotationLink) annotation).getAction() instanceof PDActionURI) {
						PDRectangle box = page.getCropBox();
						PDRectangle r = annotation.getRectangle();
						RectF rect = toPageSpace(page, new RectF(r.getLowerLeftX() - box.getLowerLeftX(),
								box.getUpperRightY() - r.getUpperRightY(), r.getUpperRightX() - box.getLowerLeftX(),
								box.getUpperRightY() - r.getLowerLeftY()));
						String uri = ((PDActionURI) ((PDAnnotationLink) annotation).getAction()).getURI();
						pageLinks.add(new LinkInfoExternal(rect.left, rect.top, rect.right, rect.bottom, uri));
					}
				}
				if (!pageLinks.isEmpty())
					links.put(i, pageLinks.toArray(new LinkInfoExternal[pageLinks.size()]));
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot read the links of " + path, e);
		}
		return links;
	}

	/**
	 * Turns a rectangle measured from the top-left corner of a page's crop box, before the page's
	 * rotation, into page space, where the page is shown turned clockwise by its rotation.
	 */
	public static RectF toPageSpace(PDPage page, RectF r) {
		float w = page.getCropBox().getWidth();
		float h = page.getCropBox().getHeight();
		switch (page.getRotation()) {
		case 90:
			return new RectF(h - r.bottom, r.left, h - r.top, r.right);
		case 180:
			return new RectF(w - r.right, h - r.bottom, w - r.left, h - r.top);
		case 270:
			return new RectF(r.top, w - r.right, r.bottom, w - r.left);
		default:
			return r;
		}
	}
}
