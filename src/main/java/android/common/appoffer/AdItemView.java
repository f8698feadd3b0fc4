/*
 * A list row view for one ad. bind copies an AdInfo into the inflated widgets and picks between a
 * progress layout and an install/open layout by asking DownloadManager and the owning
 * AppOfferList; refresh rebinds the last data. The icon comes from the ImageManager cache or is
 * requested asynchronously, and onImageLoaded applies the result only while the icon's tag still
 * matches that URL, so a recycled row never shows another ad's image. Clicking the button builds
 * DownloadParams, with a save directory chosen from the external storage state, and hands them to
 * the owner's startDownload.
 */
package android.common.appoffer;

import android.common.AdInfo;
import android.common.AppConnect;
import android.common.ImageDownloaderCallback;
import android.common.ImageManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

final class AdItemView extends RelativeLayout implements ImageDownloaderCallback, View.OnClickListener
{
	private ImageView icon;
	private TextView titleView;
	private TextView tipsView;
	private TextView pointsView;
	private Button actionButton;
	/**
	 * info and position keep the last bound values so refresh can rebind; refresh must therefore
	 * only be called after bind has run once.
	 */
	private AdInfo info;
	private int position;
	private AppOfferList owner;
	
	private ProgressBar progressBar;
	private View downloadingLayout;
	private View downloadLayout;

	public AdItemView(AppOfferList owner, Context context)
	{
		super(context);
		this.owner = owner;
		
		// The icon is found by a resource id resolved at runtime through the owner; every other
		// widget is looked up by tag inside the inflated layout.
		View.inflate(context, owner.getResourceId("android_ad_recommend_item", "layout"), this);
		this.icon = ((ImageView) findViewById(owner.getResourceId("icon", "id")));
		this.actionButton = ((Button) findViewWithTag("btnOperation"));
		this.titleView = ((TextView) findViewWithTag("txtTitle"));
		this.tipsView = ((TextView) findViewWithTag("txtTips"));
		this.pointsView = ((TextView) findViewWithTag("txtPoints"));
		this.downloadingLayout = findViewWithTag("downloadingLayout");
		this.downloadLayout = findViewWithTag("downloadLayout");
		this.progressBar = ((ProgressBar) findViewWithTag("progressBar"));
	}
	
	public void refresh()
	{
		this.bind(this.position, this.info);
	}

	public void bind(int position, AdInfo info)
	{
		// Rows alternate shades: even positions are white and odd ones light blue-grey, so
		// position 3 gets EE F2 F7.
		if(position%2==0)
		{
			this.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
		}
		else
		{
			this.setBackgroundColor(Color.rgb(0xEE, 0xF2, 0xF7));
		}
		
		// The row's own tag becomes the package name, which lets a parent locate the row for a
		// package with findViewWithTag.
		setTag(info.packageName);
		this.position = position;
		this.info = info;
		
        ImageManager imageManager = AppConnect.getInstance(this.getContext()).getImageManager();
        Bitmap bitmap = imageManager.getBitmap(info.logo);
        // The logo URL is set as the icon's tag before any load starts; onImageLoaded compares
        // against it to drop results meant for an earlier binding of this recycled row.
        icon.setTag(info.logo);
        if(bitmap == null)
        {
        	// This placeholder stays until the asynchronous load calls back with the real bitmap.
        	icon.setImageResource(android.R.drawable.sym_def_app_icon);
        	imageManager.loadImage(info.logo, position, this);
        }
        else
        	icon.setImageBitmap(bitmap);
		this.titleView.setText(info.title);
		// Download state is read fresh on every bind, so calling refresh after progress changes
		// updates the bar and the text.
		boolean isDownloading = DownloadManager.getInstanse(this.getContext()).isDownloading(info.packageName);
		if(isDownloading)
		{
			this.downloadingLayout.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.VISIBLE);
			// Progress is a percentage, so the maximum is fixed at 100 and task.rate is set
			// directly.
			this.progressBar.setMax(100);
			this.downloadLayout.setVisibility(View.INVISIBLE);
			this.titleView.setVisibility(View.INVISIBLE);

			DownloadTask task = DownloadManager.getInstanse(this.getContext()).getDownloadTask(info.packageName);
			if(task!=null)
			{
				this.progressBar.setProgress(task.rate);
				// Until bytes arrive the file size may be unknown, so a please-wait message
				// replaces the size line; otherwise both sizes are shown, formatted by
				// formatFileSize and separated by a slash, followed by the rate and a percent
				// sign.
				if(task.downloadedBytes > 0)
					this.tipsView.setText(android.text.format.Formatter.formatFileSize(this.getContext(), task.downloadedBytes)+"/"
						+android.text.format.Formatter.formatFileSize(this.getContext(), task.fileSize)+"    "+task.rate+"%");
				else
					this.tipsView.setText("正在获取文件大小，请稍后...");
			}
			else
			{
				// When no task is registered yet for this package, progress is zero and a message
				// says file information is being fetched.
				this.progressBar.setProgress(0);
				this.tipsView.setText("正在获取文件信息...");
			}
		}
		else
		{
			this.downloadLayout.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.INVISIBLE);
			this.downloadingLayout.setVisibility(View.INVISIBLE);
			this.titleView.setVisibility(View.VISIBLE);
			this.tipsView.setText(info.memo);
		}
        // The installed check overrides the tips text set above, so even a row that is downloading
        // shows the memo once the package is installed.
        Boolean isInstalled = owner.isInstalled(info.packageName);
        
        if(isInstalled)
        {
        	// The button labels are Open for an installed package and Install otherwise.
        	this.actionButton.setText("打开");
        	this.pointsView.setVisibility(View.GONE);
        	this.tipsView.setText(info.memo);
        }
        else
        {	
        	this.pointsView.setVisibility(View.GONE);
			this.actionButton.setText("安装");
        }
        // The listener is set again on every bind; onClick reads the current info field, so a
        // recycled row acts on whatever ad it was last bound to.
        this.actionButton.setOnClickListener(this);
	}

	/**
	 * Ignores which view was clicked and asks the owner to start a Recommend-type download of the
	 * bound ad from offset 0.
	 */
	public void onClick(View v)
	{
		DownloadParams params;
		// 判断sdcard是否存在  
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   
		// Files go to a download folder on external storage when it is mounted, otherwise to the
		// activity's cache directory.
		if(sdCardExist)//如果SD卡存在  
		{  
			 params = new DownloadParams(this.info.adId, DownloadType.Recommend, 0, 
					 						this.info.link, this.info.title, this.info.packageName, 
					 						new File(Environment.getExternalStorageDirectory(), "download"), this.info.point, this.info.message);   
		}else{
			 params = new DownloadParams(this.info.adId, DownloadType.Recommend, 0, 
					 						this.info.link, this.info.title, this.info.packageName, 
					 						this.owner.activity.getCacheDir(), this.info.point, this.info.message);
		}
		owner.startDownload(params);
	}

	@Override
	public void onImageLoaded(Bitmap image, String url, int position) {
		// The image is applied only when it is non-null and its URL equals the icon's current tag;
		// the position argument is not used.
		if(image != null && url.equals(icon.getTag())){
			icon.setImageBitmap(image);
		}
	}
}
