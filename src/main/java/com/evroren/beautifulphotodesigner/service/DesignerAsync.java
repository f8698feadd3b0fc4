/*
 * Loads the photo frame list on a background thread through OnlineDatas and hands it to a
 * DesignerLoadCompleted callback on the main thread, with "true" when a list came back and "false"
 * when it was null.
 */
package com.evroren.beautifulphotodesigner.service;

import android.content.Context;
import android.os.AsyncTask;

import com.evroren.artphotodesigner.domain.PhotoFrame;
import com.evroren.beautifulphotodesigner.abstracts.DesignerLoadCompleted;
import com.evroren.beautifulphotodesigner.util.OnlineDatas;

import java.util.List;

public class DesignerAsync extends AsyncTask<String, String, String> {

	DesignerLoadCompleted completed;
	List<PhotoFrame> photoFrames = null;
	Context context;

	public DesignerAsync(Context context, DesignerLoadCompleted completed) {
		this.context = context;
		this.completed = completed;
	}

	@Override
	protected void onPreExecute()

	{
		super.onPreExecute();
		
	}

	@Override
	protected String doInBackground(String... params) {

		// Written on the worker thread and read in onPostExecute, which AsyncTask runs after this
		// method returns.
		photoFrames = new OnlineDatas(context).getFrameFromFiles();

		if (photoFrames == null)
			return "false";
		return "true";

	}

	@Override
	protected void onProgressUpdate(String... values) {

		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {

		// On "false" the callback receives a null list.
		completed.onLoadFramesCompleted(photoFrames, result);



	}
}
