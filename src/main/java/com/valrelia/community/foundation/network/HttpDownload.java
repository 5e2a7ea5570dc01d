/*
 * Downloads one file from the model's file server into a local path, resuming from a ".part" file
 * on disk and reporting progress through events. The constructor decides where to start from the
 * files on disk. start() runs a background task that sends a HEAD request for the length and then
 * ranged GET requests that append to the ".part" file. When the whole length is received, the task
 * renames the ".part" file to the final name. The UI thread fires progress, complete or error
 * events and tells the model's cache manager. cancel() clears isDownloading, which the worker
 * checks between and during chunks, so a later start() resumes from pos.
 */
package com.valrelia.community.foundation.network;

import android.os.AsyncTask;
import android.util.Log;

import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.EventDispatcher;
import com.valrelia.community.foundation.model.Model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;

public class HttpDownload extends EventDispatcher {
	public String url;
	public String dstPath;
	private String completePath;
	public String folderPath;
	public String qType = "Foreground";
	/**
	 * Byte offset of the next byte to request; it tracks receivedBytes after each chunk or
	 * timeout.
	 */
	private long pos = 0;
	public Boolean isDownloading = false;
	public Boolean isCompleteFileAvailable = false; 
	public long totalBytes;
	public long receivedBytes;
	public String state;
	
	/**
	 * Background results, compared with equalsIgnoreCase in onPostExecute.
	 */
	private String ERROR = "ERROR";
	private String SUCCESS = "SUCCESS"; 
	private String PAUSED = "PAUSED";
	
	public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
	public static final String DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
	public static final String DOWNLOAD_ERROR = "DOWNLOAD_ERROR";


	public HttpDownload(String request, String path) {
		this.url = Model.getInstance().FILE_SERVER_PATH + "/" + request;
		this.dstPath = path;
		this.completePath = FileUtils.rootPath + path;
		// If a cached copy exists, counters start at its size. A partial file resumes from its
		// ".part" length with totalBytes unknown (0) until the HEAD reply. Otherwise an empty
		// ".part" file and its folder are created.
		if(!FileUtils.isFileCached(this.dstPath)){
			if(FileUtils.isFilePartiallyDownloaded(this.dstPath)){
				this.pos = FileUtils.getFileSize(this.dstPath + ".part");
				this.receivedBytes = pos;
				this.totalBytes = 0;
			} else {
				this.receivedBytes = 0;
				this.totalBytes = 0;
				try{
					File file = new File(this.completePath + ".part");
					FileUtils.createDirectory(this.completePath.substring(0,this.completePath.lastIndexOf("/")));
					file.createNewFile();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
					
			}
		}else {
			this.pos = FileUtils.getFileSize(this.dstPath);
			this.receivedBytes = pos;
			this.totalBytes = this.pos;
			this.isCompleteFileAvailable = true;
		}
	}
	
	public void start() {
		this.isDownloading = true;
		DownloadFile df = new DownloadFile();
		df.execute("");
	}
	
	public void cancel() {
		this.isDownloading = false;
	}

	private class DownloadFile extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try{
				URL fileUrl = new URL(url);
				HttpURLConnection urlcon = (HttpURLConnection) fileUrl.openConnection();
				urlcon.setRequestProperty("Accept-Encoding", "musixmatch");
				urlcon.setRequestMethod("HEAD");
				if (urlcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// The length from HEAD sets the loop bound; for example, 2048000 bytes with
					// 512000 already on disk gives an initial progress of 25.
					totalBytes = urlcon.getContentLength();
					Log.e("total-bytes",Long.toString(totalBytes));
					urlcon.disconnect();
					int progress = (int) (receivedBytes * 100 / totalBytes);
					// "null" marks that there is no speed yet, so onProgressUpdate skips the rate
					// and time text.
					publishProgress(String.valueOf(progress), "null");
					
					// A chunk that ends early or times out still returns true with pos advanced,
					// so the loop asks again for the rest from pos.
					while(receivedBytes < totalBytes) {
						if(isDownloading == false)
							return PAUSED;
						if (!downloadChunk(pos, totalBytes - 1)) {
							return ERROR;
						}
					}
					
					File srcfile = new File(completePath + ".part");
					File dstFile = new File(completePath);
					// Runs only once receivedBytes reaches totalBytes; a pause returns before
					// this, so the ".part" file stays for resuming.
					srcfile.renameTo(dstFile);
				} else {
					System.err.println("Error gettng file::"+ urlcon.getResponseCode());
					return ERROR;
				}
			} catch(Exception ioe){
				ioe.printStackTrace();
				return ERROR;
			}
			return SUCCESS;
		}
		
