/*
 * Holds process-wide static settings and shared handles: the preferences object, the database
 * adapter, the image manager, the screen size, the point amounts and the frame table names. It
 * also wraps SharedPreferences reads and writes for persisted flags and counters. Each save method
 * opens an editor, puts one key and commits synchronously. Each get method returns a fixed default
 * when the key is absent. OnlineDatas and MyAD pass gameStateSP into these methods, so it must be
 * assigned before they run.
 */
package com.evroren.beautifulphotodesigner.util;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.evroren.beautifulphotodesigner.database.DataBaseAdapter;
import com.evroren.beautifulphotodesigner.service.ImageManager;

public class DataSet {
	
	/**
	 * Starts null; a save or get call that receives it unassigned throws a NullPointerException at
	 * edit() or at the read.
	 */
	public static SharedPreferences gameStateSP = null;
	/**
	 * OnlineDatas reads every frame table through getAllDatas on this adapter, so it must be set
	 * before those loaders run.
	 */
	public static DataBaseAdapter dataBaseAdapter = null;
	
	public static int noadMoney = 1;//去除广告所需积分
	public static int completedMoney = 10;//完成一操作所得积分
	public static int openMoney = 10;//打开一次本软件所得积分
	
	/**
	 * MyAD compares this with 480 to size the close button, and the unset value 0 selects the
	 * smaller size.
	 */
	public static int screenHeight = 0;;
	public static int screenWidth = 0;
	
	public static String cachePath = "";
	public static int cacheCount = 30;
	
	public static int freeMakeTimes = 2;//两次免费试用次数
	
	public static String savedFilePath = "/mnt/sdcard/signature";
	
	public static boolean isChannelExist = false;
    public static boolean isChannelOpened = true;
    public static ImageManager imageManager;
    
    public static int downloadCount = 14;
	
    
    /**
     * These three names are passed to getAllDatas; in OnlineDatas type 1 picks the hot table and
     * any other type picks the new table.
     */
    public static String tableNameHot = "hotPhotoFrame";
    public static String tableNameLocal = "localPhotoFrame";
    public static String tableNameNew = "newPhotoFrame";
    
   
	public static boolean isADExist = true;//标记是否展示广告
	
	public static void saveADState(SharedPreferences gameStateSP,boolean isADExist){
		Editor editor = gameStateSP.edit();
    	editor.putBoolean("isADExist", isADExist);
    	editor.commit();
	}
	public static boolean getADState(SharedPreferences gameStateSP){
		return gameStateSP.getBoolean("isADExist", true);
	}
	/**
	 * 按类型保存当前相框id
	 * @param gameStateSP
	 * @param type
	 * @param currentId
	 */
	public static void saveCurrentLocalId(SharedPreferences gameStateSP,int type,int currentId){
		Editor editor = gameStateSP.edit();
		// Only type 1 maps to currentHotId; every other value, including 0 or negatives, maps to
		// currentNewId.
		if(type == 1){
			editor.putInt("currentHotId", currentId);
		}else{
			editor.putInt("currentNewId", currentId);
		}
    	editor.commit();
	}
	/**
	 * Returns -1 when nothing has been saved yet for that type's key.
	 */
	public static int getCurrentLocalId(SharedPreferences gameStateSP,int type){
		if(type == 1){
			return gameStateSP.getInt("currentHotId", -1);
		}else{
			return gameStateSP.getInt("currentNewId", -1);
		}
	}
	
	
	public static void saveFirstIn(SharedPreferences gameStateSP,boolean isFirstIn){
		Editor editor = gameStateSP.edit();
    	editor.putBoolean("isFirstIn", isFirstIn);
    	editor.commit();
	}
	public static boolean getFirstIn(SharedPreferences gameStateSP){
		return gameStateSP.getBoolean("isFirstIn", true);
	}
	
	/**
	 * Reads, increments and writes back, so the first call on a fresh store saves 1 and the second
	 * saves 2.
	 */
	public static void saveMakeTimes(SharedPreferences gameStateSP){
    	int times = gameStateSP.getInt("makeTimes", 0);
		Editor editor = gameStateSP.edit();
    	editor.putInt("makeTimes", ++times);
    	editor.commit();	
	}
	public static int getMakeTimes(SharedPreferences gameStateSP){
		return gameStateSP.getInt("makeTimes", 0);
	}
	
	public static void saveIsCompleted(SharedPreferences gameStateSP,boolean isCompleted){
		Editor editor = gameStateSP.edit();
    	editor.putBoolean("isCompleted", isCompleted);
    	editor.commit();
	}
	public static boolean getIsCompleted(SharedPreferences gameStateSP){
		return gameStateSP.getBoolean("isCompleted", false);
	}
	
	/**
	 * 保存该相框的下载状态
	 * @param gameStateSP
	 * @param id
	 * @param isSaved
	 */
	public static void saveIsFrameSaved(SharedPreferences gameStateSP,String id,boolean isSaved){
		Editor editor = gameStateSP.edit();
    	// The frame id itself is the key, so each frame gets its own flag; ids never saved read as
    	// false.
    	editor.putBoolean(id, isSaved);
    	editor.commit();	
	}
	public static boolean getIsFrameSaved(SharedPreferences gameStateSP,String id){
		return gameStateSP.getBoolean(id, false);
	}
	
}
