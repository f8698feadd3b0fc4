/*
 * Builds an ad banner inside a RelativeLayout of the host activity and offers a dialog that trades
 * points for removing ads. initAd must run before the dialog's success path, because that path
 * hides the adLayout that initAd fills in. The context is cast to Activity in initAd, so the
 * three-argument constructor must receive an Activity. showNOADDialog asks PointHelper for the
 * current points and shows an HTML message with three buttons. The positive button spends
 * DataSet.noadMoney points, and the other two open the offers wall or just close.
 */
package com.evroren.beautifulphotodesigner.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.Aa1bc4cb968e241f2bc1e9cefba495e7e;
import android.common.AppConnect;
import android.common.UpdatePointsLinstener;
import android.common.appoffer.PointHelper;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroren.beautifulphotodesigner.R;

public class MyAD {
	private Context context;
	private int layoutId;
	private int currentMoney;
	private RelativeLayout adLayout;
	
	/**
	 * Leaves context null, so initAd, showNOADDialog and showToast need an instance made with the
	 * three-argument constructor.
	 */
	public MyAD() {
	
	}
	public MyAD(Context context,int layoutId,int currentMoney) {
		this.context = context;
		this.layoutId = layoutId;
		this.currentMoney = currentMoney;
		
	}
	
	public void initAd() {			
		// The view with layoutId must exist in the activity's current layout and be a
		// RelativeLayout; otherwise the cast throws, or addView below fails on null.
		adLayout = (RelativeLayout) ((Activity)context).findViewById(layoutId);

		Aa1bc4cb968e241f2bc1e9cefba495e7e adViewLayout = new Aa1bc4cb968e241f2bc1e9cefba495e7e((Activity)context);
		adViewLayout.setDelayTime(6);
		adViewLayout.setBgColor(Color.BLACK);
		// The banner's TextViews under ids 2 and 3 are turned white so they read on the black
		// background; if either id is absent, findViewById returns null and setTextColor throws.
		TextView title = (TextView) adViewLayout.findViewById(2);
		TextView message = (TextView) adViewLayout.findViewById(3);
		title.setTextColor(Color.WHITE);
		message.setTextColor(Color.WHITE);
		
		// The banner fills adLayout's width, wraps its own height and is centred vertically.
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);

		// 广告关闭按钮
		RelativeLayout.LayoutParams closeImgParams = null;
		// Sizes are raw pixels: screens taller than 480 px get 50 by 80, and all others get 40 by
		// 50, including the unset height 0.
		if (DataSet.screenHeight > 480) {

			closeImgParams = new RelativeLayout.LayoutParams(50, 80);
		} else {
			closeImgParams = new RelativeLayout.LayoutParams(40, 50);
		}
		closeImgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 
				RelativeLayout.TRUE);
		closeImgParams.setMargins(8, 0, 8, 3);
		ImageView closeImg = new ImageView(context);
		closeImg.setBackgroundResource(R.drawable.close_icon);

		closeImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 显示去除广告对话框
				showNOADDialog();				
			}
		});
		adLayout.addView(adViewLayout, adParams);

	}
	
	  /**
     * 去除广告
     */
    private void showNOADDialog(){
    	String title = null;
    	String message = null;
    	String textLeftButton = null;
    	String textMiddleButton = null;
    	String textRightButton = null;
		// 获取当前积分
    	PointHelper.getInstanse(context).getPoints(new UpdatePointsLinstener() {
			
			@Override
			public void getUpdatePointsFailed(String name) {
			}
			
			@Override
			public void getUpdatePoints(String name, int points) {
				currentMoney = points;
				
			}
		});
    	title = "温馨提示";
		// The message reads currentMoney at the moment it is built, so it shows whatever the field
		// holds then. With noadMoney 1 and a held value of 25, the red bold spans read 1 and 25
		// after Html.fromHtml renders them.
		message = "只需要<font color='red'><b>"+DataSet.noadMoney+"积分</b></font>即可<font color='red'><b>终身去除广告</b></font>！<br /><font color='red'><b>免费下载安装</b></font>推荐软件即可获得积分，所有推荐软件均为<font color='red'><b>免费实用</b></font>软件，请放心下载！<br />您当前积分为： <font color='red'><b>"+currentMoney+"</b></font>";
		textLeftButton = "马上去广告";
		textRightButton = "免费获积分";
		textMiddleButton = "取消";
		
		
		
        AlertDialog noadDialog = new AlertDialog.Builder(context).setTitle(title)
        		.setMessage(Html.fromHtml(message))
        		.setPositiveButton(textLeftButton,new DialogInterface.OnClickListener(){ 

					@Override 
					public void onClick(DialogInterface dialog, int which) { 
						// Spends noadMoney points under the name NOAD. On success it toasts,
						// persists isADExist as false so getADState reads false later, and hides
						// the whole banner layout. On failure it opens the offers wall so the user
						// can earn points.
						PointHelper.getInstanse(context).spendPoints("NOAD", DataSet.noadMoney,new UpdatePointsLinstener(){
							
							
							public void getUpdatePoints(String name, int points) {
								showToast("恭喜去除广告成功", Toast.LENGTH_SHORT);
								DataSet.saveADState(DataSet.gameStateSP, false);
								adLayout.setVisibility(View.GONE);
							}

							@Override
							public void getUpdatePointsFailed(String name) {
								AppConnect.getInstance(context).showAppOffers(context, true);
							}	
							
							
						});
					}
				})
				.setNegativeButton(textRightButton,new DialogInterface.OnClickListener(){ 

					@Override 
					public void onClick(DialogInterface dialog, int which) { 
						// The right-hand button opens the offers wall, fetching AppConnect through
						// the application context.
						AppConnect.getInstance(context.getApplicationContext()).showAppOffers(context, true);
					}
				})
				.setNeutralButton(textMiddleButton,new DialogInterface.OnClickListener(){ 

					// No action is needed here, because AlertDialog dismisses itself after any
					// button click.
					@Override 
					public void onClick(DialogInterface dialog, int which) { 
					}
				}).create();	
		noadDialog.show();	  	
    }
    /**
     * 显示提示信息
     * @param msg
     * @param duration
     */
   public void showToast(String msg,int duration){
	   Toast.makeText(context, msg, duration).show();
   }
}
