package com.valrelia.community.foundation.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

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

@RunWith(RobolectricTestRunner.class)
public class BackgroundCachingTest {

	@Test
	public void everyDocumentsFilesAreFetchedAndItIsMarkedDownloaded() throws Exception {
		HomeScreen home = Screens.home();
		Screens.idleUntil("the library cached", () -> Model.getInstance().facade.getUnCachedDocs().isEmpty());

		for (DocumentEntity document : Model.getInstance().facade.getAllDocuments()) {
			assertEquals(document.docId, 1, document.downloaded);
		}
		// A WEBPAGE has no files beyond its thumbnail on the platform.
		for (String path : new String[] {"1/101/ipad/Thumbnail.jpg", "1/101/101.pdf", "1/103/ipad/Thumbnail.jpg",
				"1/103/ipad/103.epub", "1/104/ipad/Thumbnail.jpg", "2/203/ipad/Thumbnail.jpg", "2/203/203.zip",
				"2/202/ipad/Thumbnail.jpg", "2/202/ipad/202.mp4", "2/201/ipad/Page1Thb.jpg", "2/201/ipad/201-1x.jpg",
				"2/201/ipad/201-2x.jpg"}) {
			assertArrayEquals(path, Files.readAllBytes(Paths.get("stubs/content/files", path)),
					Files.readAllBytes(Paths.get(FileUtils.getCompletePath(path))));
		}

		// Opening, liking and closing a cached document leaves it cached.
		Activity viewer = Screens.open(home, "201");
		Screens.click(viewer, R.id.btnLikes);
		assertEquals(1, Model.getInstance().facade.getDocument("201").downloaded);
		Screens.click(viewer, R.id.btnBack);
		assertEquals(1, Model.getInstance().facade.getDocument("201").downloaded);
	}
}
