// Part of the local platform server, the stand-in for the platform's web services and file server.
package platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Finds a text, ignoring case, in the pages of a PDF (through pdfbox) or of an EPUB (one page per
 * spine item). The result maps each 1-based page with a hit to the hits' rectangles
 * {x, y, w, h}, in PDF points with the origin at the top-left of the page; EPUB hits have none.
 */
final class TextSearch {

	private TextSearch() {
	}

	static Map<Integer, List<float[]>> find(Path file, String contenttype, String query) throws IOException {
		Map<Integer, List<float[]>> hits = new TreeMap<>();
		if (contenttype.equals("DOCUMENT")) {
			try (PDDocument pdf = Loader.loadPDF(file.toFile())) {
				PageText page = new PageText();
				for (int no = 1; no <= pdf.getNumberOfPages(); no++) {
					page.text.setLength(0);
					page.chars.clear();
					page.setStartPage(no);
					page.setEndPage(no);
					page.getText(pdf);
					List<float[]> rects = new ArrayList<>();
					for (int at : matches(page.text.toString(), query))
						rects.addAll(page.rects(at, at + query.length()));
					if (!rects.isEmpty())
						hits.put(no, rects);
				}
			}
		} else if (contenttype.equals("EPUB")) {
			List<String> pages = epubPages(file);
			for (int i = 0; i < pages.size(); i++)
				if (!matches(pages.get(i), query).isEmpty())
					hits.put(i + 1, new ArrayList<>());
		}
		return hits;
	}

	static boolean contains(String text, String query) {
		return !matches(text, query).isEmpty();
	}

	private static List<Integer> matches(String text, String query) {
		List<Integer> found = new ArrayList<>();
		for (int i = 0; !query.isEmpty() && i + query.length() <= text.length(); i++)
			if (text.regionMatches(true, i, query, 0, query.length()))
				found.add(i);
		return found;
	}

	/** The text of each spine item in order, without markup. */
	private static List<String> epubPages(Path file) throws IOException {
		List<String> pages = new ArrayList<>();
		try (ZipFile zip = new ZipFile(file.toFile())) {
			String opfPath = Platform.elements(entry(zip, "META-INF/container.xml"), "rootfile").get(0).get("full-path");
			String base = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
			String opf = entry(zip, opfPath);
			Map<String, String> hrefs = new LinkedHashMap<>();
			for (Map<String, String> item : Platform.elements(opf, "item"))
				hrefs.put(item.get("id"), item.get("href"));
			for (Map<String, String> itemref : Platform.elements(opf, "itemref")) {
				String xhtml = entry(zip, base + hrefs.get(itemref.get("idref")));
				String text = xhtml.replaceAll("(?s)<head.*?</head>", " ").replaceAll("<[^>]*>", " ");
				pages.add(Platform.unescape(text).replaceAll("\\s+", " "));
			}
		}
		return pages;
	}

	private static String entry(ZipFile zip, String name) throws IOException {
		return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
	}

	/** One page's text, with the glyph each character came from (null for the spaces between words and lines). */
	private static final class PageText extends PDFTextStripper {
		final StringBuilder text = new StringBuilder();
		final List<TextPosition> chars = new ArrayList<>();

		PageText() {
			setSortByPosition(true);
		}

		@Override
		protected void writeString(String string, List<TextPosition> positions) {
			for (TextPosition position : positions)
				for (int i = 0; i < position.getUnicode().length(); i++) {
					text.append(position.getUnicode().charAt(i));
					chars.add(position);
				}
		}

		@Override
		protected void writeWordSeparator() {
			text.append(' ');
			chars.add(null);
		}

		@Override
		protected void writeLineSeparator() {
			writeWordSeparator();
		}

		/** The boxes around the glyphs of characters from..to, one per line they lie on. */
		List<float[]> rects(int from, int to) {
			List<float[]> rects = new ArrayList<>();
			float[] box = null;
			for (int i = from; i < to; i++) {
				TextPosition p = chars.get(i);
				if (p == null)
					continue;
				float left = p.getXDirAdj(), bottom = p.getYDirAdj(), top = bottom - p.getHeightDir(), right = left + p.getWidthDirAdj();
				if (box == null || Math.abs(box[3] - bottom) > 1) {
					box = new float[] {left, top, right, bottom};
					rects.add(box);
				}
				box[0] = Math.min(box[0], left);
				box[1] = Math.min(box[1], top);
				box[2] = Math.max(box[2], right);
			}
			for (float[] r : rects) {
				r[2] -= r[0];
				r[3] -= r[1];
			}
			return rects;
		}
	}
}
