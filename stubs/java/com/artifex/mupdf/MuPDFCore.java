// Stand-in for MuPDF's MuPDFCore, the PDF engine; it hands the work to pdfbox.
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.bralevo.lib.utils.PDFParser;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Page space is PDF points with the origin at the top-left corner of the page as shown (crop box,
 * page rotation applied): page sizes, search rectangles and link rectangles all use it. In two-page
 * mode view 0 shows page 0 alone and view v shows pages 2v-1 and 2v side by side; a view's links
 * are then in the space of the pair, the right page's shifted by the left page's width.
 */
public class MuPDFCore {
	private static final String TAG = "MuPDFCore";

	public String docId;
	/** Search hits per zero-based page, in page space. The page views draw them. */
	public SparseArray<RectF[]> mSearchResults = new SparseArray<RectF[]>();

	private final String path;
	private final PDDocument document;
	private final PDFRenderer renderer;
	private final PointF[] pageSizes;
	private SparseArray<LinkInfoExternal[]> links;
	private int displayPages = 1;

	public MuPDFCore(String path) throws Exception {
		this.path = path;
		document = Loader.loadPDF(new File(path));
		renderer = new PDFRenderer(document);
		pageSizes = new PointF[document.getNumberOfPages()];
		for (int i = 0; i < pageSizes.length; i++) {
			PDPage page = document.getPage(i);
			PDRectangle box = page.getCropBox();
			pageSizes[i] = page.getRotation() % 180 == 0
					? new PointF(box.getWidth(), box.getHeight())
					: new PointF(box.getHeight(), box.getWidth());
		}
	}

	/** pdfbox opens only files it can read without a password; the others make the constructor throw. */
	public boolean needsPassword() {
		return false;
	}

	public void setDisplayPages(int pages) {
		displayPages = pages;
	}

	public int getDisplayPages() {
		return displayPages;
	}

	/** Number of views: pages, or pairs after the lone first page in two-page mode. */
	public int countPages() {
		return displayPages == 2 ? pageSizes.length / 2 + 1 : pageSizes.length;
	}

	public int countSinglePages() {
		return pageSizes.length;
	}

	/** The zero-based pages a view shows, left to right. */
	int[] pagesOfView(int view) {
		if (displayPages == 1 || view == 0)
			return new int[] { view };
		int left = 2 * view - 1;
		return left + 1 < pageSizes.length ? new int[] { left, left + 1 } : new int[] { left };
	}

	public PointF getPageSize(int page) {
		return pageSizes[page];
	}

	public String getFileDirectory() {
		return new File(path).getParent();
	}

	public synchronized void drawSinglePage(int page, Bitmap bm, int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		// pdfbox clears the page to the background colour first
		graphics.setBackground(Color.WHITE);
		try {
			renderer.renderPageToGraphics(page, graphics, w / pageSizes[page].x, h / pageSizes[page].y);
		} catch (IOException e) {
			Log.e(TAG, "cannot draw page " + page, e);
		} finally {
			graphics.dispose();
		}
		bm.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
	}

	/** Rectangles around every case-insensitive occurrence of text on the page, one per line it spans. */
	public synchronized RectF[] searchPage(int page, String text) {
		final StringBuilder chars = new StringBuilder();
		// The glyph of every char of chars; null for the spaces put between words and lines.
		final List<TextPosition> glyphs = new ArrayList<TextPosition>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String string, List<TextPosition> textPositions) {
					for (TextPosition position : textPositions) {
						for (char c : position.getUnicode().toCharArray())
							append(c, position);
					}
					append(' ', null);
				}

				// Runs of white space become one space, as in the query.
				private void append(char c, TextPosition glyph) {
					if (!Character.isWhitespace(c)) {
						chars.append(c);
						glyphs.add(glyph);
					} else if (chars.length() > 0 && chars.charAt(chars.length() - 1) != ' ') {
						chars.append(' ');
						glyphs.add(null);
					}
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(page + 1);
			stripper.setEndPage(page + 1);
			stripper.getText(document);
		} catch (IOException e) {
			Log.e(TAG, "cannot read the text of page " + page, e);
		}

		// Glyph boxes are measured on the page before its rotation, where the lines run across.
		ArrayList<RectF> hits = new ArrayList<RectF>();
		String pageText = chars.toString();
		String query = text.trim().replaceAll("\\s+", " ");
		for (int start = 0; query.length() > 0 && start + query.length() <= pageText.length(); start++) {
			if (!pageText.regionMatches(true, start, query, 0, query.length()))
				continue;
			RectF line = null;
			for (int i = start; i < start + query.length(); i++) {
				TextPosition glyph = glyphs.get(i);
				if (glyph == null)
					continue;
				float left = glyph.getXDirAdj();
				float baseline = glyph.getYDirAdj();
				float top = baseline - glyph.getHeightDir();
				float right = left + glyph.getWidthDirAdj();
				if (line == null || Math.abs(line.bottom - baseline) > glyph.getHeightDir()) {
					line = new RectF(left, top, right, baseline);
					hits.add(line);
				} else {
					line.union(left, top, right, baseline);
				}
			}
			start += query.length() - 1;
		}
		RectF[] rects = new RectF[hits.size()];
		for (int i = 0; i < rects.length; i++)
			rects[i] = PDFParser.toPageSpace(document.getPage(page), hits.get(i));
		return rects;
	}

	/** Links of a view (see the top of this file), or null when it has none. */
	public synchronized LinkInfo[] getPageLinks(int index) {
		if (links == null)
			links = new PDFParser(path).getLinkInfo();
		ArrayList<LinkInfo> viewLinks = new ArrayList<LinkInfo>();
		float offset = 0;
		for (int page : pagesOfView(index)) {
			LinkInfoExternal[] pageLinks = links.get(page);
			if (pageLinks != null) {
				for (LinkInfoExternal link : pageLinks)
					viewLinks.add(new LinkInfoExternal(link.rect.left + offset, link.rect.top,
							link.rect.right + offset, link.rect.bottom, link.url));
			}
			offset += pageSizes[page].x;
		}
		return viewLinks.isEmpty() ? null : viewLinks.toArray(new LinkInfo[viewLinks.size()]);
	}

	public synchronized void onDestroy() {
		try {
			document.close();
		} catch (IOException e) {
			Log.e(TAG, "cannot close " + path, e);
		}
	}
}
