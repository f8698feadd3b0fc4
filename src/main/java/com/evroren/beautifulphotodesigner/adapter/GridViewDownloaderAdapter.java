/*
 * Binds a list of PhotoFrame items to recycled grid cells, each showing an image and a text label.
 * A cell shows the bitmap from DataSet.imageManager's cache if it has one; otherwise it shows a
 * loading drawable and asks the manager to load the image, passing this adapter as the callback.
 * Each cell's ImageView is tagged with the frame's integer id, so imageLoaded can later find the
 * cell in gridView that still shows that id. The label reads the saved state from
 * DataSet.gameStateSP and shows either a downloaded text or the download count.
 */
package com.evroren.beautifulphotodesigner.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroren.artphotodesigner.domain.PhotoFrame;
import com.evroren.beautifulphotodesigner.R;
import com.evroren.beautifulphotodesigner.service.ImageManager;
import com.evroren.beautifulphotodesigner.util.DataSet;

import java.util.List;

public class GridViewDownloaderAdapter extends BaseAdapter implements ImageManager.ImageDownloaderCallback {

	private Context context;
	private List<PhotoFrame> photoFrames;
	private LayoutInflater inflater = null;
	/**
	 * Grid searched by imageLoaded to find the ImageView tagged with a loaded item's id.
	 */
	private GridView gridView;
	
	public GridViewDownloaderAdapter(Context context, GridView gridView, List<PhotoFrame> photoFrames) {
		super();
		this.context = context;
		this.photoFrames = photoFrames;
		inflater = LayoutInflater.from(this.context);
		this.gridView = gridView;
	}

	public int getCount() {
		int count = 0;
		if (photoFrames != null) {
			count = photoFrames.size();
		}
		return count;
	}

	public PhotoFrame getItem(int position) {
		PhotoFrame photoFrame = null;
		if (photoFrames != null && position < photoFrames.size()) {
			photoFrame = photoFrames.get(position);
		}
		return photoFrame;
	}

	public long getItemId(int position) {
		// Uses the position itself as the id when it is in range, and 0 otherwise; for example,
		// position 3 in a 5-item list gives 3.
		return position < this.photoFrames.size() ? position : 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoFrameHolder photoHolder = null;
		PhotoFrame photoFrame = null;
		if (this.photoFrames != null) {
			photoFrame = this.photoFrames.get(position);
		}
		// Holder pattern: a new cell is inflated and its two child views are looked up once and
		// stored in the tag, and a recycled cell reuses them from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_downloader, parent, false);
			photoHolder = new PhotoFrameHolder();
			photoHolder.bitmap = (ImageView) convertView.findViewById(R.id.bitmap_gridview_downloader);
			photoHolder.content = (TextView) convertView.findViewById(R.id.name_gridview_downloader);
			convertView.setTag(photoHolder);
		} else {
			photoHolder = (PhotoFrameHolder) convertView.getTag();
		}
		if (photoFrame != null) {
			android.graphics.Bitmap bitmap = DataSet.imageManager.getBitmapFromCache(photoFrame.getCachePath());
			if (bitmap == null) {
				Log.e("test", "position:" + position);
				// The trimmed id is parsed as an int and passed to the loader; imageLoaded
				// receives it back as itemId. An id that is not numeric throws
				// NumberFormatException here.
				DataSet.imageManager.loadImage(photoFrame.getCachePath(), Integer.parseInt(photoFrame.getId().trim()),
						this);
				photoHolder.bitmap.setBackgroundResource(R.drawable.loading);
			} else {
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				photoHolder.bitmap.setBackgroundDrawable(bd);
			}
			// The tag is reset on every bind, so a recycled cell now matches only its new frame's
			// id, and a late callback for its old id finds no view. It is a boxed Integer, so
			// findViewWithTag(itemId) matches it by Integer equality.
			photoHolder.bitmap.setTag(Integer.parseInt(photoFrame.getId().trim()));
			if (DataSet.getIsFrameSaved(DataSet.gameStateSP, photoFrame.getId().trim())) {
				photoHolder.content.setText("已下载");
			} else {
				photoHolder.content.setText("下载次数：" + photoFrame.getDownloadCount());
			}
			// The text view gets a different tag (id plus "content"), so a lookup by the image's
			// tag matches only the ImageView.
			photoHolder.content.setTag(photoFrame.getId().trim() + "content");
			Log.e("mytest", "photoFrame adapter, position===" + position + position);
		}
		return convertView;
	}

	public class PhotoFrameHolder {
		public ImageView bitmap;
		public TextView content;

	}
	
	@Override
	public void imageLoaded(android.graphics.Bitmap bitmap, String imageUrl, int itemId) {
		ImageView imageByTag = (ImageView) gridView
				.findViewWithTag(itemId);//根据标签查找用于显示bitmap图片的imageview控件(即要显示图片所在的控件)
		if (imageByTag != null) {
			if (bitmap != null) {
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				imageByTag.setBackgroundDrawable(bd);
			} else {
				imageByTag.setBackgroundResource(R.drawable.loading);
			}
		}
	}
}
