/*
 * Checks the file cache manager in two ways. The first test lets the home screen cache the whole
 * library, compares each expected file byte for byte with its stub copy, and checks that every
 * document stays marked downloaded after it is opened, liked and closed. The second feeds the
 * foreground and background queues directly. A file already on disk in the foreground queue must
 * not hold up a background download. Against a small local HTTP server, a download that completes
 * and one whose length is never given must both leave the queue empty and no download in progress.
 */
package com.valrelia.community.foundation.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.HomeScreen;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCachingTest {

	@Test
	public void everyDocumentsFilesAreFetchedAndItIsMarkedDownloaded() throws Exception {
		HomeScreen home = Screens.home();
		// Waits until no document is reported as uncached before looking at any of them.
		Screens.idleUntil("the library cached", () -> Model.getInstance().facade.getUnCachedDocs().isEmpty());

		for (DocumentEntity document : Model.getInstance().facade.getAllDocuments()) {
			// A downloaded value of 1 marks a cached document; the docId is the failure message,
			// so a failure names the document.
			assertEquals(document.docId, 1, document.downloaded);
		}
		// A WEBPAGE has no files beyond its thumbnail on the platform.
		for (String path : new String[] {"1/101/ipad/Thumbnail.jpg", "1/101/101.pdf", "1/103/ipad/Thumbnail.jpg",
				"1/103/ipad/103.epub", "1/104/ipad/Thumbnail.jpg", "2/203/ipad/Thumbnail.jpg", "2/203/203.zip",
				"2/202/ipad/Thumbnail.jpg", "2/202/ipad/202.mp4", "2/201/ipad/Page1Thb.jpg", "2/201/ipad/201-1x.jpg",
				"2/201/ipad/201-2x.jpg"}) {
			// The stub copy under stubs/content/files is compared with the copy the app wrote at
			// FileUtils.getCompletePath for the same relative path.
			assertArrayEquals(path, Files.readAllBytes(Paths.get("stubs/content/files", path)),
					Files.readAllBytes(Paths.get(FileUtils.getCompletePath(path))));
		}

		// Opening, liking and closing a cached document leaves it cached.
		Activity viewer = Screens.open(home, "201");
		Screens.click(viewer, R.id.btnLikes);
		// Liking must not reset the downloaded flag while the viewer is open.
		assertEquals(1, Model.getInstance().facade.getDocument("201").downloaded);
		Screens.click(viewer, R.id.btnBack);
		// Closing the viewer must not reset it either.
		assertEquals(1, Model.getInstance().facade.getDocument("201").downloaded);
	}

	@Test
	public void aCachedFileOrADownloadThatCannotCompleteLeavesTheQueuesMoving() throws Exception {
		Screens.newUser();
		Screens.launch();
		FileCacheManager cache = Model.getInstance().cacheMgr;
		// Caching on, as the home screen sets it on Wi-Fi; the foreground asks for a file already cached.
		Model.getInstance().bgDownloadEnabled = true;
		// One byte is enough to make cached.pdf present on disk, so the foreground request finds
		// it already cached.
		Files.write(Paths.get(FileUtils.getCompletePath("cached.pdf")), new byte[] {1});
		cache.initiateForegroundDownloads(new ArrayList<HttpDownload>(Arrays.asList(new HttpDownload("cached.pdf", "cached.pdf"))));
		cache.initiateBackgroundDownloads(new ArrayList<HttpDownload>(Arrays.asList(new HttpDownload("1/101/101.pdf", "1/101/101.pdf"))));
		// The background file arriving with downloadInProgress cleared shows that the
		// already-cached foreground entry did not stall the queues.
		Screens.idleUntil("the background file", () -> FileUtils.isFileCached("1/101/101.pdf") && !cache.downloadInProgress);

		// A file server without byte ranges: a GET sends the whole file, and one HEAD gives no length.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The body is four bytes, so Content-Length is "4" for every path except those
			// containing "unsized", which get no length at all.
			byte[] body = "%PDF".getBytes();
			if (!exchange.getRequestURI().getPath().contains("unsized"))
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			boolean head = exchange.getRequestMethod().equals("HEAD");
			// For HEAD, a length of -1 sends no body; for GET, the four bytes follow.
			exchange.sendResponseHeaders(200, head ? -1 : body.length);
			if (!head)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The server was bound to port 0, so the real port is read back and the file server
			// path is pointed at it.
			Model.getInstance().FILE_SERVER_PATH = "http://127.0.0.1:" + server.getAddress().getPort();
			ArrayList<HttpDownload> queue = new ArrayList<HttpDownload>(Arrays.asList(new HttpDownload("whole.pdf", "9/whole.pdf"),
					new HttpDownload("unsized.pdf", "9/unsized.pdf")));
			cache.initiateForegroundDownloads(queue);
			// The test watches the same list object it passed in, so an empty queue means the
			// manager took both entries off it.
			Screens.idleUntil("both downloads ended", () -> queue.isEmpty() && !cache.downloadInProgress);
		} finally {
			// Stopping in finally frees the port even when the wait fails.
			server.stop(0);
		}
	}
}
