package com.cydaren.mall.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Two-level bitmap cache: an in-memory map of soft references, which the VM may clear when memory
 * runs low, in front of PNG files stored under the app cache folder.
 */
public class SoftBitmapCache {
	private final HashMap<String, SoftReference<Bitmap>> mCache;
	
	private boolean sdCardAvailable;
	private String appCacheFolder;
	
	public SoftBitmapCache() {
		mCache = new HashMap<String, SoftReference<Bitmap>>();
		
		sdCardAvailable = FileHelper.isSDCardAvailable();
		
		appCacheFolder = FileHelper.getCacheFolder();
	}
	
	public boolean isSDCardAvailable() {
		return sdCardAvailable;
	}
	
	public synchronized void releaseCache() {
		mCache.clear();
	}
	
	/**
	 * The bitmap goes into memory first, so it is still served from the map if the disk write
	 * fails, until the VM clears it. IO errors are only logged.
	 */
	public synchronized void put(String key, Bitmap value) {
		mCache.put(key, new SoftReference<Bitmap>(value));

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect.
			value.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] b = baos.toByteArray();

			// cache files are grouped into subfolders by the first character of the key's MD5
			String filename = FileHelper.getMD5Str(key);
			// This path must be built exactly as in get, or stored files will never be found.
			File cacheFile = new File(appCacheFolder + filename.charAt(0) + File.separatorChar + filename);
			if (!cacheFile.exists())
				cacheFile.createNewFile();
			
			try (FileOutputStream fo = new FileOutputStream(cacheFile)) {
				fo.write(b);
				fo.flush();
			}
		} catch (IOException e) {
			Log.e("CYDAREN", "cache put: " + e.getMessage());
		}
	}
	
	/**
	 * Returns null when neither memory nor a decodable file holds the key. A bitmap decoded from
	 * disk is promoted into memory.
	 */
	public synchronized Bitmap get(String key) {
		Bitmap bmp = null;
		SoftReference<Bitmap> ref = mCache.get(key);
		if (ref != null)
			bmp = ref.get();
		if (bmp != null)
			return bmp;
		
		if (sdCardAvailable) {
			String filename = FileHelper.getMD5Str(key);
			File cacheFile = new File(appCacheFolder + filename.charAt(0) + File.separatorChar + filename);
			if (cacheFile.exists()) {
				try (FileInputStream fi = new FileInputStream(cacheFile)) {
					bmp = BitmapFactory.decodeStream(fi);
					if (bmp != null) {
						mCache.put(key, new SoftReference<Bitmap>(bmp));
					}
				} catch (FileNotFoundException e) {
					CLog.v("CYDAREN", "file not found: " + key);
				} catch (IOException e) {
					Log.e("CYDAREN", "cache get: " + e.getMessage());
				}
			}
		}
		
		return bmp;
	}
}
