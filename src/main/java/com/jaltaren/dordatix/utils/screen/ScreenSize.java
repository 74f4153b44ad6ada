/*
 * Gets the screen size in dp, computed once and then kept in a static field.
 */
package com.jaltaren.dordatix.utils.screen;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenSize {

	//Dimensions of the screen
	private static float[] size;

	
	/**
	 * @param ctx
	 * @return screen size in dips
	 */
	public static float[] getScreenSizeInDip(Context ctx){
		
		// Later calls return the same array, whatever Context they pass.
		if(size == null || size.length != 2){
			
		    DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
	        float density = ctx.getResources().getDisplayMetrics().density;
	        
	        // For example, 1920 px at density 3.0 gives 640 dp.
	        float dpHeight = displayMetrics.heightPixels / density;
	        float dpWidth = displayMetrics.widthPixels / density;
	        
	        // Width comes first, then height.
	        size = new float[]{dpWidth, dpHeight};
		}
		
		return size;
	}
}
