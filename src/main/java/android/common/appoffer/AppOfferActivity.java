/*
 * Screen opened from a push notification. It reads the PushAdInfo and icon id from the intent,
 * fills a layout whose views are looked up by resource name, and lists the other ads of the last
 * push answer as recommendations. Images go through the shared ImageManager, which calls
 * onImageLoaded with an index into images. openPushAd hands a Push download to DownloadManager,
 * targeting the external download folder or the cache dir.
 */
package android.common.appoffer;

import android.app.Activity;
import android.common.AppConnect;
import android.common.ImageDownloaderCallback;
import android.common.PushAdInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//推送广告详情界面
public final class AppOfferActivity extends Activity implements ImageDownloaderCallback, View.OnClickListener {
	PushAdInfo pushAd;
	int iconId;
	private List<ImageView> images = new ArrayList<ImageView>();

	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		super.onCreate(savedInstanceState);
		// Requires the "data" extra that AppConnect.notifyPushAd puts into the intent.
		pushAd = (PushAdInfo) getIntent().getSerializableExtra("data");
		// 0 when the extra is absent, in which case the layout's own icon stays until the logo
		// loads.
		iconId = getIntent().getIntExtra("iconId", 0);
		// Resources are resolved by name at runtime, so the host app must ship this layout and
		// these ids. An id missing from the layout makes find return null.
		setContentView(getResourceId("android_ad_push_layout", "layout"));
		find("android_ad_btnClose").setOnClickListener(this);
		find("android_ad_btnMore").setOnClickListener(new ShowOffersClickListener(this));
		find("android_ad_btnDownload1").setOnClickListener(new DownloadPushAdClickListener(this));
		ImageView icon = (ImageView) find("android_ad_imgIcon");
		if (iconId != 0)
			icon.setImageResource(iconId);
		showImage(icon, pushAd.logo);
		((TextView) find("android_ad_txtName")).setText(TextUtils.isEmpty(pushAd.appName) ? pushAd.title : pushAd.appName);
		((TextView) find("android_ad_txtSize")).setText(TextUtils.isEmpty(pushAd.size) ? "" : "大小:" + pushAd.size);
		((TextView) find("android_ad_txtMemo")).setText(pushAd.memo);
		// Hides the scroll section only when there is no detail text and neither picture is set.
		if (TextUtils.isEmpty(pushAd.showDetail) && TextUtils.isEmpty(pushAd.showPicture) && TextUtils.isEmpty(pushAd.showPicture2))
			find("android_ad_scrollContentLayout").setVisibility(View.GONE);
		((TextView) find("android_ad_txtDetail")).setText(pushAd.showDetail);
		showImage((ImageView) find("android_ad_leftImage"), pushAd.showPicture);
		showImage((ImageView) find("android_ad_rightImage"), pushAd.showPicture2);
		ViewGroup row = (ViewGroup) find("android_ad_moveRecommend");
		// pushAds stays null until a push answer has been parsed in this process, for example when
		// a notification opens this screen after a restart. The recommendation row then stays
		// empty.
		List ads = AppConnect.getInstance(this).pushAds;
		if (ads == null)
			return;
		for (Iterator it = ads.iterator(); it.hasNext();) {
			PushAdInfo ad = (PushAdInfo) it.next();
			if (ad.packageName.equals(pushAd.packageName))
				continue;
			// Inflated against the row without being attached, so the row's layout params apply
			// and addView attaches the item later.
			View item = getLayoutInflater().inflate(getResourceId("android_ad_push_recommend_item", "layout"), row, false);
			showImage((ImageView) item.findViewById(getResourceId("icon", "id")), ad.logo);
			((TextView) item.findViewById(getResourceId("android_ad_txtName", "id"))).setText(ad.title);
			View button = item.findViewById(getResourceId("android_ad_btnDownload", "id"));
			// The tag gives the shared OfferClickListener the ad of the pressed item.
			button.setTag(ad);
			button.setOnClickListener(new OfferClickListener(this));
			row.addView(item);
		}
	}

	private int getResourceId(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	private View find(String name) {
		return findViewById(getResourceId(name, "id"));
	}

	private void showImage(ImageView view, String url) {
		if (TextUtils.isEmpty(url))
			return;
		// The view's position in images becomes the itemId. Views are only ever appended, so
		// earlier indexes stay valid.
		images.add(view);
		// When the bitmap is already in memory, loadImage calls onImageLoaded at once on this
		// thread. That is why the view is added to images first.
		AppConnect.getInstance(this).getImageManager().loadImage(url, images.size() - 1, this);
	}

	public void onImageLoaded(Bitmap bitmap, String url, int itemId) {
		// A failed load leaves the view's current image in place.
		if (bitmap != null)
			images.get(itemId).setImageBitmap(bitmap);
	}

	/**
	 * Only the close button has this activity as its listener.
	 */
	public void onClick(View v) {
		finish();
	}

	final void openPushAd(PushAdInfo ad) {
		// Uses the download folder on external storage when it is mounted, otherwise the app's
		// cache dir.
		File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? new File(Environment.getExternalStorageDirectory(), "download") : getCacheDir();
		DownloadParams params = new DownloadParams(ad.adId, DownloadType.Push, 0, ad.link, ad.title, ad.packageName, dir, 0, ad.message);
		// With a null listener, no download progress reaches this screen.
		DownloadManager.getInstanse(this).download(this, params, null);
	}
}
