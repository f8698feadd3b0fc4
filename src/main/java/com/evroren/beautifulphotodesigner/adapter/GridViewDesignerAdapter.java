/*
 * Binds a list of PhotoFrame entries to grid cells, each showing the frame's preview and a delete
 * button that removes the frame's local file after a confirmation dialog. A preview comes first
 * from the bitmap cached on the frame, then from a downsampled decode of its local path. If both
 * fail, getView starts a DesignerAsync that decodes again off the UI thread and reports through
 * onLoadCompleted. That callback finds the cell by the frame id that getView stored as the
 * ImageView's tag. The photoFrames list is shared with the caller and shrinks in place when a
 * delete succeeds, after which the adapter is notified.
 */
package com.evroren.beautifulphotodesigner.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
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
import com.evroren.beautifulphotodesigner.abstracts.DesignerLoadCompleted;
import com.evroren.beautifulphotodesigner.service.ImageManager;
import com.evroren.beautifulphotodesigner.util.DataSet;

import java.io.File;
import java.util.List;

public class GridViewDesignerAdapter extends BaseAdapter implements DesignerLoadCompleted{
	
	private LayoutInflater inflater = null;
	
	private Context context;
	private List<PhotoFrame> photoFrames;
	/**
	 * Shared by the synchronous decode in getView and the background decode in DesignerAsync.
	 */
	private BitmapFactory.Options options;
	/**
	 * Static, so each new adapter overwrites it for every instance.
	 */
	private static String downloadPath ="";
	private ImageManager imageManager;
	private GridView gridView;
	
	public GridViewDesignerAdapter(Context context, List<PhotoFrame> photoFrames,GridView gridView)
	{
		this.context = context;
		this.photoFrames = photoFrames;
		inflater = LayoutInflater.from(context);
		this.gridView = gridView;
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
        // Each decoded side is a quarter of the file's, e.g. a 1200x800 image loads as 300x200,
        // one sixteenth of the pixels.
        options.inSampleSize = 4;
        downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/designer/download";
        imageManager = new ImageManager(context, downloadPath,30);
	}

	@Override
	public int getCount() {
		return (photoFrames!=null)?photoFrames.size():0;
	}

	@Override
	public PhotoFrame getItem(int position) {
		return (photoFrames!=null && position<photoFrames.size())?photoFrames.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the position itself as the id; positions past the end map to 0.
		return position < photoFrames.size()?position:0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int index = position;
		Bitmap bitmap = null;
		PhotoFrame photoFrame = null;
		// With a null list photoFrame stays null and the cell is returned without being filled.
		if(photoFrames!=null)
			photoFrame = photoFrames.get(position);
		
		PhotoFrameHolder photoFrameHolder;

		// Child views are inflated and looked up only for a new cell; a recycled cell reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_designer, parent, false);
			photoFrameHolder = new PhotoFrameHolder();
			photoFrameHolder.delete = (ImageView) convertView.findViewById(R.id.delete_gridview_designer);
			photoFrameHolder.bitmap = (ImageView) convertView.findViewById(R.id.bitmap_gridview_designer);
			photoFrameHolder.content = (TextView) convertView.findViewById(R.id.name_gridview_designer);
			convertView.setTag(photoFrameHolder);
		} else {
			photoFrameHolder = (PhotoFrameHolder) convertView.getTag();
		}
		
