/*
 * Downloads the files of uncached documents in the background, one document at a time. start
 * subscribes to the cache manager's BACKGROUND_QUEUE_EMPTY event and calls reset, which begins the
 * cycle in processNextContent. That method marks the previous document downloaded, takes the first
 * uncached document and runs ExplodeContent on a worker thread to build its HttpDownload list.
 * onPostExecute passes the list to addToQueue, which hands it to the cache manager; the next
 * queue-empty event starts the cycle again. curDocEnt, creatingQueue and the two counters are
 * shared by the cycle, the listeners and getCurrentDownloadStats.
 */
package com.valrelia.community.foundation.network;

import android.os.AsyncTask;

import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.EventDispatcher;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;

import java.util.ArrayList;

public class DownloadManager extends EventDispatcher {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static DownloadManager bgdownloadMgr;

	private DownloadManager() {
	}

	public static DownloadManager getInstance() {
		if (bgdownloadMgr == null)
			bgdownloadMgr = new DownloadManager();
		return bgdownloadMgr;
	}
	
	/**
	 * creatingQueue is true from callFileCacheManager until addToQueue, so a queue-empty event
	 * that arrives while the list is being built does not start a second document. curDocEnt is
	 * null when no document is being fetched.
	 */
	Model model = Model.getInstance();
	boolean creatingQueue = false;
	DocumentEntity curDocEnt = null;
	/**
	 * curDocEnt is cleared even when reset does nothing, so a stale document is never marked
	 * downloaded later.
	 */
	public void start() {
		curDocEnt = null;
		model.cacheMgr.subscribe("BACKGROUND_QUEUE_EMPTY", backgroundQueueEmptyHandler);
		reset();
	}

	/**
	 * Runs only when background downloads are enabled, a reader is set and readerId is non-empty.
	 * Clearing curDocEnt first drops the current document without marking it downloaded, so
	 * getUnCachedDocs can still return it.
	 */
	public void reset() {
		if (model.bgDownloadEnabled && model.readerEnt != null && !model.readerId.equals("")) {
			curDocEnt = null;
			processNextContent();
		}
	}

	/**
	 * The next processNextContent call then marks nothing downloaded and goes straight to picking
	 * a document.
	 */
	public void resetCurrentObject() {
		curDocEnt = null;
	}

	private void processNextContent() {
		// Returns while disabled, in blank mode, or while an ExplodeContent task has not yet
		// delivered its list.
		if (!model.bgDownloadEnabled || model.blankBgDownload || creatingQueue) { 
			return;   // Setup download queue is in progress
		}
		
		// Arriving here with a current document means its queue has drained. Its stored row, which
		// may have changed meanwhile (a like, a review) or be gone, is marked downloaded and saved
		// before the next one is picked, which keeps it out of getUnCachedDocs.
		if (curDocEnt != null)
			curDocEnt = model.facade.getDocument(curDocEnt.docId);
		if (curDocEnt != null){
			curDocEnt.downloaded = 1;
			model.facade.saveDocument(curDocEnt);
			EventData data = new EventData();
			data.data = new String[] { curDocEnt.docId };
			// The event payload is a one-element array that holds the finished docId.
			this.fireEvent("BACKGROUND_CONTENT_COMPLETE", data);
		}

		curDocEnt = null;
		// An empty list leaves curDocEnt null, and the cycle stops until reset or another
		// queue-empty event.
		ArrayList<DocumentEntity> documents = model.facade.getUnCachedDocs();
		if (documents.size() != 0){
			curDocEnt = documents.get(0);
			System.err.println(curDocEnt.docId +"==="+curDocEnt.clientid);
			callFileCacheManager();
		}
	}

	/**
	 * Only the single-argument overload acts; it moves the cycle to the next document whenever the
	 * background queue drains.
	 */
	private IEventListener backgroundQueueEmptyHandler = new IEventListener() {
		public void onEventHandler(Object sender, EventData data) {};
		public void onEventHandler(EventData event) {
			processNextContent();
		}
	};

