/*
 * Pairs an image URL with an ImageDownloader so a list adapter can start the download only once it
 * has the target ImageView.
 */
package com.cydaren.mall.util;

import android.widget.ImageView;

/**
 * 用来存储需要异步加载的图片
 * 
 */
public class AsyncBitmapWrapper {
    private ImageDownloader imageDownloader;
    private String picUrl; //真实 url 地址
    
    public AsyncBitmapWrapper(String url, ImageDownloader downloader) {
        picUrl = url;
        imageDownloader = downloader;
    }
    
    public void asyncDownload(ImageView imageView) {
        imageDownloader.download(picUrl, imageView);
    }
}
