/*
 * Shows or hides the tv_recommend TextView according to AppConnect's isShowAd, and makes a tap on
 * it open the offers list; the context must be an Activity whose current layout contains that
 * view.
 */
package com.evroren.beautifulphotodesigner.util;

import android.app.Activity;
import android.common.AppConnect;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.evroren.beautifulphotodesigner.R;

public class MyUtil {
	/**
	 * 初始化推荐按钮
	 */
	public static void initTextViewRecomemed(final Context context){
		// 设置textView的可见性
		TextView tvRecommend = (TextView) ((Activity)context).findViewById(R.id.tv_recommend);
		// Visibility is decided once per call, so a later change in isShowAd only shows up when
		// this method is called again.
		if (AppConnect.getInstance(context).isShowAd()) {
			tvRecommend.setVisibility(View.VISIBLE);
		} else {
			tvRecommend.setVisibility(View.GONE);
		}

		tvRecommend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 显示推荐应用列表
				AppConnect.getInstance(context).showAppOffers(context, false);
				}
		});
	}
}
