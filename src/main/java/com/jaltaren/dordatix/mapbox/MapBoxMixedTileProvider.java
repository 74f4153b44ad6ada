/*
 * Serves 256-pixel map tiles for one MapBox map id. Each tile is read from a file named
 * zoom_x_y.png in a per-map folder under the app cache, and is downloaded into that file first
 * when it is missing. A download goes to a temp file in the same folder and is renamed into place,
 * so a half-written download never sits under a tile's name. Any I/O failure gives NO_TILE instead
 * of an exception.
 */
package com.jaltaren.dordatix.mapbox;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * MapBox tiles, kept in a disk cache under the app's cache dir and downloaded only when missing.
 */
public class MapBoxMixedTileProvider implements TileProvider {

	private static final int SIZE = 256;

	private final String mapId;
	private final File dir;

	public MapBoxMixedTileProvider(Context context, String mapId) {
		this.mapId = mapId;
		this.dir = new File(context.getCacheDir(), "tiles/" + mapId);
		dir.mkdirs();
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		File file = new File(dir, zoom + "_" + x + "_" + y + ".png");
		try {
			if (!file.exists()) {
				// The temp file is created in the tile folder, so renameTo moves it within one
				// directory. If the rename fails, the tile file still does not exist, the read
				// below throws, and the result is NO_TILE.
				File tmp = File.createTempFile("tile", null, dir);
				try {
					copy(new URL("https://api.tiles.mapbox.com/v3/" + mapId + "/" + zoom + "/" + x + "/" + y + ".png").openStream(),
							new FileOutputStream(tmp));
					tmp.renameTo(file);
				} finally {
					// After a successful rename nothing remains at the temp path. This delete only
					// removes a leftover from a failed download or rename.
					tmp.delete();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(new FileInputStream(file), out);
			return new Tile(SIZE, SIZE, out.toByteArray());
		} catch (IOException e) {
			return NO_TILE;
		}
	}

	/**
	 * Closes both streams whether the copy succeeds or throws, so every caller passes freshly
	 * opened streams and does not use them again.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int len; (len = in.read(buffer)) != -1;)
				out.write(buffer, 0, len);
		} finally {
			in.close();
			out.close();
		}
	}
}
