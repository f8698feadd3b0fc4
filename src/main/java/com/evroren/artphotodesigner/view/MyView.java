/*
 * A custom View that shows a photo under a frame bitmap, lets the user drag, pinch-zoom and rotate
 * the photo, and can composite both into one bitmap at the frame's own pixel size. initView must
 * run first to supply the photo and frame and create the matrices, and onSizeChanged records the
 * view size used to fit the frame. Touch handling and the public rotate and scale methods only
 * change shared fields (center, scale, angle, displayed size) and call invalidate. onDraw rebuilds
 * the photo matrix from those fields on every pass. getBitmapForSave reuses the same fields,
 * divided by the frame's on-screen scale, to map the photo into frame pixels.
 */
package com.evroren.artphotodesigner.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class MyView extends View {

	// 2,3 or 4scale,double touch
	private static final int TWOSCALE = 23;
	// 1move: single touch
	private static final int ONEMOVE = 24;
	/**
	 * Mode after any pointer lifts; ACTION_MOVE then neither drags nor scales until a new
	 * ACTION_DOWN.
	 */
	private static final int NOTHINGNORMAL = 25;

	// the earliest max scaleValeu
	private static final float MAXP = 0.75f;
	// the earliest min scaleValeu
	private static final float MINP = 0.25f;

	// touch tolerance value
	private static final float TOUCH_TOLERANCE = 4;

	// the turning angle when turning left
	private static final float BASEANDLELEFT = 3.0F;
	// turning angle when turning right
	private static final float BASEANDLERIGHT = -3.0F;
	private Context context;

	// 当前绘制的画笔
	private Paint myPaint;

	// 整篇的背景图片
	private Bitmap bgBitmap;
	// 记录边框的相关参数
	private float scaleFrameWidth = 0.0f;
	/**
	 * Frame-to-view scale, set in onDraw when a frame exists and left at 0 before that;
	 * getBitmapForSave divides by these values, so it needs a prior draw with a frame.
	 */
	private float scaleFrameHeight = 0.0f;
	/**
	 * onDraw ends by setting both offsets to 0, so the frame is drawn from the view's top-left and
	 * getBitmapForSave subtracts nothing.
	 */
	private float startFrameLeft = 0.0f;
	private float startFrameTop = 0.0f;

	// 照片图片
	private Bitmap myPhoto;
	// 当前使用到的照片图片
	private Bitmap currentPhoto;
	// 当前边框
	private Bitmap currentPhotoFrame;
	// 照片经过一系列操作后的当前尺寸
	private float photoWidth = 0.0f;
	/**
	 * Displayed photo size, multiplied by the same factor as scaleWidth/scaleHeight, so photoWidth
	 * / scaleWidth stays the bitmap's own width: 400 px after scaleUp is 460, and 460 / 1.15 =
	 * 400.
	 */
	private float photoHeight = 0.0f;

	/**
	 * Previous raw pointer position; each drag step moves the photo by the difference from it.
	 */
	private float lastX = 0.0f;
	private float lastY = 0.0f;

	private float mX;
	private float mY;

	// 用于放大或缩小Photo图片
	private float scaleWidth = 1.0f;
	private float scaleHeight = 1.0f;

	private float photoCurrentLeft;
	private float photoCurrentTop;
	/**
	 * On-screen center of the photo in view coordinates; dragging moves it and onDraw places the
	 * photo around it.
	 */
	private float photoCurrentMiddleX;
	private float photoCurrentMiddleY;

	// 用于旋转Photo图片
	private float rotateAngle = 0;

	// 用于通过滑动来移动Photo图片
	private float translateX;
	private float translateY;

	// 放大缩小图片需要改动的矩阵
	private Matrix matrix;
	// 放大缩小框的矩阵
	private Matrix frameMatrix;

	// 视图的宽高
	private int parentWidth;
	private int parentHeight;

	// 画布中photo图片的半径
	private double radius = 0;

	/**
	 * Used for layout inflation; the fields stay unset until initView is called.
	 */
	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 定义一个值，用于记录图片是否被移动了
	private boolean isBitmapMoving = false;

	/**
	 * Passes only the context to View; initView must still be called before drawing.
	 */
	public MyView(Context c, Paint mPaint, int width, int height) {
		super(c);
	}

	public void initView(Context c, Bitmap currentPhoto,
			Bitmap currentPhotoFrame) {
		context = c;
		this.currentPhoto = currentPhoto;
		// myPhoto keeps the bitmap supplied here so resetBitmap can return to it.
		myPhoto = currentPhoto;
		this.currentPhotoFrame = currentPhotoFrame;
		// 使用防抖动
		myPaint = new Paint(Paint.DITHER_FLAG);
		// With a null photo the size fields keep their earlier values, which are 0 on the first
		// call.
		if (currentPhoto != null) {
			photoWidth = this.currentPhoto.getWidth();
			photoHeight = this.currentPhoto.getHeight();
			radius = Math.sqrt((photoWidth * photoWidth + photoHeight
					* photoHeight));
		}

		photoCurrentLeft = 0.0f;
		photoCurrentTop = 0.0f;
		// Putting the center at half the size places the photo's top-left at the view origin,
		// since onDraw translates by center minus half size.
		photoCurrentMiddleX = photoWidth / 2.0f;
		photoCurrentMiddleY = photoHeight / 2.0f;

		rotateAngle = 0;
		scaleHeight = 1.0f;
		scaleWidth = 1.0f;
		translateX = 0;
		translateY = 0;

		matrix = new Matrix();
		frameMatrix = new Matrix();
		lastX = 0.0f;
		lastY = 0.0f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		parentWidth = w;
		parentHeight = h;

		// A blank transparent bitmap the size of the view, recreated on every size change and
		// drawn first in onDraw as the background.
		bgBitmap = Bitmap.createBitmap(parentWidth, parentHeight,
				Bitmap.Config.ARGB_8888);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			canvas.drawBitmap(bgBitmap, 0.0f, 0.0f, myPaint);
		}

		// The matrix is rebuilt from the fields on every draw, so transforms never pile up across
		// frames.
		if (matrix != null) {
			matrix.reset();
		} else {
			matrix = new Matrix();
		}

		// Rotation comes before scaling, so the pivot is the center of the unscaled bitmap: 460 /
		// 1.15 / 2 = 200 for a 400 px wide photo.
		matrix.postRotate(rotateAngle, photoWidth / scaleWidth / 2,
				photoHeight / scaleHeight / 2);
		matrix.postScale(scaleWidth, scaleHeight);
		// 位移是根据图片中心点画图片导致图片移动，没有考虑左上角位置的变化，所以需要根据位移进行调整
		matrix.postTranslate(photoCurrentMiddleX - photoWidth / 2,
				photoCurrentMiddleY - photoHeight / 2);

		if (currentPhoto != null && !currentPhoto.isRecycled()) {
			canvas.drawBitmap(currentPhoto, matrix, myPaint);
		}

		if (currentPhotoFrame != null) {
			// A landscape or square frame is fitted to the view width and centered vertically; a
			// portrait frame is fitted to the height. A 1000x800 frame in a 500x900 view gives
			// scale 0.5 and top (900 - 400) / 2 = 250.
			if (currentPhotoFrame.getWidth() >= currentPhotoFrame.getHeight()) {
				scaleFrameWidth = (float) parentWidth
						/ currentPhotoFrame.getWidth();
				scaleFrameHeight = scaleFrameWidth;

				startFrameLeft = 0.0f;
				startFrameTop = Math.abs(parentHeight
						- currentPhotoFrame.getHeight() * scaleFrameHeight) / 2;
			} else {
				scaleFrameHeight = (float) parentHeight
						/ currentPhotoFrame.getHeight();
				scaleFrameWidth = scaleFrameHeight;

				startFrameLeft = Math.abs(parentWidth
						- currentPhotoFrame.getWidth() * scaleFrameWidth) / 2;
				startFrameTop = 0.0f;
			}
		}
		startFrameLeft = 0.0f;
		startFrameTop = 0.0f;
		if (currentPhotoFrame != null && !currentPhotoFrame.isRecycled()) {
			frameMatrix.reset();
			frameMatrix.postScale(scaleFrameWidth, scaleFrameHeight);
			frameMatrix.postTranslate(startFrameLeft, startFrameTop);
			canvas.drawBitmap(currentPhotoFrame, frameMatrix, myPaint);
		}
	}

	private float moveStartX = 0.0f;
	private float moveStartY = 0.0f;

	private void touch_start(float x, float y) {
		moveStartX = x;
		moveStartY = y;
		Log.e("mytest", "moveStartX=" + moveStartX + "moveStartY" + moveStartY);

	}

	/**
	 * Shifts the center by the movement since the last event; the caller then updates lastX/lastY.
	 */
	private void touch_move(float x, float y) {
		photoCurrentMiddleX += x - lastX;
		photoCurrentMiddleY += y - lastY;
		isBitmapMoving = true;
	}

	private void touch_up(float x, float y) {
		isBitmapMoving = false;
	}

	/**
	 * 双触点后多手指处理
	 * 
	 */
	private int mode = NOTHINGNORMAL;// 初始状态

	// 用于记录两个触点一开始之间的距离
	private float beforeLength = 0.0f;
	// 用于记录两个触点移动后之间的距离
	private float afterLength = 0.0f;
	// 记录间距之差
	private float gapLength = 0.0f;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw screen coordinates of the first pointer; only differences between them are used, so
		// the view's offset on screen cancels out.
		float x = event.getRawX();
		float y = event.getRawY();
		// Masking removes the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
		// for any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 主点按下
		case MotionEvent.ACTION_DOWN:
			mode = ONEMOVE;
			lastX = x;
			lastY = y;
			touch_start(x, y);
			break;
		// 副点按下
		case MotionEvent.ACTION_POINTER_DOWN:
			// A spacing of 10 px or less is not recorded, and beforeLength then keeps its previous
			// value.
			mode = TWOSCALE;
			// 获得两个触点之间的距离
			if (this.spacing(event) > 10f) {
				beforeLength = this.spacing(event);
			}
			break;
		// 移动点移动
		case MotionEvent.ACTION_MOVE:
			if (mode == ONEMOVE) {
				touch_move(x, y);
				lastX = x;
				lastY = y;
			} else if (mode == TWOSCALE) {
				if (this.spacing(event) > 10f) {
					afterLength = this.spacing(event);
					// One 8% step fires only when the spacing has changed by more than 5 px, and
					// the baseline moves only then, so small changes add up: from 200, a spacing
					// of 203 does nothing, and 207 scales up once and sets the baseline to 207.
					float gapLength = afterLength - beforeLength;

					if (gapLength == 0) {
						break;
					} else if (Math.abs(gapLength) > 5f) {
						if (gapLength > 0) {
							touchScaleUp();
						} else {
							touchScaleDown();
						}
						beforeLength = afterLength;
					}
				}
			}
			// Redraws after every move, whatever the mode.
			invalidate();

			break;
		// 副点抬起
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger ends the pinch; the finger still down does not drag until a
			// new ACTION_DOWN.
			mode = NOTHINGNORMAL;
			break;
		// 主点抬起
		case MotionEvent.ACTION_UP:
			mode = NOTHINGNORMAL;
			// 重新绘制图片
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return true;
	}

	/** 计算两个触摸点之间的距离 */
	private float spacing(MotionEvent event) {
		// Uses pointers 0 and 1 in view coordinates; it is called only after a second pointer has
		// gone down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/*
	 * 用于通过屏幕按钮对Photo进行微调
	 */

	// 左旋转
	public void rotateLeft() {
		// 仅仅是进行角度的递减，并没有改变图片的大小
		rotateAngle = rotateAngle - BASEANDLELEFT;
		// Wrapping keeps the angle within (-360, 360): -357 - 3 = -360 becomes 0.
		if (rotateAngle <= -360) {
			rotateAngle = rotateAngle + 360;
		}
		invalidate();
	};

	// 右旋转
	public void rotateRight() {
		// 仅仅是进行角度的递增，并没有改变图片的大小
		rotateAngle = rotateAngle - BASEANDLERIGHT;
		// BASEANDLERIGHT is negative, so subtracting it adds 3 degrees.
		if (rotateAngle >= 360) {
			rotateAngle = rotateAngle - 360;
		}
		invalidate();
	}

	// 左旋转
	public void rotateLeftLong() {
		// 仅仅是进行角度的递减，并没有改变图片的大小
		rotateAngle = rotateAngle - 90;
		// Quarter turns wrap the same way: -270 - 90 = -360 becomes 0.
		if (rotateAngle <= -360) {
			rotateAngle = rotateAngle + 360;
		}
		invalidate();
	};

	// 右旋转
	public void rotateRightLong() {
		// 仅仅是进行角度的递增，并没有改变图片的大小
		rotateAngle = rotateAngle + 90;
		if (rotateAngle >= 360) {
			rotateAngle = rotateAngle - 360;
		}
		invalidate();
	}

	// 通过按钮或其他方式放大Photo
	public void scaleUp() {
		// The step up is 15% and the step down is 10%, so one of each leaves a factor of 1.15 *
		// 0.9 = 1.035. The center is unchanged, so zooming keeps the photo's center in place.
		float zoomStep = 0.15f;
		scaleWidth = scaleWidth * (1 + zoomStep);
		scaleHeight = scaleHeight * (1 + zoomStep);
		photoWidth = photoWidth * (1 + zoomStep);
		photoHeight = photoHeight * (1 + zoomStep);
		radius = Math.sqrt((photoWidth * photoWidth + photoHeight * photoHeight));
		invalidate();
	}

	// 通过按钮或其他方式缩小photo
	public void scaleDown() {
		float zoomStep = 0.1f;
		scaleWidth = scaleWidth * (1 - zoomStep);
		scaleHeight = scaleHeight * (1 - zoomStep);
		photoWidth = photoWidth * (1 - zoomStep);
		photoHeight = photoHeight * (1 - zoomStep);
		radius = Math.sqrt((photoWidth * photoWidth + photoHeight * photoHeight));
		invalidate();
	}

	// 通过双指手势放大photo
	public void touchScaleUp() {
		// Equal 8% steps both ways still do not cancel: 1.08 * 0.92 = 0.9936.
		float zoomStep = 0.08f;
		scaleWidth = scaleWidth * (1 + zoomStep);
		scaleHeight = scaleHeight * (1 + zoomStep);
		photoWidth = photoWidth * (1 + zoomStep);
		photoHeight = photoHeight * (1 + zoomStep);
		radius = Math.sqrt((photoWidth * photoWidth + photoHeight * photoHeight));
		invalidate();
	}

	// 通过双指手势缩小photo
	public void touchScaleDown() {
		float zoomStep = 0.08f;
		scaleWidth = scaleWidth * (1 - zoomStep);
		scaleHeight = scaleHeight * (1 - zoomStep);
		photoWidth = photoWidth * (1 - zoomStep);
		photoHeight = photoHeight * (1 - zoomStep);
		radius = Math.sqrt((photoWidth * photoWidth + photoHeight * photoHeight));
		invalidate();
	}

	public void resetBitmap() {
		currentPhoto = myPhoto;

		// myPhoto is read without a null check, so initView must have been given a photo.
		photoWidth = currentPhoto.getWidth();
		photoHeight = currentPhoto.getHeight();
		radius = Math.sqrt((photoWidth * photoWidth + photoHeight * photoHeight));

		photoCurrentLeft = 0.0f;
		photoCurrentTop = 0.0f;
		photoCurrentMiddleX = photoCurrentLeft + photoWidth / 2;
		photoCurrentMiddleY = photoCurrentTop + photoHeight / 2;

		rotateAngle = 0;
		scaleHeight = 1.0f;
		scaleWidth = 1.0f;
		invalidate();
	}

	/**
	 * Frees both photo bitmaps; the isRecycled checks in onDraw keep it from drawing them
	 * afterward.
	 */
	public void recycleBitmap() {
		rotateAngle = 0;
		scaleHeight = 1.0f;
		scaleWidth = 1.0f;
		if (currentPhoto != null && !currentPhoto.isRecycled()) {
			currentPhoto.recycle();
		}
		if (myPhoto != null && !myPhoto.isRecycled()) {
			myPhoto.recycle();
		}
	}

	/**
	 * Kept between calls so the previous result is recycled on the next call; callers must finish
	 * with a returned bitmap before asking again.
	 */
	private Bitmap saveBitmapBg = null;

	public Bitmap getBitmapForSave() {
		if (currentPhotoFrame != null) {
			float frameScale = 0f;
			if (currentPhotoFrame.getWidth() >= currentPhotoFrame.getHeight()) {
				frameScale = ((float) currentPhotoFrame.getWidth()) / parentWidth;
			} else {
				frameScale = ((float) currentPhotoFrame.getHeight()) / parentHeight;
			}
		}
		if (saveBitmapBg != null && !saveBitmapBg.isRecycled()) {
			saveBitmapBg.recycle();
		}
		if (currentPhotoFrame != null) {
			Log.e("mytest", "photoCurrentMiddleX=" + photoCurrentMiddleX + "photoCurrentMiddleY=" + photoCurrentMiddleY);
			Log.e("mytest", "photoWidth=" + photoWidth + "photoHeight=" + photoHeight);
			// 重新创建大小与边框一致的带透明的位图，并绘制照片
			saveBitmapBg = Bitmap.createBitmap(currentPhotoFrame.getWidth(), currentPhotoFrame.getHeight(),
					Bitmap.Config.ARGB_8888);
			// 创建画布，用于绘制带透明的位图
			Canvas canvas = new Canvas(saveBitmapBg);

			// 使用新的矩阵，方便坐标计算
			Matrix matrix = new Matrix();
			// Same pivot as onDraw. Dividing by the frame scale maps view pixels to frame pixels:
			// with scaleFrameWidth 0.5, a zoom of 1.15 draws at 2.3, and a center of 300 with
			// photoWidth 460 gives left 600 - 460 = 140, which is the on-screen left of 70 divided
			// by 0.5.
			matrix.postRotate(rotateAngle, photoWidth / scaleWidth / 2, photoHeight / scaleHeight / 2);
			// scaleWidth and scaleHeight are the fields holding the user's zoom.
			matrix.postScale(scaleWidth / scaleFrameWidth, scaleHeight / scaleFrameHeight);

			// 以图片中心作为位移中心点；放大倍数已计算过，位移只需减去照片当前尺寸的一半
			matrix.postTranslate(
					(photoCurrentMiddleX - startFrameLeft) / scaleFrameWidth - photoWidth / scaleFrameWidth / 2,
					(photoCurrentMiddleY - startFrameTop) / scaleFrameHeight - photoHeight / scaleFrameHeight / 2);

			// The photo is drawn first so the frame's opaque areas cover it.
			if (currentPhoto != null && !currentPhoto.isRecycled()) {
				canvas.drawBitmap(currentPhoto, matrix, myPaint);
			}

			matrix.reset();
			if (currentPhotoFrame != null && !currentPhotoFrame.isRecycled()) {
				// matrix已重置，边框按原大小绘制
				canvas.drawBitmap(currentPhotoFrame, matrix, myPaint);
			}

			canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
					| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.restore();
			return saveBitmapBg;
		}
		// Without a frame the working photo itself is returned, with no rotation, scale or
		// position applied.
		return currentPhoto;
	}
}
