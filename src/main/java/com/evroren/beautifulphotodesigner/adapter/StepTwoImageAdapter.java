/*
 * Builds the page views for a Gallery of PhotoFrame items, each a new ImageView sized from the
 * screen width. A frame's bitmap is decoded from its local file at reduced size on first display
 * and stored on the frame, so later calls reuse it. When no bitmap can be decoded, a few fixed ids
 * get their own bundled drawables and all others get a loading drawable. Each view is tagged with
 * its trimmed id string so imageLoaded can find it in the gallery.
 */
package com.evroren.beautifulphotodesigner.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evroren.artphotodesigner.domain.PhotoFrame;
import com.evroren.beautifulphotodesigner.R;
import com.evroren.beautifulphotodesigner.service.ImageManager;
import com.evroren.beautifulphotodesigner.util.DataSet;

import java.util.List;

public class StepTwoImageAdapter extends BaseAdapter implements ImageManager.ImageDownloaderCallback{
	private Context context;
	private List<PhotoFrame> photoFrames;
	private LayoutInflater inflater;//布局装载器对象
	private Gallery gallery;
	private BitmapFactory.Options options;
	public StepTwoImageAdapter(Context context, List<PhotoFrame> photoFrames, Gallery gallery){
		this.context = context;
		this.photoFrames = photoFrames;
		inflater = LayoutInflater.from(context);
		this.gallery = gallery;
		// Decode options shared by every getView call; inSampleSize 4 quarters each dimension, so
		// a 2000x1600 file decodes to 500x400 and uses one sixteenth of the pixels.
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds =false;  
		options.inSampleSize = 4; 
	}
	@Override
	public int getCount() {
		return photoFrames != null ? photoFrames.size() : 0;
	}

	@Override
	public Bitmap getItem(int position) {
		return photoFrames != null && position < photoFrames.size() ? photoFrames.get(position).getBitmap() : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoFrame photoFrame = photoFrames.get(position);
		// A new ImageView is made on every call and convertView is not used.
		ImageView imageView = new ImageView(context);
		Bitmap bitmap = photoFrame.getBitmap();
		if(bitmap == null){
			bitmap = BitmapFactory.decodeFile(photoFrame.getLocalPath(), options);
			// Caching the decoded bitmap on the frame means each local file is decoded only once;
			// if decoding fails, the null is stored and the decode is tried again on the next
			// call.
			photoFrame.setBitmap(bitmap);
		}
		if(bitmap==null){
			// The ids are compared as given, without trimming.
			if(photoFrame.getId().equals("433")){
				imageView.setBackgroundResource(R.drawable.firstinimg01);
			}else if(photoFrame.getId().equals("456")){
				imageView.setBackgroundResource(R.drawable.firstinimg02);
			}else if(photoFrame.getId().equals("466")){
				imageView.setBackgroundResource(R.drawable.firstinimg03);
			}else if(photoFrame.getId().equals("604")){
				imageView.setBackgroundResource(R.drawable.firstinimg04);
			}else if(photoFrame.getId().equals("639")){
				imageView.setBackgroundResource(R.drawable.firstinimg05);
			}else if(photoFrame.getId().equals("702")){
				imageView.setBackgroundResource(R.drawable.firstinimg06);
			}else{
				imageView.setBackgroundResource(R.drawable.loading);
			}
		}else{
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			imageView.setBackgroundDrawable(bd);
		}
		imageView.setAdjustViewBounds(true);
		// The view is sized from the screen width: on a 720-pixel-wide screen it is 700 wide and
		// 570 high.
		imageView.setLayoutParams(new Gallery.LayoutParams(DataSet.screenWidth - 20, DataSet.screenWidth - 150));
		// The tag is a String, matching the String.valueOf(itemId) lookup in imageLoaded.
		imageView.setTag(photoFrame.getId().trim());
		return imageView;
	}
	@Override
	public void imageLoaded(Bitmap bitmap, String imageUrl, int itemId) {
		ImageView imageByTag = (ImageView) this.gallery
				.findViewWithTag(String.valueOf(itemId));
		if (imageByTag != null) {
			if(bitmap == null){
				// The result is set as the image, drawn over the background that getView set.
				imageByTag.setImageResource(R.drawable.loading);
			}else{
				imageByTag.setImageBitmap(bitmap);
			}
		}
		// Makes the gallery rebind its views by calling getView again.
		this.notifyDataSetChanged();
	}
}
