/*
 * Stores byte arrays and bitmaps as files on the SD card, named by the string FileHelper.getMD5Str
 * makes from the key and placed in a subfolder named by that string's first character. Whether the
 * card is usable is read once in the constructor; if it is not, put does nothing and getBitmap
 * always returns null.
 */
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

/**
 * 基于 sdcard 的文件缓存
 */
public class FileCache {
    private String appCacheFolder;
    private boolean sdCardAvailable;
    private static final String TAG = "CYDAREN_FILECACHE";
    
    public FileCache()  {
        // Checked once here, so a card mounted or removed later does not change this instance.
        this.sdCardAvailable = FileHelper.isSDCardAvailable();
        this.appCacheFolder = FileHelper.getCacheFolder();
        CLog.v(TAG, "cache can use:"+this.sdCardAvailable);
    }

    public void put(String key, byte[] content)  {
        if (sdCardAvailable) {
            String filename = FileHelper.getMD5Str(key);
            try {
                 // An existing file is overwritten; IO failures are only logged and the entry
                 // stays missing.
                 File cacheFile = new File(appCacheFolder+filename.charAt(0)+File.separatorChar+filename);
                 if (!cacheFile.exists())
                     cacheFile.createNewFile();
                 try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                     outputStream.write(content);
                     outputStream.flush();
                 }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }
    
    public void putBitmap(String key, Bitmap bmp) {
        if (sdCardAvailable) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect and the stored bytes decode
            // back to the same pixels.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            put(key, b);
        }
    }
    
    //如果命中返回bitmap，否则返回null
    public Bitmap getBitmap(String key) {
        Bitmap value = null;
        if (sdCardAvailable) {
            String filename = FileHelper.getMD5Str(key);
            File cacheFile = new File(appCacheFolder+filename.charAt(0)+File.separatorChar+filename);
            if (cacheFile.exists()) {
                try (FileInputStream inputStream = new FileInputStream(cacheFile)) {
                    // decodeStream returns null for data it cannot decode, so a corrupt file is
                    // treated as a miss.
                    value = BitmapFactory.decodeStream(inputStream);
                    CLog.v(TAG, "hit file cache");
                } catch (FileNotFoundException e) { //打开文件失败, 处理为未命中
                    CLog.v(TAG, "file not found: "+key);
                } catch (IOException e) {
                    CLog.v(TAG, "file read failure: "+key);
                }
            }
        }
        return value;
    }
    
}
