/*
 * Hands a fixed list of prebuilt views to a ViewPager, adding and removing each page as the pager
 * asks.
 */
package com.evroren.beautifulphotodesigner.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * 主界面ViewPager的适配器，页面为设计器和下载器。
 */
public class ViewPagerAdapter extends PagerAdapter {

	private Context context;
	private List<View> views;

	public ViewPagerAdapter(Context context, List<View> views) {
		this.context = context;
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position), 0);
		// The view itself is the page key, which lets isViewFromObject compare by identity.
		return views.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
