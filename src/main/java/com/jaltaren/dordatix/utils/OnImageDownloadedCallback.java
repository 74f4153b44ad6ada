/*
 * Receives the bitmap that ImageDownloader serves from cache or downloads.
 */
package com.jaltaren.dordatix.utils;

import android.graphics.Bitmap;

public interface OnImageDownloadedCallback {

    void onReceiveBitmap(Bitmap bitmap);

    void onException(Exception e);

}
