/*
 * Offers page that lists sign-in apps and point-earning offers. initView first builds the list
 * from the cached offers.json through reloadOffers, then starts an OffersLoadTask whose success
 * calls reloadOffers again with fresh data. reloadOffers sets loaded, which the task reads to
 * decide on the loading bar and the retry dialog. onRefresh rebinds the rows of packages that have
 * download tasks, keeping their progress current.
 */
package android.common.appoffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.AdInfo;
import android.common.AdResponse;
import android.common.AppConnect;
import android.common.AppInfo;
import android.common.Tools;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class OffersView extends AppOfferBase {

    private Button backButton;
    private Comparator itemComparator;
    /**
     * True once reloadOffers has put offers into the adapter. False when the cache is missing,
     * empty or has no ads.
     */
    boolean loaded;
    private OffersLoadTask loadTask;
    private ListView listView;
    /**
     * Held for the whole of reloadOffers, so two rebuilds never interleave their adapter changes.
     */
    private Object lock;
    ProgressBar loadingBar;
    private OffersAdapter adapter;
    private List offers;
    TextView pointsText;

    public OffersView(Activity activity) {

        super(activity);
        loaded = false;
        lock = new Object();
        itemComparator = new ItemComparator(this);
    }

    /**
     * Static so OffersLoadTask can call it with the page. Retry goes to HostRetryListener and
     * cancel goes to ExitDialogListener.
     */
    static void showRetryDialog(OffersView offersView) {

        AlertDialog.Builder builder = new AlertDialog.Builder(offersView.activity);
        builder.setTitle("\u63D0\u793A");
        builder.setMessage("\u83B7\u53D6\u5217\u8868\u6570\u636E\u5931\u8D25\uFF0C\u8BF7\u91CD\u8BD5!");
        builder.setPositiveButton("\u91CD\u8BD5", new HostRetryListener(offersView));
        builder.setNegativeButton("\u53D6\u6D88", new ExitDialogListener(offersView));
        builder.show();
    }

    final void refreshPoints() {

        PointHelper.getInstanse(activity).getPoints(new PointsListener(this));
    }

    final void loadOffers() {

        // Only one load task runs at a time, because the previous one is cancelled before a new
        // one starts.
        if (loadTask != null) {

            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new OffersLoadTask(this);
        loadTask.execute(new Void[0]);
    }

    @Override
    public final void initView() {

        setContentLayout(getResourceId("android_ad_appoffer_layout", "layout"));
        backButton = (Button) findView("btnBack");
        pointsText = (TextView) findView("txtPoints");
        listView = (ListView) findView("appList");
        loadingBar = (ProgressBar) findView("loadingBar");
        adapter = new OffersAdapter(this, activity);
        listView.setAdapter(adapter);
        backButton.setOnClickListener(new OwnerRefreshListener(this));
        // Cached offers are shown before the network request, so the list appears at once when a
        // cache exists.
        reloadOffers();
        loadOffers();
    }

    @Override
    public final void loadInstalledApps() {

        // Points are fetched again and the list rebuilt, so the rows reflect newly installed
        // packages.
        refreshPoints();
        reloadOffers();
    }

    @Override
    public final void onDestroy() {

        if (loadTask != null && !loadTask.isCancelled()) {

            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public final void reloadOffers() {

        synchronized (lock) {
            try {

                // A missing file throws FileNotFoundException, which falls through to the
                // not-loaded state below.
                String s = Tools.toString(new FileInputStream(activity.getFileStreamPath("offers.json")));
                if (!TextUtils.isEmpty(s)) {

                    AdResponse adresponse = new AdResponse();
                    adresponse.parseJson(s);
                    if (adresponse.ads != null && adresponse.ads.size() > 0) {

                        offers = adresponse.ads;
                        PointHelper.getInstanse(activity).getPoints(new PointsReloadListener(this));
                        // Change notification is paused while the adapter is cleared and refilled,
                        // then sent once at the end after sorting.
                        adapter.setNotifyOnChange(false);
                        adapter.clear();
                        boolean hasSignApps = false;
                        // A sign app is added only when loadPackageInfo succeeds for it, and the
                        // sign header only if at least one was added.
                        for (Iterator iterator1 = AppConnect.getInstance(activity).getAdManager(activity).getSignApps().iterator(); iterator1.hasNext();) {

                            AppInfo appinfo = (AppInfo) iterator1.next();
                            if (appinfo.loadPackageInfo(activity)) {

                                OffersListItem signItem = new OffersListItem(adapter.page);
                                signItem.type = 1;
                                signItem.content = appinfo;
                                adapter.add(signItem);
                                hasSignApps = true;
                            }
                        }

                        if (hasSignApps) {

                            OffersListItem signHeader = new OffersListItem(adapter.page);
                            signHeader.type = 0;
                            signHeader.content = "\u7B7E\u5230\u4efb\u52a1";
                            adapter.add(signHeader);
                        }
                        int i = 0;
                        for (int j = offers.size(); i < j; i++) {

                            AdInfo adinfo = (AdInfo) offers.get(i);
                            // Null entries, offers with zero or negative points and offers
                            // rejected by shouldShowAd are skipped.
                            if (adinfo == null || adinfo.point.intValue() <= 0 || !shouldShowAd(adinfo)) {

                                continue;
                            }
                            OffersListItem adItem = new OffersListItem(adapter.page);
                            adItem.type = 3;
                            adItem.content = adinfo;
                            adapter.add(adItem);
                        }

                        // The main header is added whatever the offer count. adapter.sort with
                        // itemComparator sets the final order, so the add order above does not fix
                        // it.
                        OffersListItem mainHeader = new OffersListItem(adapter.page);
                        mainHeader.type = 2;
                        mainHeader.content = "\u4E3B\u7EBF\u4EFB\u52A1";
                        adapter.add(mainHeader);
                        adapter.sort(itemComparator);
                        adapter.notifyDataSetChanged();
                        loaded = true;
                        return;
                    }
                }

            } catch (FileNotFoundException filenotfoundexception) {
            }
        }
        // Reached when no usable cache exists. The loading bar stays up until OffersLoadTask
        // finishes.
        loaded = false;
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void notifyDataChanged() {

        if (adapter != null) {

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onRefresh() {

        // Each task key is looked up as a row tag, and AppOfferItemView.bind sets that tag to the
        // package name.
        java.util.Set set = DownloadManager.getInstanse(activity).getTaskMap().keySet();
        for (Iterator iterator1 = set.iterator(); iterator1.hasNext();) {

            String s = (String) iterator1.next();
            // Rows scrolled out of view are not found and are skipped. They are rebound when they
            // are shown again.
            View view = listView.findViewWithTag(s);
            if (view != null) {

                ((AppOfferItemView) view).refresh();
            }
        }

    }
}
