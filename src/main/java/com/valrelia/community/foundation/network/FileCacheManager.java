/*
 * Keeps a foreground and a background queue of HttpDownload and runs one download at a time,
 * guarded by downloadInProgress. runDownloads gives foreground items priority and starts
 * background items only when the foreground queue is empty and background downloading is enabled.
 * requestComplete and requestError remove the finished item, clear the flag and run the queues
 * again. When the background queue is empty and nothing is running, it fires
 * BACKGROUND_QUEUE_EMPTY.
 */
package com.valrelia.community.foundation.network;

import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.event.EventDispatcher;
import com.valrelia.community.foundation.model.Model;

import java.util.ArrayList;

public class FileCacheManager extends EventDispatcher {
	private static FileCacheManager sharedMgr;
	/**
	 * Null until the first foreground request; null and empty both mean there is nothing to fetch.
	 */
	private ArrayList<HttpDownload> foregroundQueue = null;
	private ArrayList<HttpDownload> backgroundQueue;
	/**
	 * downloadInProgress holds the single download slot; isBackgroundInProgress records which
	 * queue the running item came from.
	 */
	public Boolean downloadInProgress = false;
	public Boolean isBackgroundInProgress = false;
	private Model model = Model.getInstance();

	private FileCacheManager() {}

	public static FileCacheManager getInstance() {
		if (sharedMgr == null) {
			sharedMgr = new FileCacheManager();
		}
		return sharedMgr;
	}

	/**
	 * Active items in both queues are cancelled, but only the foreground list is replaced. The
	 * background list stays, so runDownloads can pick its unfinished items again later.
	 */
	public void initiateForegroundDownloads(ArrayList<HttpDownload> queue) {
		cancelDownloading(foregroundQueue);
		cancelDownloading(backgroundQueue);
		foregroundQueue = queue;
		runDownloads();
	}

	/**
	 * The old background list is cancelled and dropped before the new one takes its place.
	 */
	public void initiateBackgroundDownloads(ArrayList<HttpDownload> queue) {
		clearBackgroundQueue();
		backgroundQueue = queue;
		runDownloads();
	}

	private void runDownloads() {
		// Without a network nothing starts and no queue-empty event fires, until another call runs
		// this again.
		if (!Helper.isNetworkAvailable())
			return;

		if (foregroundQueue != null) {
			// A file already cached has nothing to fetch, so it leaves the queue here.
			for (HttpDownload download : new ArrayList<HttpDownload>(foregroundQueue)) {
				if (download.isCompleteFileAvailable)
					foregroundQueue.remove(download);
			}
			// The break and the flag check start at most one item per call.
			for (HttpDownload download : foregroundQueue) {
				if (download.isCompleteFileAvailable == false
						&& downloadInProgress == false) {
					downloadInProgress = true;
					isBackgroundInProgress = false;
					download.start();
					break;
				}
			}
		}
		if (model.bgDownloadEnabled && !model.blankBgDownload) {
			if ((foregroundQueue == null || foregroundQueue.size() == 0)
					&& downloadInProgress == false) {
				if (backgroundQueue != null) {
					for (HttpDownload download : backgroundQueue) {
						if (download.isCompleteFileAvailable == false
								&& downloadInProgress == false) {
							downloadInProgress = true;
							isBackgroundInProgress = true;
							download.start();
							break;
						}
					}
				}
			}
			// Fires on every idle call that finds the background queue empty, so its listeners
			// must tolerate repeats.
			if ((backgroundQueue == null || backgroundQueue.size() == 0)
					&& downloadInProgress == false) {
				this.fireEvent("BACKGROUND_QUEUE_EMPTY", null);
			}
		}
	}

	/**
	 * A download found in neither queue leaves downloadInProgress set and starts nothing.
	 */
	public void requestComplete(HttpDownload download) {
		Boolean bFound = false;
		if (foregroundQueue != null && foregroundQueue.contains(download)) {
			bFound = true;
			foregroundQueue.remove(download);
		} else if (backgroundQueue != null && backgroundQueue.contains(download)) {
			bFound = true;
			backgroundQueue.remove(download);
		}
		if (bFound) {
			downloadInProgress = false;
			runDownloads();
		}
	}

	public void requestError(HttpDownload download) {
		Boolean bFound = false;
		// The flag is cleared even for an unknown download, but the queues only run again when it
		// was found.
		downloadInProgress = false;
		if (foregroundQueue != null && foregroundQueue.contains(download)) {
			bFound = true;
			foregroundQueue.remove(download);
		} else if (backgroundQueue != null && backgroundQueue.contains(download)) {
			bFound = true;
			backgroundQueue.remove(download);
		}
		if (bFound) {
			downloadInProgress = false;
			runDownloads();
		}
	}

	public void clearForegroundQueueAndRestart() {
		clearForegroundQueue();
		runDownloads();
	}

	public void clearBackgroundQueue() {
		if (backgroundQueue != null) {
			cancelDownloading(backgroundQueue);
			for (HttpDownload download : backgroundQueue) {
			}
			backgroundQueue.clear();
			backgroundQueue = null;
		}
	}

	public void clearForegroundQueue() {
		if (foregroundQueue != null) {
			cancelDownloading(foregroundQueue);
			for (HttpDownload download : foregroundQueue) {
			}
			foregroundQueue.clear();
			foregroundQueue = null;
		}
	}
	
	/**
	 * A null queue is ignored. The flag is cleared whether or not an item was running.
	 */
	public void cancelDownloading(ArrayList<HttpDownload> queue) {
		if (queue != null) {
			for (HttpDownload download : queue) {
				download.cancel();
				downloadInProgress = false;
			}
		}
	}
}
