/*
 * Shows a rotating ad banner: a logo image with a title line and a caption line, plus an optional
 * close or ad-free button on the right. When the window becomes visible, a refresh chain starts:
 * scheduleNext queues an AdRefreshTask on a single-thread scheduler, and that task posts a
 * WeakRunnable to this view's handler. showNextAd takes the next ad from AppConnect's list,
 * requests its logo, plays a random transition and schedules the following refresh. Detaching
 * shuts the scheduler down, and the next attach replaces it. Clicking the content starts a
 * download of the current ad's link.
 */
package android.common;

import android.app.Activity;
import android.common.appoffer.DownloadManager;
import android.common.appoffer.DownloadParams;
import android.common.appoffer.DownloadType;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 广告视图
 */
final class AdBannerView extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {

	/** banner宽度，默认值50dp */
	private static int bannerWidth = -1;

	/** banner高度，默认值50dp */
	private static int bannerHeight = -1;
	/** banner刷新间隔时间，默认值10s */
	private long refreshInterval = 10;

	/**
	 * Index in AppConnect's ad list of the next ad to show; showNextAd resets it to 0 once it
	 * reaches the list size.
	 */
	private Integer adIndex = 0;

	/** 广告图显示视图 */
	ImageView imageView;

	/** 广告标题显示视图 */
	TextView titleView;

	/**
	 * Second text line, placed under the title and aligned with the bottom of the image.
	 */
	TextView captionView;

	/** 当前广告 */
	AdInfo currentAd;

	/**
	 * True while a refresh chain is running, so onWindowVisibilityChanged starts no second chain.
	 * AdRefreshTask clears it when the banner is hidden, and onDetachedFromWindow clears it too.
	 */
	boolean refreshScheduled = false;

	View.OnClickListener clickListener;

	/**
	 * Held weakly, so the banner itself does not keep the activity reachable.
	 */
	private WeakReference activityRef;

	/**
	 * Bound to the looper of the thread that builds the view; AdRefreshTask posts through it so
	 * that UI work leaves the scheduler thread.
	 */
	Handler handler;

	/** 任务定时刷新器 */
	private ScheduledExecutorService scheduler;

	/**
	 * Mirrors the window visibility; AdRefreshTask reads it on the scheduler thread to decide
	 * whether to continue.
	 */
	boolean visible;