	/**
	 * curDocEnt must be non-null, because doInBackground reads its docId. The list comes back on
	 * the main thread through onPostExecute, and then addToQueue.
	 */
	public void callFileCacheManager() {
		creatingQueue = true;
		downloadedInBackgroundQueue = 0;
		ExplodeContent dcExplode = new ExplodeContent(curDocEnt);
		dcExplode.execute();
	}

	/**
	 * Returns docId, files done, files queued, name, pagecount and contenttype, or null when no
	 * document is current; one of two files done gives {docId, "1", "2", ...}.
	 */
	public String[] getCurrentDownloadStats() {
		String[] data = null;
		if (curDocEnt != null) {
			data = new String[] { 
					curDocEnt.docId, 
					String.valueOf(downloadedInBackgroundQueue),
					String.valueOf(totalInBackgroundQueue),
					curDocEnt.name,
					String.valueOf(curDocEnt.pagecount),
					curDocEnt.contenttype
			};
		}
		return data;
	}

	/**
	 * downloadedInBackgroundQueue resets to 0 for each document and rises once per completed file;
	 * totalInBackgroundQueue is the size of that document's list.
	 */
	int downloadedInBackgroundQueue; 
	int totalInBackgroundQueue;

	public void addToQueue(ArrayList<HttpDownload> pagesQueue) {
		// Cleared before the calls below, because processNextContent returns at once while it is
		// true.
		creatingQueue = false;
		if (curDocEnt != null) {
			// An empty list means every file was already complete. processNextContent then marks
			// the document downloaded and moves on.
			if (pagesQueue.size() > 0) {
				model.cacheMgr.initiateBackgroundDownloads(pagesQueue);
				// Same six-field layout as getCurrentDownloadStats; the done count is 0 here.
				String[] data = { 
						curDocEnt.docId, 
						String.valueOf(downloadedInBackgroundQueue),
						String.valueOf(totalInBackgroundQueue),
						curDocEnt.name,
						String.valueOf(curDocEnt.pagecount),
						curDocEnt.contenttype
				};
				EventData ev = new EventData();
				ev.data = data;
				this.fireEvent("BACKGROUND_CONTENT_START", ev);
			} else {
				processNextContent();
			}
		} else {
			// curDocEnt became null while the list was being built, so the list is dropped and the
			// next document is picked.
			processNextContent();
		}
	}

	/**
	 * The float factor makes the division fractional: 512 of 2048 bytes gives 25.0. A zero
	 * totalBytes yields Infinity or NaN instead of an exception.
	 */
	public IEventListener downloadProgressHandler = new IEventListener() { 
		public void onEventHandler(Object sender, EventData data) {
			HttpDownload download = (HttpDownload) sender;
			if (curDocEnt != null) {
				float val = 100.0f * download.receivedBytes
						/ download.totalBytes;
				fireEvent("BACKGROUND_PAGE_IN_PROGRESS_STATUS",
						new WSData(String.valueOf(val)));
			}
		}
		public void onEventHandler(EventData event) {};
	};


	public IEventListener downloadCompleteHandler = new IEventListener() {
		public void onEventHandler(Object sender, EventData data) {
			HttpDownload download = (HttpDownload) sender;
			
			// unsubscribe events after download complete
			download.unsubscribe("DOWNLOAD_COMPLETE", download, downloadCompleteHandler);
			download.unsubscribe("DOWNLOAD_PROGRESS", download, downloadProgressHandler);
							
			// Counted even when curDocEnt is null, but only reported when a document is current.
			downloadedInBackgroundQueue ++;

			if(curDocEnt != null){
				String[] data1 = { 
						curDocEnt.docId, 
						String.valueOf(downloadedInBackgroundQueue),
						String.valueOf(totalInBackgroundQueue),
						curDocEnt.name,
						String.valueOf(curDocEnt.pagecount),
						curDocEnt.contenttype
				};
				EventData ev = new EventData();
				ev.data = data1;
				fireEvent("BACKGROUND_IN_PROGRESS_STATUS", ev);
			}
		}
		public void onEventHandler(EventData event) {};
	};

