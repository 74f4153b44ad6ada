package com.jaltaren.dordatix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 
 * Descargador de imágenes.
 * Para realizar las descargas, primero las coge directamente de un
 * caché y, si no están en él, las descarga de la URL dada.
 */
public class ImageDownloader {

	private static ImageCache cache = new ImageCache();

	/**
	 * Funcion que obtiene la imagen de la URL dada. Si está en caché la
	 * entrega directamente; si no, fuerza su descarga.
	 */
	public static void download(String url, OnImageDownloadedCallback callback) {
		// A cache hit calls back synchronously on the calling thread. A miss calls back later,
		// from onPostExecute.
		Bitmap bitmap = cache.getBitmap(url);
		if (bitmap == null) {
			forceDownload(url, callback);
		} else {
			callback.onReceiveBitmap(bitmap);
		}
	}

	/**
	 * Funcion que fuerza la descarga de la imagen en la URL dada en segundo plano.
	 */
	private static void forceDownload(final String url,
			final OnImageDownloadedCallback callback) {
		new AsyncTask<Void, Void, Void>() {
			Bitmap bmp;

			@Override
			protected Void doInBackground(Void... arg0) {
				bmp = downloadBitmap(url);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// If the download failed (null bitmap) or the task was cancelled, the callback is
				// never called at all.
				if (callback != null && !isCancelled() && bmp != null) {
					callback.onReceiveBitmap(bmp);
				}

			}
		}.execute();
	}

	/**
	 * Funcion que obtiene el bitmap dada una URL y lo guarda en caché.
	 * Devuelve null si falla la descarga.
	 */
	private static Bitmap downloadBitmap(String url) {
		Bitmap bitmap;
		try {
			// Only IOException is caught, so any other exception escapes doInBackground. The cache
			// receives whatever decodeByteArray returned.
			URL imageUrl = new URL(url); 
			InputStream is = imageUrl.openConnection().getInputStream();
			byte[] bytes = readBytes(is);
			is.close();
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			cache.addBitmap(url, bitmap, bytes);
		} catch (IOException e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Funcion que lee todo el flujo de entrada por bloques y lo devuelve como array de bytes.
	 */
	private static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		// The stream is read in 1024-byte blocks until read returns -1 at end of stream. An empty
		// body yields a zero-length array.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

}