	/**
	 * bannerWidth and bannerHeight are static, so the first instance's display metrics fix the
	 * logo size for all later banners. For example, 50dp at density 2.0 gives 100px, and the
	 * height copies the width.
	 */
	public AdBannerView(Activity context, ButtonType btnType, boolean showButton) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		this.activityRef = new WeakReference(context);
		this.handler = new Handler();
		this.scheduler = Executors.newScheduledThreadPool(1);
		if (bannerWidth == -1) {
			bannerWidth = Math
					.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50F, getResources()
							.getDisplayMetrics()));
		}
		if (bannerHeight == -1) {
			bannerHeight = bannerWidth;
		}
		RelativeLayout content = new RelativeLayout(getContext());
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The ids 1 to 4 let the RelativeLayout rules below refer to sibling views.
		imageView.setId(1);
		RelativeLayout.LayoutParams imageLayoutParam = new RelativeLayout.LayoutParams(
				bannerWidth, bannerHeight);
		imageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imageLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		// 2.5dp margin on every side; at density 2.0 this rounds to 5px.
		imageLayoutParam.topMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2.5F, getResources().getDisplayMetrics()));
		imageLayoutParam.bottomMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2.5F, getResources().getDisplayMetrics()));
		imageLayoutParam.leftMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2.5F, getResources().getDisplayMetrics()));
		imageLayoutParam.rightMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2.5F, getResources().getDisplayMetrics()));
		content.addView(imageView, imageLayoutParam);

		titleView = new TextView(context);
		titleView.setId(2);
		titleView.setTextSize(17);
		// A MARQUEE ellipsize only scrolls while the TextView is selected, so each single line
		// scrolls without focus.
		titleView.setSelected(true);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		imageLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The title sits to the right of the logo and lines up with its top edge.
		imageLayoutParam.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		imageLayoutParam.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
		imageLayoutParam.setMargins(0, 0, Math.round(TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
						getResources().getDisplayMetrics())), 0);
		content.addView(titleView, imageLayoutParam);

		captionView = new TextView(context);
		captionView.setId(3);
		captionView.setTextSize(14);
		captionView.setSelected(true);
		captionView.setSingleLine();
		captionView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		imageLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The caption starts at the title's left edge and ends at the logo's bottom, which puts it
		// under the title.
		imageLayoutParam.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
		imageLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
		imageLayoutParam.setMargins(0, 0, Math.round(TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
						getResources().getDisplayMetrics())), 0);
		content.addView(captionView, imageLayoutParam);

		// The background is looked up by name in the host package. If it is missing, only an error
		// is logged and the content has no background.
		int resId = context.getResources().getIdentifier(
				"android_ad_bg", "drawable",
				context.getPackageName());
		if (resId == 0) {
			Logger.e(AdView.class, "can not find android_ad_bg.png");
		} else {
			content.setBackgroundResource(resId);
		}
		// Weight 1 gives the content all the width left over after the button.
		LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		addView(content, linearLayoutParam);
		ImageView closeButton = new ImageView(getContext());
		closeButton.setId(4);
		// Clicks on the button go through a ClickForwarder that holds this banner.
		closeButton.setOnClickListener(new ClickForwarder(this));
		// btnType chooses the button drawable: "android_ad_free" for AdFree_Button,
		// "android_ad_hide" otherwise.
		resId = context.getResources().getIdentifier(
				btnType == ButtonType.AdFree_Button ? "android_ad_free"
						: "android_ad_hide", "drawable",
				context.getPackageName());
		if (resId == 0) {
			Logger.e(AdView.class, "can not find android_ad_free.png");
		} else {
			closeButton.setImageResource(resId);
		}
		// With showButton false the button is GONE, so the content fills the whole row.
		closeButton.setVisibility(showButton ? VISIBLE : GONE);
		linearLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		addView(closeButton, linearLayoutParam);
		currentAd = null;
		// The touch listener returns false, so the click still reaches onClick after the shake
		// animation.
		content.setOnClickListener(this);
		content.setOnTouchListener(this);
	}

	/** 下次刷新广告；移出窗口后不再刷新 */
	private void scheduleNext(long delay) {
		// A shut-down executor rejects new tasks, so nothing is queued after a detach. The delay
		// is in seconds: a refreshInterval of 10 means 10 seconds.
		if (!scheduler.isShutdown()) {
			scheduler.schedule(new AdRefreshTask(this, this), delay,
					TimeUnit.SECONDS);
		}
	}

	/** 显示下一个广告 */
	@SuppressWarnings("unchecked")
	final void showNextAd() {
		AdInfo nextAd = null;
		List adInfos = AppConnect.getInstance(getContext()).getAdInfos();
		final ImageManager imageManager = AppConnect.getInstance(getContext())
				.getImageManager();
		// For three ads and an adIndex of 2, item 2 is shown, adIndex becomes 3, and the preload
		// index wraps to 0. On the next call adIndex is reset to 0 before use.
		if (adInfos.size() == 0) {
			nextAd = null;
		} else {
			if (adIndex >= adInfos.size()) {
				adIndex = 0;
			}
			nextAd = (AdInfo) adInfos.get(adIndex++);
			AdInfo nextAdInfo = (AdInfo) adInfos
					.get(adIndex >= adInfos.size() ? 0 : adIndex);
			if (nextAdInfo != null) {
				// Requests the following ad's logo early, with no callback, so it can already be
				// loaded when that ad's turn comes.
				imageManager.loadImage(nextAdInfo.logo, 0, null);
			}
			// The list is cleared after each pick, and only adIndex carries the position to the
			// next call.
			adInfos.clear();
		}
		if (nextAd != null) {
			imageManager.loadImage(nextAd.logo, 0, null);
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			// A height of 0 means an earlier round with no ads collapsed the banner, so the height
			// goes back to 50dp.
			if (layoutParams.height == 0) {
				layoutParams
						.height = Math
						.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50F,
								getResources().getDisplayMetrics()));
				setLayoutParams(layoutParams);
			}
			// The end listener is created before the animations so randomTransition can attach it.
			// Its action is set afterwards to an AdShowListener holding the chosen ad and the
			// second animation, and only the first animation is started here.
			AnimationEndListener endListener = new AnimationEndListener(this);
			Animation[] animations = AdAnimations.randomTransition(this,
					endListener);
			endListener.endAction = new AdShowListener(this, nextAd,
					animations[1]);
			startAnimation(animations[0]);
		} else {
			// With no ads the banner collapses to height 0. The cast requires the parent's layout
			// params to be RelativeLayout params, or it throws ClassCastException.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
			params.height = 0;
			setLayoutParams(params);
		}
		// Scheduling happens on every call, including the empty case, so the chain keeps polling
		// for ads.
		scheduleNext(refreshInterval);
	}

	/**
	 * 广告条背景颜色
	 * 
	 * @param color
	 */
	final void setBannerColor(int color) {
		this.setBackgroundColor(color);
	}

	/**
	 * 广告条刷新间隔时间
	 * 
	 * @param refreshInterval
	 */
	final void setRefreshInterval(long refreshInterval) {
		// Given in seconds, and used from the next scheduleNext call on.
		this.refreshInterval = refreshInterval;
	}

	/** 设置广告条镜听器 */
	final void setClickListener(View.OnClickListener onClickListener) {
		this.clickListener = onClickListener;
	}

	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);
	}

	@Override
	public final void onClick(View view) {

        // Nothing happens while no ad is current; this class only ever sets currentAd to null.
        if(currentAd != null){
            DownloadParams params;

            // Downloads go to the "download" folder on external storage when it is mounted, and to
            // the app cache directory otherwise.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                params = new DownloadParams(currentAd.adId, DownloadType.Banner, 0,currentAd.link,
                        currentAd.title,
                        currentAd.packageName,
                        new File(Environment.getExternalStorageDirectory(), "download"), 0,
                        null);
            }else{
                params = new DownloadParams(currentAd.adId,DownloadType.Banner, 0,currentAd.link,
                        currentAd.title,
                        currentAd.packageName,
                        this.getContext().getCacheDir(), 0,
                        null);
            }

            DownloadManager.getInstanse(this.getContext()).download(this.getContext(),params,null);
        }
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent) {
		if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
			AnimationSet animationset = new AnimationSet(false);
			// A 10px horizontal shake: CycleInterpolator(2) runs two back-and-forth cycles within
			// 300ms.
			TranslateAnimation translateanimation = new TranslateAnimation(0,
					10, 0, 0);
			translateanimation.setDuration(300);
			translateanimation.setInterpolator(new CycleInterpolator(2));
			translateanimation.setFillAfter(true);
			animationset.addAnimation(translateanimation);
			view.startAnimation(animationset);
		} else if (motionevent.getAction() == MotionEvent.ACTION_UP) {
		}
		// Returning false leaves the event unconsumed, so the click listener still fires.
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A shut-down executor cannot be restarted, so a new one is created when the view is
		// reattached.
		if (scheduler.isShutdown()) {
			scheduler = Executors.newScheduledThreadPool(1);
		}
	}

	/** 移出窗口（如界面销毁）时结束刷新线程 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// shutdownNow drops the pending refresh. Clearing the flag lets the next visible event
		// start a new chain.
		scheduler.shutdownNow();
		refreshScheduled = false;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			visible = true;
			// The first refresh runs with no delay; later ones use refreshInterval.
			if (!refreshScheduled) {
				refreshScheduled = true;
				scheduleNext(0);
			}
		} else {
			visible = false;
		}
	}
}
