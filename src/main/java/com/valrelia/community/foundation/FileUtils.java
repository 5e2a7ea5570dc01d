package com.valrelia.community.foundation;

import java.io.File;

/**
 * Files of the content cache. Relative paths are taken under rootPath, the app's files folder
 * (set by ApplicationEx before any download), which ends with "/".
 */
public class FileUtils {

	public static String rootPath = "";

	public static String getCompletePath(String path) {
		return rootPath + path;
	}

	/**
	 * The complete file, not its .part, is there.
	 */
	public static boolean isFileCached(String path) {
		return new File(getCompletePath(path)).isFile();
	}

	public static boolean isFilePartiallyDownloaded(String path) {
		return new File(getCompletePath(path + ".part")).exists();
	}

	public static long getFileSize(String path) {
		return new File(getCompletePath(path)).length();
	}

	/**
	 * Makes the folder of an absolute path with its parents.
	 */
	public static boolean createDirectory(String absolutePath) {
		return new File(absolutePath).mkdirs();
	}

	/**
	 * Deletes a file, or a folder with all it holds. A missing path is left alone.
	 */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public static boolean doesFileExist(String absolutePath) {
		return new File(absolutePath).exists();
	}

	/**
	 * A downloaded file can be used: it is complete and not empty.
	 */
	public static boolean isFileValid(String path) {
		return isFileCached(path) && getFileSize(path) > 0;
	}
}