		/**
		 * The second argument is the last byte index, not a length. This returns false on a
		 * non-timeout IOException, on an answer other than 206 with a content-range, or when
		 * cancelled after the streams open.
		 */
		private Boolean downloadChunk(long start, long end) {
			try {
				URL fileUrl = new URL(url);
				HttpURLConnection urlcon = (HttpURLConnection) fileUrl.openConnection();
				urlcon.setRequestMethod("GET");
				urlcon.setRequestProperty("Range", "bytes="+start+"-"+end);
				// If the download is cancelled here, a non-206 reply returns true, and the loop in
				// doInBackground then returns PAUSED rather than ERROR.
				if(urlcon.getResponseCode() == HttpURLConnection.HTTP_PARTIAL && isDownloading == true) {
					String contentRange = urlcon.getHeaderField("content-range");
					if(contentRange != null && isDownloading == true){
						InputStream input = new BufferedInputStream(urlcon.getInputStream());
						// Append mode keeps the bytes already in the ".part" file, so the range
						// asked from pos lines up with the file's end.
						OutputStream output = new FileOutputStream(completePath + ".part", true);
						if(isDownloading == false) {
							output.close();
							input.close();
							return false;
						}
						byte data[] = new byte[16384];
				        int count;
				        long startTime = System.nanoTime();
				        while ((count = input.read(data, 0, 16384)) != -1 && isDownloading == true) {
				            output.write(data, 0, count);
				            receivedBytes += count;
				            int progress = (int) (receivedBytes * 100 / totalBytes);
				            // Bytes since this chunk began, times 1e6, over nanoseconds gives
				            // bytes per millisecond, shown as KB/s; 2000000 bytes in one second
				            // gives 2000.
				            double speed = 1e6*(receivedBytes-pos)/(System.nanoTime()-startTime);
				            publishProgress(String.valueOf(progress), String.valueOf(speed));
				        }
				        // Also runs after a cancel mid-read, so the offset matches what was
				        // written.
				        pos = receivedBytes;
				        output.close();
				        input.close();
					} else if (isDownloading == true) {
						return false;
					}
				} else if (isDownloading == true) {
					return false;
				}
			} catch (SocketTimeoutException ste) {
				// The timeout keeps the bytes already counted and retries from there instead of
				// failing.
				pos = receivedBytes;
				System.out.println("socket timeout");
				return true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			String timeRem = "";
			if(!values[1].equals("null")){
			DecimalFormat df = new DecimalFormat("@@@@");
			double speed = Double.valueOf(values[1]);
			// Four significant digits: a speed of 2000 becomes "2.000 MB/s".
			if(speed > 1e6)
				values[1] = df.format(speed/1e6).concat(" GB/s");
			else if(speed > 1e3)
				values[1] = df.format(speed/1e3).concat(" MB/s");
			else
				values[1] = df.format(speed).concat(" KB/s");
			
			// Remaining bytes over bytes per ms gives ms, then seconds; 6000000 left at 2000 gives
			// 3 Seconds. Exactly 3600 shows as 60 Minutes, and 7200 as 2 Hours.
			int estTime = (int) Math.ceil(((totalBytes-receivedBytes)/speed)/1e3);
			
			if (estTime>3600)
				timeRem = String.valueOf(estTime/3600).concat(" Hours");
			else if(estTime>60)
				timeRem = String.valueOf(estTime/60).concat(" Minutes");
			else
				timeRem = String.valueOf(estTime).concat(" Seconds");
			}
			EventData progData = new EventData();
			progData.data = new String[] { values[0], values[1], timeRem };
			fireEvent(DOWNLOAD_PROGRESS, HttpDownload.this, progData);
		}

		@Override
		protected void onPostExecute(String result) {
			// Completion also requires FileUtils.isFileValid to pass; a file that fails it ends as
			// an error. A PAUSED result fires no event.
			if(result.equalsIgnoreCase(SUCCESS) && FileUtils.isFileValid(dstPath)) {
				fireEvent(DOWNLOAD_COMPLETE, HttpDownload.this, null);
				// The cache manager is told after listeners get the event.
				Model.getInstance().cacheMgr.requestComplete(HttpDownload.this);
			} else if (!result.equalsIgnoreCase(PAUSED)) {
				// The file is removed before the error event, so a failed check leaves no file for
				// dstPath.
				FileUtils.deleteFile(new File(FileUtils.getCompletePath(dstPath)));
				fireEvent(DOWNLOAD_ERROR, HttpDownload.this, null);
				Model.getInstance().cacheMgr.requestError(HttpDownload.this);
			}
			
		}
	}
}