	/**
	 * Builds the download list for one document off the main thread. Only files whose
	 * isCompleteFileAvailable is false are included.
	 */
	public class ExplodeContent extends AsyncTask<Void, String, ArrayList<HttpDownload>> {
		
		private DocumentEntity content;
		private ArrayList<HttpDownload> explodedArr;
		
		public ExplodeContent(DocumentEntity content) {
			this.content = content;
			explodedArr = new ArrayList<HttpDownload>();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<HttpDownload> doInBackground(Void... params) {
			/**
			 * CONTENT EXPLOSION
			 **/
			String contentId = content.docId;
			// For clientid "c7" and docId "d42" this gives "/c7/d42/ipad/".
			String imagePath = String.format("/%s/%s/ipad/", content.clientid, contentId);
			
			// Each known type queues a thumbnail plus its main file, with the same string used for
			// the remote and local path. An unknown type yields an empty list, so addToQueue marks
			// the document downloaded at once.
			if (content.contenttype.equals("VIDEO")) {
				
				String dstPath  = imagePath + "Thumbnail.jpg";
				String localPath = dstPath;
				HttpDownload htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL, downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
				
				dstPath  = imagePath+contentId+".mp4";
				localPath = dstPath;
				
				htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL, downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
			} else if (content.contenttype.equals("HTML5")) {
				String dstPath  = imagePath + "Thumbnail.jpg";
				String localPath = dstPath;

				HttpDownload htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL, downloadCompleteHandler);
					explodedArr.add(htpDL);
				}

				// This path has no leading slash and no ipad segment: "c7/d42/d42.zip".
				dstPath = content.clientid+"/"+contentId+"/"+contentId+".zip";
				localPath = dstPath;

				htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL, downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
			} else if (content.contenttype.equals("WEBPAGE")) {
				String dstPath  = imagePath + "Thumbnail.jpg";
				String localPath = dstPath;
				HttpDownload htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL, downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
				dstPath = content.clientid+"/"+contentId+"/"+contentId+".zip";
				localPath = dstPath;
				htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL,downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
			} else if (content.contenttype.equals("PHOTO")) {
				// PHOTO queues a page thumbnail and two images ending in -1x.jpg and -2x.jpg.
				String dstPath = imagePath + "Page1Thb.jpg";
				String localPath = dstPath;
				HttpDownload htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL,downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL, downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
				dstPath = imagePath + "/" + contentId + "-1x.jpg";
				localPath = dstPath;
				htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL, downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
				
				dstPath = imagePath + "/" + contentId + "-2x.jpg";
				localPath = dstPath;
				htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL, downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
			} else if (content.contenttype.equals("EPUB")) {
				String dstPath  = imagePath + "Thumbnail.jpg";
				String localPath = dstPath;
				HttpDownload htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL,downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
				dstPath  = imagePath+contentId+".epub";
				localPath = dstPath;
				htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false) {
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL,downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
			} else if (content.contenttype.equals("DOCUMENT")) {
				String dstPath  = imagePath + "Thumbnail.jpg";
				String localPath = dstPath;
				HttpDownload htpDL  = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false){
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL, downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
				// Same layout as the zip paths: "c7/d42/d42.pdf".
				dstPath  = content.clientid+"/"+contentId+"/"+contentId+".pdf";
				localPath = dstPath;
				htpDL = new HttpDownload(dstPath, localPath);
				if (htpDL.isCompleteFileAvailable == false){
					htpDL.subscribe("DOWNLOAD_PROGRESS", htpDL, downloadProgressHandler);
					htpDL.subscribe("DOWNLOAD_COMPLETE", htpDL,downloadCompleteHandler);
					explodedArr.add(htpDL);
				}
			}
			return explodedArr;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HttpDownload> result) {
			// The total is set before addToQueue, so the BACKGROUND_CONTENT_START event already
			// carries it.
			totalInBackgroundQueue = result.size();
			addToQueue(result);
		}
	}
}
