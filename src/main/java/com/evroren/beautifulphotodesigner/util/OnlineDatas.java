/*
 * Builds PhotoFrame lists from a JSON endpoint, from the hot or new database tables with an index
 * window, from PNG files in the download folder on external storage, and from the local-frames
 * table. It also fetches single bitmaps by URL. getFramesFromOnline, getFrameFromFiles and
 * getLocalFrameFromDatabase return null on failure, while getFrameFromDatabase returns an empty
 * list when there is no cursor, so callers must handle both. The database loaders need
 * DataSet.dataBaseAdapter set, and the online and file loaders write through DataSet.gameStateSP,
 * so both must be assigned first.
 */
package com.evroren.beautifulphotodesigner.util;

import android.common.Tools;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.evroren.artphotodesigner.domain.PhotoFrame;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineDatas{
	private static final String URL_HOTANDNEW = "http://client.frames.example/json/frame/frame_list.jsp";
	/**
	 * Passed to Tools.connectToURL for every request.
	 */
	private Context context;
	
	public OnlineDatas(Context context){
		this.context = context;
	}
	
	public List<PhotoFrame> getFramesFromOnline(int type,int currentPage,int size,int thisId){
		List<PhotoFrame> photoFrames = new ArrayList<PhotoFrame>();
		try{
			// HashMap order is unspecified, so the query parameters may come out in any order. For
			// example, type 1, page 2 and size 14 can give ?size=14&type=1&p=2, and the server
			// must accept any order. Each value is URL-encoded as UTF-8.
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", String.valueOf(type));
			params.put("p", String.valueOf(currentPage));
			params.put("size", String.valueOf(size));
			StringBuilder sb = new StringBuilder(URL_HOTANDNEW);
			sb.append('?');
			
			for(Map.Entry<String, String> entry:params.entrySet()){
				sb.append(entry.getKey()).append('=')
				.append(URLEncoder.encode(entry.getValue(),"UTF-8")).append('&');
			}
			// Drops the trailing '&'; the map always has three entries, so there is always one to
			// remove.
			sb.deleteCharAt(sb.length()-1);
			HttpEntity entity = Tools.connectToURL(context,sb.toString());
			if (entity != null) {
					// The body is decoded as UTF-8, and text that is not a JSON object makes the
					// constructor throw, which the catch below turns into a null result.
					String response = EntityUtils.toString(entity,"UTF-8");
					JSONObject json = new JSONObject(response);
					if(json != null){
						// The values are discarded, but getString throws if thisId or newsCount is
						// missing, so a response without either field yields null.
						json.getString("thisId");
						json.getString("newsCount");
						// Every element needs all seven fields; one missing field throws, and the
						// whole call returns null instead of a partial list.
						String  listJson = json.getString("list");
						JSONArray array = new JSONArray(listJson);
						if(array != null){
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObj = array.getJSONObject(i);
								String id = jsonObj.getString("id");
								String name = jsonObj.getString("name");
								String addTime = jsonObj.getString("addTime");
								String frameSize = jsonObj.getString("size");
								String downloadCount = jsonObj.getString("down");
								// The server's smallPicture becomes the cache path, picture
								// becomes the download path, and down becomes the download count.
								String cachePath = jsonObj.getString("smallPicture");
								String downloadPath = jsonObj.getString("picture");
								
								PhotoFrame photoFrame = new PhotoFrame();
								photoFrame.setId(id);
								photoFrame.setName(name);
								photoFrame.setAddTime(addTime);
								photoFrame.setSize(frameSize);
								photoFrame.setDownloadCount(downloadCount);
								photoFrame.setCachePath(cachePath);
								photoFrame.setDownloadPath(downloadPath);
								photoFrames.add(photoFrame);
							}
							// Runs only after the whole list has parsed, and resets the saved
							// current id for this type to 0, which is currentHotId for type 1 and
							// currentNewId otherwise.
							DataSet.saveCurrentLocalId(DataSet.gameStateSP,type,0);
						}else{
							Log.e("error", "获取可下载的相框成功，解析失败");
							photoFrames = null;
						}
					}else{
						Log.e("error", "获取可下载的相框成功，解析失败");
						photoFrames = null;
					}										
			}else{
				Log.e("error", "获取可下载的相框失败");
				photoFrames = null;
			}
			
				
		}catch (Exception e) {
			Log.e("error", "获取可下载的相框出现异常111");
			photoFrames = null;
		}
		return photoFrames;
		
	}
	
	/**
	 * Reads the hot table for type 1 and the new table otherwise, keeping rows whose index falls
	 * in [start, start+length). For a 30-row table, start 14 and length 14 give rows 14 to 27,
	 * while start 30 or more gives an empty list.
	 */
	public List<PhotoFrame> getFrameFromDatabase(int type,int start,int length){
		List<PhotoFrame> photoFrames = new ArrayList<PhotoFrame>();
		Cursor cursor = null;
		if(type == 1){
			cursor = DataSet.dataBaseAdapter.getAllDatas(DataSet.tableNameHot);
		}else{
			cursor = DataSet.dataBaseAdapter.getAllDatas(DataSet.tableNameNew);
		}
		if(cursor != null){
			int cursorLength = cursor.getCount();
			Log.e("cursorLength", "cursorLength="+cursorLength);
			Log.e("start", "start="+start);
			Log.e("length", "length="+length);
			for (int i = 0; i < cursorLength; i++) {
				// The cursor begins before the first row, so it advances before each read. Rows
				// outside the window are still stepped over, because the index is counted from the
				// top.
				cursor.moveToNext();
				if (i < start+length && i >= start) {
					// The onlineId column becomes the frame id; a missing column makes
					// getColumnIndex return -1 and getString throw.
					String id = cursor.getString(cursor.getColumnIndex("onlineId"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String addTime = cursor.getString(cursor
							.getColumnIndex("addTime"));
					String size = cursor.getString(cursor
							.getColumnIndex("size"));
					String downloadCount = cursor.getString(cursor
							.getColumnIndex("downloadCount"));
					String cachePath = cursor.getString(cursor
							.getColumnIndex("cachePath"));
					String downloadPath = cursor.getString(cursor
							.getColumnIndex("downloadPath"));
					String localPath = cursor.getString(cursor
							.getColumnIndex("localPath"));
					
					PhotoFrame photoFrame = new PhotoFrame();
					photoFrame.setId(id);
					photoFrame.setName(name);
					photoFrame.setAddTime(addTime);
					photoFrame.setSize(size);
					photoFrame.setDownloadCount(downloadCount);
					photoFrame.setCachePath(cachePath);
					photoFrame.setDownloadPath(downloadPath);
					photoFrame.setLocalPath(localPath);
					Log.e("success", "from   DataBase");
					photoFrames.add(photoFrame);
				}
			}
			
		}
		if (cursor != null) {
			cursor.close();
		}
		return photoFrames;
	}
	
	/**
	 * Scans the designer/download folder under external storage for files named like
	 * "name&id.png". It returns null when storage is not mounted, when the folder is absent, or
	 * when the path is not a directory.
	 */
	public List<PhotoFrame> getFrameFromFiles(){
		List<PhotoFrame> photoFrames = new ArrayList<PhotoFrame>();
		File file = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			String localPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/designer"+"/download";
			String cachePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/designer"+"/.designerCache";
			file = new File(localPath);
			if (file.exists()) {
				// listFiles returns null for a non-directory, but that case takes the else branch
				// before files is read.
				File[] files = file.listFiles();
				if (file.isDirectory() ) {
					for (int i = 0; i < files.length; i++) {
						// A broken download's "name&id.temp" is no frame.
						if (!files[i].getName().endsWith(".png")) continue;
						// For "Rose&42.png" this gives the name Rose and the id 42. A name without
						// exactly one '&' leaves the name and id unset, but the file path is still
						// recorded.
						String[] nameParts = files[i].getName().split("&");
						PhotoFrame pf = new PhotoFrame();
						if (nameParts.length == 2) {
							pf.setName(nameParts[0]);
							pf.setId(nameParts[1].substring(0, nameParts[1].indexOf(".png")));
						}				
						pf.setLocalPath(files[i].getAbsolutePath());
						// Marks each found frame as downloaded, so getIsFrameSaved for that id
						// reads true afterwards.
						DataSet.saveIsFrameSaved(DataSet.gameStateSP, pf.getId(), true);
						photoFrames.add(pf);
					}
					Log.e("mytest", "files.length = " + files.length);
				}else{
					photoFrames = null;
				}
			}else{
				photoFrames = null;
			}
			
		}else{
			photoFrames = null;
		}
		
		return photoFrames;
	}
	
	/**
	 * Always returns a new empty list.
	 */
	public List<PhotoFrame> getHotFrameFromDatabase(){
		List<PhotoFrame> photoFrames = new ArrayList<PhotoFrame>();
		return photoFrames;
	}
	
	/**
	 * Reads every row of the local-frames table in cursor order with no window, and returns null
	 * when no cursor comes back.
	 */
	public List<PhotoFrame> getLocalFrameFromDatabase(){
		List<PhotoFrame> photoFrames = new ArrayList<PhotoFrame>();
		Cursor cursor = DataSet.dataBaseAdapter.getAllDatas(DataSet.tableNameLocal);
		if(cursor != null){
			int cursorLength = cursor.getCount();
			for (int i = 0; i < cursorLength; i++) {
				cursor.moveToNext();
				String id = cursor.getString(cursor.getColumnIndex("onlineId"));
				String name = cursor.getString(cursor
						.getColumnIndex("name"));
				String addTime = cursor.getString(cursor
						.getColumnIndex("addTime"));
				String size = cursor.getString(cursor
						.getColumnIndex("size"));
				String downloadCount = cursor.getString(cursor
						.getColumnIndex("downloadCount"));
				String cachePath = cursor.getString(cursor
						.getColumnIndex("cachePath"));
				String downloadPath = cursor.getString(cursor
						.getColumnIndex("downloadPath"));
				String localPath = cursor.getString(cursor
						.getColumnIndex("localPath"));
				PhotoFrame photoFrame = new PhotoFrame();
				photoFrame.setId(id);
				photoFrame.setName(name);
				photoFrame.setAddTime(addTime);
				photoFrame.setSize(size);
				photoFrame.setDownloadCount(downloadCount);
				photoFrame.setCachePath(cachePath);
				photoFrame.setDownloadPath(downloadPath);
				photoFrame.setLocalPath(localPath);
				Log.e("success", "from   DataBase");
				photoFrames.add(photoFrame);
			}
			cursor.close();
		}else{
			photoFrames = null;
		}	
		return photoFrames;
	}
	
	/**
	 * Trims the path, buffers the response entity and decodes it. The result is null when no
	 * entity arrives, when an exception is thrown, or when BitmapFactory cannot decode the bytes.
	 */
	public Bitmap getImageFromOnline(String path){
		Bitmap image = null;
		HttpEntity entityResult = Tools.connectToURL(context,path.trim());
		if(entityResult != null){
			try{
				InputStream is = new BufferedHttpEntity(entityResult).getContent();
				image = BitmapFactory.decodeStream(is);
		}catch (Exception e) {
			}
		}
		return image;
	}
}
