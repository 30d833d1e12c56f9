/*
 * Loads an image from a URL into an ImageView through Volley, showing the default resource while
 * loading and the error resource on failure.
 */
package com.ralterex.run.util;

import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class HeaderImageLoader {
	public static void headerImageLoad(RequestQueue requestQueue,String Url,ImageView v,int setDefaultResid,int setErrorResid,int maxWidth,int maxHeight){	
		ImageLoader imageLoader = new ImageLoader(requestQueue, new HeaderBitmapCache()); 
		ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(v, setDefaultResid, setErrorResid);  
		// maxWidth and maxHeight bound the decoded bitmap size; in Volley, 0 means no limit on
		// that side.
		imageLoader.get(Url, imageListener,maxWidth, maxHeight);
	}
}
