/*
 * Renders one offer row in the offers list and starts that offer's download when the row is
 * tapped. bind fills the row from an AdInfo and reads live progress from DownloadManager. It also
 * tags the row with the package name, so OffersView.onRefresh can find the row and call refresh,
 * which rebinds the stored position and AdInfo. The icon comes from the ImageManager cache or is
 * loaded asynchronously, and onImageLoaded receives the result. onClick packs the offer into
 * DownloadParams and hands it to OffersView.startDownload.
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
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

final class AppOfferItemView extends RelativeLayout implements ImageDownloaderCallback, View.OnClickListener {

    private TextView detailText;
    private View downloadLayout;
    private View downloadingLayout;
    private ImageView iconView;
    private Button actionButton;
    private ProgressBar progressBar;
    private TextView pointsText;
    private TextView titleText;
    private OffersView page;
    private TextView tipsText;
    private int position;
    private AdInfo adInfo;

    public AppOfferItemView(OffersView offersView, Context context) {

        super(context);
        this.page = offersView;
        // The layout is inflated into this view and its children are then found by id or by tag,
        // so the tags in the layout must match the strings used here.
        View.inflate(context, offersView.getResourceId("android_ad_appoffer_item", "layout"), this);
        iconView = (ImageView) findViewById(offersView.getResourceId("icon", "id"));
        actionButton = (Button) findViewWithTag("btnOperation");
        titleText = (TextView) findViewWithTag("txtTitle");
        detailText = (TextView) findViewWithTag("txtDetail");
        tipsText = (TextView) findViewWithTag("txtTips");
        pointsText = (TextView) findViewWithTag("txtPoints");
        downloadingLayout = findViewWithTag("downloadingLayout");
        downloadLayout = findViewWithTag("downloadLayout");
        progressBar = (ProgressBar) findViewWithTag("progressBar");
    }

    public final void refresh() {

        bind(position, adInfo);
    }

    public final void bind(int position, AdInfo info) {

        // Even rows are white and odd rows light blue-grey, which gives alternating stripes.
        if (position % 2 == 0) {

            setBackgroundColor(Color.rgb(255, 255, 255));
        } else {

            setBackgroundColor(Color.rgb(238, 242, 247));
        }
        // OffersView.onRefresh searches for this package-name tag with findViewWithTag.
        setTag(info.packageName);
        this.position = position;
        adInfo = info;
        ImageManager imageManager = AppConnect.getInstance(getContext()).getImageManager();
        Bitmap bitmap = imageManager.getBitmap(info.logo);
        // The icon is tagged with its URL, so a late image callback can tell whether this row,
        // which may have been recycled, still shows the same offer.
        iconView.setTag(info.logo);
        if (bitmap == null) {

            iconView.setImageResource(android.R.drawable.sym_def_app_icon);
            // The row shows the default app icon until loading finishes, and the result arrives in
            // onImageLoaded.
            imageManager.loadImage(info.logo, position, this);
        } else {

            iconView.setImageBitmap(bitmap);
        }
        titleText.setText(info.title);
        // While a download is running, the progress block replaces the install block and the
        // detail text.
        if (DownloadManager.getInstanse(getContext()).isDownloading(info.packageName)) {

            downloadingLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            downloadLayout.setVisibility(View.INVISIBLE);
            detailText.setVisibility(View.INVISIBLE);
            DownloadTask downloadTask = DownloadManager.getInstanse(getContext()).getDownloadTask(info.packageName);
            if (downloadTask != null) {

                // rate is used directly as the progress, against the maximum of 100 set above.
                progressBar.setProgress(downloadTask.rate);
                // Once bytes have arrived, the tip reads downloaded size, a slash, total size,
                // four spaces and the rate with a percent sign, for example about "1.00 MB/5.00 MB
                // 20%".
                if (downloadTask.downloadedBytes > 0) {

                    tipsText.setText((new StringBuilder(String.valueOf(Formatter.formatFileSize(getContext(), downloadTask.downloadedBytes))))
                            .append("/").append(Formatter.formatFileSize(getContext(), downloadTask.fileSize)).append("    ").append(downloadTask.rate)
                            .append("%").toString());
                } else {

                    tipsText.setText("\u6B63\u5728\u83B7\u53D6\u6587\u4EF6\u5927\u5C0F\uFF0C\u8BF7\u7A0D\u540E...");
                }
            } else {

                // With no task object yet, progress resets to zero and a fixed waiting message is
                // shown.
                progressBar.setProgress(0);
                tipsText.setText("\u6B63\u5728\u83B7\u53D6\u6587\u4EF6\u4FE1\u606F...");
            }
        } else {

            downloadLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            downloadingLayout.setVisibility(View.INVISIBLE);
            detailText.setVisibility(View.VISIBLE);
            // The tip wording depends on whether info.message contains a fixed marker substring.
            // Both forms include info.point.
            if (TextUtils.isEmpty(info.message) || !info.message.contains("\u6CE8\u518C")) {

                tipsText.setText("\u5B89\u88C5\u8BD5\u7528" + info.point + "\u79EF\u5206,\u7B7E\u52302\u79EF\u5206");
            } else {

                tipsText.setText("\u6CE8\u518C\u8BD5\u7528" + info.point + "\u79EF\u5206,\u7B7E\u52302\u79EF\u5206");
            }
            detailText.setText(info.memo);
        }
        // An installed package overrides the branches above, whatever the download state: the
        // button text changes, the points label is hidden and the tip text is replaced.
        if (page.isInstalled(info.packageName)) {

            actionButton.setText("\u6253\u5F00");
            pointsText.setVisibility(View.GONE);
            tipsText.setText("\u8BE5\u8F6F\u4EF6\u975E\u9996\u6B21\u5B89\u88C5\uff0c\u65E0\u79EF\u5206");
        } else {

            // The displayed points are the offer's points plus 6, so a point value of 10 shows 16
            // followed by a fixed suffix.
            pointsText.setText((new StringBuilder(String.valueOf(info.point.intValue() + 6))).append("\u79EF\u5206").toString());
            pointsText.setVisibility(View.VISIBLE);
            actionButton.setText("\u5B89\u88C5");
        }
        actionButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        
        File file;
        // Downloads go to a "download" folder on external storage when it is mounted, and to the
        // activity's cache directory otherwise.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            
            file = new File(Environment.getExternalStorageDirectory(), "download");
        } else {
            
            file = page.activity.getCacheDir();
        }
        // This uses the AdInfo stored by the last bind. The click listener is only attached in
        // bind, so adInfo is set whenever this runs.
        DownloadParams downloadParams = new DownloadParams(adInfo.adId, DownloadType.AppOffer, 0, adInfo.link, adInfo.title, adInfo.packageName, file, adInfo.point.intValue(), adInfo.message);
        page.startDownload(downloadParams);
    }

    @Override
    public final void onImageLoaded(Bitmap bitmap, String url, int itemId) {
        
        // Images that arrive after the row has been rebound to another offer fail the URL check
        // and are dropped. Null bitmaps are ignored.
        if (bitmap != null && url.equals(iconView.getTag())) {
            
            iconView.setImageBitmap(bitmap);
        }
    }
}
