/*
 * Fetches the offer list from the server in the background and caches it for OffersView.
 * downloadOffers builds the request and streams the response into a temp file. It keeps the result
 * as offers.json only after it parses with at least one ad. onPostExecute then rebuilds the list
 * from that file or, if nothing has been shown yet, offers a retry dialog. onPreExecute and
 * onPostExecute drive the page's loading bar.
 */
package android.common.appoffer;

import android.common.AdResponse;
import android.common.AdUrls;
import android.common.AppConnect;
import android.common.Logger;
import android.common.Tools;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

final class OffersLoadTask extends AsyncTask {

    private OffersView page;

    OffersLoadTask(OffersView offersView) {

        this(offersView, (byte) 0);
    }

    private OffersLoadTask(OffersView offersView, byte byte0) {

        super();
        page = offersView;
    }

    private Boolean downloadOffers() {

        String s;
        // The request cannot be built without the ADS_ID meta-data, so the method logs and fails
        // early.
        if (TextUtils.isEmpty(Tools.getADS_ID(page.activity))) {

            Logger.e("no <meta-data android:value=\"XX\" android:name=\"WABAO_ADS_ID\"></meta-data> in AndroidManifest.xml");
            return Boolean.valueOf(false);
        }
        if (!Tools.isConnect(page.activity)) {

            return Boolean.valueOf(false);
        }
        // The URL template receives, in order, the ADS_ID, the literal "1", the stored offer
        // version and the APP_ID. The SDK version parameter is appended afterwards.
        s = String.format(AdUrls.getInstance(page.getAppContext()).serverUrl2, new Object[] { Tools.getADS_ID(page.activity), "1", Integer.valueOf(AppConnect.getInstance(page.activity).getAdManager(page.activity).getOfferVersion()),
                Tools.getAPP_ID(page.activity) });
        s = (new StringBuilder(String.valueOf(s))).append("&sdk_version=2.6.0_R").toString();
        HttpEntity httpentity = Tools.connectToURLRandom(page.activity, s);
        if (httpentity == null) {

            return Boolean.valueOf(false);
        }
        // The body goes to a temp file first, so a failed or empty response never replaces the
        // cached offers.json that reloadOffers reads.
        File file = new File(page.activity.getCacheDir(), "offers_temp.json");
        try {

            FileOutputStream fileoutputstream = new FileOutputStream(file);
            InputStream inputstream = httpentity.getContent();
            byte buffer[] = new byte[1024];
            int count;
            while ((count = inputstream.read(buffer, 0, buffer.length)) != -1) {

                fileoutputstream.write(buffer, 0, count);
            }
            fileoutputstream.flush();
            fileoutputstream.close();
            inputstream.close();
            InputStream fileinputstream = new FileInputStream(file);
            // The temp file is read back to get the string to parse.
            s = Tools.toString(fileinputstream);
            fileinputstream.close();
            if (TextUtils.isEmpty(s)) {

                return Boolean.valueOf(false);
            }
            Logger.d((new StringBuilder("offer ad:")).append(s).toString());
            AdResponse adresponse = new AdResponse();
            adresponse.parseJson(s);
            // A response that parses to no ads counts as a failure and leaves the old cache in
            // place.
            if (adresponse.ads == null || adresponse.ads.size() <= 0) {

                return Boolean.valueOf(false);
            }
            Logger.d((new StringBuilder("offer ad updated adVer:")).append(adresponse.adVersion).append(" adVer2:").append(adresponse.adVersion2).append(" size:").append(adresponse.ads.size()).toString());
            // The cache file and the temp file are handed to Tools.moveTo. A false result fails
            // the task before the version is updated.
            if (!Tools.moveTo(page.activity.getFileStreamPath("offers.json"), file)) {

                return Boolean.valueOf(false);
            }
            // Storing adVersion2 means the next request sends this version.
            AppConnect.getInstance(page.getAppContext()).getAdManager(page.getAppContext()).setOfferVersion(adresponse.adVersion2);
            return Boolean.valueOf(true);
        } catch (FileNotFoundException filenotfoundexception) {

            filenotfoundexception.printStackTrace();
        } catch (IllegalStateException illegalstateexception) {

            illegalstateexception.printStackTrace();
        } catch (IOException ioexception) {

            ioexception.printStackTrace();
        }
        // Every caught I/O or state error ends here as a failure.
        return Boolean.valueOf(false);
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {

        return downloadOffers();
    }

    @Override
    protected final void onPostExecute(Object obj) {

        Boolean success = (Boolean) obj;
        super.onPostExecute(success);
        // A cancelled task, such as one replaced by loadOffers or stopped in onDestroy, leaves the
        // page untouched.
        if (isCancelled()) {

            return;
        }
        page.loadingBar.setVisibility(View.GONE);
        if (success.booleanValue()) {

            // On success the list is rebuilt from the freshly cached file.
            page.reloadOffers();
            return;
        }
        // Failures after a list is already shown stay silent, and only an empty page gets the
        // retry dialog.
        if (!page.loaded) {

            OffersView.showRetryDialog(page);
        }
    }

    @Override
    protected final void onPreExecute() {

        super.onPreExecute();
        // The bar shows only while no list has loaded, so a background refresh over cached offers
        // stays invisible.
        page.loadingBar.setVisibility(!page.loaded ? View.VISIBLE : View.GONE);
    }
}
