/*
 * A plain Gallery subclass; its (Context, AttributeSet) constructor lets a layout inflate it.
 */
package com.evroren.artphotodesigner.domain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 相框选择用的Gallery，在布局step_two中使用。
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
