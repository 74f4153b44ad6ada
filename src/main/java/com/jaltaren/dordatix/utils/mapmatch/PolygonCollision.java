/*
 * Tests a point against a polygon given as a vertex list. The last vertex is paired with the
 * first, so the list need not repeat its starting point.
 */
package com.jaltaren.dordatix.utils.mapmatch;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Point-in-polygon test by ray casting (latitude as y, longitude as x).
 */
public class PolygonCollision {

	public static boolean isPointInPolygon(LatLng point, List<LatLng> polygon) {
		boolean dentro = false;
		// j trails i by one, starting at the last vertex, so each edge including the closing one
		// is tested once. An empty list returns false.
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			LatLng a = polygon.get(i);
			LatLng b = polygon.get(j);
			// The first test keeps only edges that straddle the point's latitude, which also
			// excludes horizontal edges and a divide by zero. The second asks whether the edge
			// crosses that latitude at a greater longitude. Each crossing flips the result, so an
			// odd count means inside.
			if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
					&& point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude)
				dentro = !dentro;
		}
		return dentro;
	}
}
