/*
 * Locates the app's cache folder on external storage and turns cache keys into 32-character
 * lower-case hex MD5 names.
 */
package com.cydaren.mall.util;

import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache folder on the sd card and the MD5 names the caches file their entries under.
 */
public class FileHelper {
	private static final String CACHE_DIR = "cydaren" + File.separator + "cache" + File.separator;

	/**
	 * Callers check this before getCacheFolder, because that folder lives on external storage.
	 */
	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Ends with a separator. Its sub-folders 0 to f, one per first hex digit of a key's MD5, are
	 * made here so that the caches can write into them.
	 */
	public static String getCacheFolder() {
		String folder = Environment.getExternalStorageDirectory().getPath() + File.separator + CACHE_DIR;
		for (char c : "0123456789abcdef".toCharArray()) {
			new File(folder + c).mkdirs();
		}
		return folder;
	}

	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0 to 255, and %02x keeps the
				// leading zero: byte -1 becomes "ff" and byte 10 becomes "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is an algorithm every Java platform must provide, so this path is not expected;
			// it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
