/*
 * Shows selected photo paths in a GridView, where an empty string entry is a cell with no picture
 * and no close button. Thumbnails come from NativeImageLoader at the size reported by the square
 * image view's measure callback, and late results are matched to a cell through the path stored as
 * its tag. Tapping the close button removes that photo and increments
 * CommunityAddActivity.PHOTO_MAX, first appending an empty entry when that count was zero.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralterex.run.R;
import com.ralterex.run.community.CommunityAddActivity;
import com.ralterex.run.util.SquareImageView;
import com.ralterex.run.util.photo.NativeImageLoader;

import java.util.ArrayList;

public class PhotoAddAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> list_photo=new ArrayList<String>();
	private GridView gv_photo_add;
	
	/**
	 * Last measured cell size, shared by all cells and overwritten by each measure callback; it
	 * stays 0 by 0 until some cell has been measured.
	 */
	private Point mPoint = new Point(0, 0);  //用来封装ImageView的宽和高的对象  
	
	public PhotoAddAdapter(Context context,ArrayList<String> list_photo,GridView gv_photo_add) {
		this.context = context;
		this.list_photo = list_photo;
		this.gv_photo_add = gv_photo_add;
	}
	
	@Override
	public int getCount() {
		return list_photo.size();
	}

	@Override
	public Object getItem(int position) {
		return list_photo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_add, null);
			holder.img_photo = (SquareImageView) convertView.findViewById(R.id.img_photo);
			holder.img_photo_close =  (ImageView) convertView.findViewById(R.id.img_photo_close);
			holder.img_photo.setOnMeasureListener(new SquareImageView.OnMeasureListener() {
				
				@Override
				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		
		if (!list_photo.get(position).equals("")) {
			// The path tag lets the callback find this cell later with findViewWithTag; if the
			// view has been recycled for another path, the lookup misses and the late bitmap is
			// dropped.
			holder.img_photo.setTag(list_photo.get(position));  
			Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(holder.img_photo.getTag().toString(), mPoint, new NativeImageLoader.NativeImageCallBack() {  
				@Override  
				public void onImageLoader(Bitmap bitmap, String path) {  
					ImageView mImageView = (ImageView) gv_photo_add.findViewWithTag(path);  
					if(bitmap != null && mImageView != null){  
						mImageView.setImageBitmap(bitmap);  
					}  
				}  
			});  
			// A bitmap returned at once is shown now; otherwise the default image holds the place
			// until the callback sets the loaded one.
			if(bitmap != null){  
				holder.img_photo.setImageBitmap(bitmap);  
			}else{  
				holder.img_photo.setImageResource(R.drawable.bg_photo_default);  
			}
			holder.img_photo_close.setVisibility(View.VISIBLE);
			holder.img_photo_close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// When PHOTO_MAX is 0, an empty entry is appended before the removal.
					// Appending at the end leaves position on the same photo, so the grid keeps
					// its length and gains an empty cell. Otherwise the list shrinks by one.
					if (CommunityAddActivity.PHOTO_MAX == 0) {
						list_photo.add("");
					}
					list_photo.remove(position);
					CommunityAddActivity.PHOTO_MAX++;
					notifyDataSetChanged();
				}
			});
		}else {
			// Clears any bitmap a recycled cell still shows, and hides its close button.
			holder.img_photo.setImageBitmap(null);
			holder.img_photo_close.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	private Holder holder=null;
	
	private class Holder {
		private SquareImageView img_photo;
		private ImageView img_photo_close;
	}

}