		if(photoFrame!=null)
		{
			// The bitmap cached on the frame is reused across binds, and a successful decode is
			// stored back so later scrolls skip the file read.
			bitmap = photoFrame.getBitmap();
			if(bitmap==null)
			{
				bitmap = BitmapFactory.decodeFile(photoFrame.getLocalPath(),options);
				photoFrame.setBitmap(bitmap);
			}
			if (bitmap==null) 
			{
				Log.e("mytest", "photoFrame=null");
				// Starts a background decode of the same path; the placeholder set below stays
				// until onLoadCompleted runs for this frame.
				new DesignerAsync(photoFrame,GridViewDesignerAdapter.this).execute("");
				// built-in frames get their bundled preview while the file loads
				if(photoFrame.getId()!=null){
					if(photoFrame.getId().equals("433"))
						photoFrameHolder.bitmap.setBackgroundResource(R.drawable.firstinimg01);
					else if(photoFrame.getId().equals("456"))
						photoFrameHolder.bitmap.setBackgroundResource(R.drawable.firstinimg02);
					else if(photoFrame.getId().equals("466"))
						photoFrameHolder.bitmap.setBackgroundResource(R.drawable.firstinimg03);
					else if(photoFrame.getId().equals("604"))
						photoFrameHolder.bitmap.setBackgroundResource(R.drawable.firstinimg04);
					else if(photoFrame.getId().equals("639"))
						photoFrameHolder.bitmap.setBackgroundResource(R.drawable.firstinimg05);
					else if(photoFrame.getId().equals("702"))
						photoFrameHolder.bitmap.setBackgroundResource(R.drawable.firstinimg06);
					else
						photoFrameHolder.bitmap.setBackgroundResource(R.drawable.loading);
				}
				else{
					photoFrameHolder.bitmap.setBackgroundResource(R.drawable.loading);
				}
				
			}
			else
			{
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				photoFrameHolder.bitmap.setBackgroundDrawable(bd);
			}
			// The tag is reset on every bind, so onLoadCompleted can locate this cell by frame id,
			// and a late result for a frame that a recycled cell no longer shows does not match
			// that cell.
			photoFrameHolder.bitmap.setTag(photoFrame.getId());
			photoFrameHolder.content.setText(photoFrame.getName());
			photoFrameHolder.content.setVisibility(View.GONE);
			// The listener is replaced on each bind so the captured index matches the frame
			// currently shown in this cell.
			photoFrameHolder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showConfirmDialog(getAdapter(), index);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Lets the anonymous click listener pass the adapter itself, since this inside the listener
	 * refers to the listener.
	 */
	public GridViewDesignerAdapter getAdapter()
	{
		return this;
	}

	private void showConfirmDialog(final GridViewDesignerAdapter adapter, final int position)
	{
		String title = "温习提示";
		String message = "确定要永久删除此本地相框吗？";
		String textLeftButton = "确定";
		String textRightButton = "取消";
		AlertDialog deleteDialog = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message)
				.setPositiveButton(textLeftButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index was captured when the view was bound; the list must not have
						// shrunk since, or get(position) throws or targets another frame.
						boolean isDeleted = deleteImage(photoFrames.get(position).getLocalPath());
						if(isDeleted)
						{
							// The saved flag and the list entry are cleared only once the file is
							// gone.
							DataSet.saveIsFrameSaved(DataSet.gameStateSP, photoFrames.get(position).getId(), false);
							photoFrames.remove(position);
							adapter.notifyDataSetChanged();
						}
					}
		}).setNegativeButton(textRightButton, new DialogInterface.OnClickListener() {
			// The negative handler is empty, so cancelling only dismisses the dialog and leaves
			// the file and list untouched.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		deleteDialog.show();
	}
	
	/**
	 * Returns false when the file cannot be deleted; a missing file is already gone.
	 */
	public boolean deleteImage(String path)
	{
		File file = new File(path);
		if(file.exists())
		{
			// A file that exists but cannot be removed yields false, and the dialog then leaves
			// the list and the saved flag unchanged.
			return file.delete();
		}
		return true;
	}
	
	/**
	 * Caches the three child views of one cell so rebinding a recycled cell skips findViewById.
	 */
	public class PhotoFrameHolder {
		public ImageView bitmap;
		public TextView content;
		public ImageView delete;
	}

	@Override
	public void onLoadCompleted(PhotoFrame photoFrame, Bitmap bitmap,
			String result) {
		// Runs on the UI thread via DesignerAsync.onPostExecute. If no cell in the grid carries
		// this frame's id, the result is dropped and the bitmap is not cached on the frame, so the
		// next bind decodes the file again.
		ImageView imageView = (ImageView) gridView.findViewWithTag(photoFrame.getId());
		if(imageView!=null)
		{
			if(bitmap!=null)
			{
				photoFrame.setBitmap(bitmap);
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				imageView.setBackgroundDrawable(bd);
			}
			else
			{
				// A failed background decode falls back to the same placeholders getView chooses.
				if(photoFrame.getId()!=null){
					if(photoFrame.getId().equals("433"))
						imageView.setBackgroundResource(R.drawable.firstinimg01);
					else if(photoFrame.getId().equals("456"))
						imageView.setBackgroundResource(R.drawable.firstinimg02);
					else if(photoFrame.getId().equals("466"))
						imageView.setBackgroundResource(R.drawable.firstinimg03);
					else if(photoFrame.getId().equals("604"))
						imageView.setBackgroundResource(R.drawable.firstinimg04);
					else if(photoFrame.getId().equals("639"))
						imageView.setBackgroundResource(R.drawable.firstinimg05);
					else if(photoFrame.getId().equals("702"))
						imageView.setBackgroundResource(R.drawable.firstinimg06);
					else
						imageView.setBackgroundResource(R.drawable.loading);
				}
				else{
					imageView.setBackgroundResource(R.drawable.loading);
				}
			}
		}
	}

	/**
	 * Decodes one frame's local file off the UI thread with the adapter's shared options, then
	 * hands the frame, the bitmap and a true or false string to the callback; onLoadCompleted
	 * decides by the bitmap being null, not by the string.
	 */
	class DesignerAsync extends AsyncTask<String, String, String>
	{
		Bitmap bitmap;
		PhotoFrame pf;
		DesignerLoadCompleted completed;
		public DesignerAsync(PhotoFrame pf, DesignerLoadCompleted completed)
		{
			this.pf = pf;
			this.completed = completed;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			bitmap = BitmapFactory.decodeFile(pf.getLocalPath(),options);
			return (bitmap==null)?"false":"true";
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The bitmap field written in doInBackground is read here; AsyncTask makes the
			// background result visible to onPostExecute on the UI thread.
			completed.onLoadCompleted(pf,bitmap,result);
		}
	}

	/**
	 * Does nothing when a frame list load completes.
	 */
	@Override
	public void onLoadFramesCompleted(List<PhotoFrame> photoFrames,
			String result) {
		
	}

}
