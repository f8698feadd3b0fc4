/*
 * Background task that downloads the offer-ad list and, when the list holds at least one ad,
 * installs it as offers.json and records its version. The response is streamed to temp.json in the
 * cache directory, read back as text, parsed with AdResponse and passed to Tools.moveTo; the offer
 * version advances only when that call succeeds. doInBackground returns TRUE only on that full
 * path, and gives FALSE for a missing ADS_ID, no network, no response, empty or ad-less content, a
 * failed move, or an I/O error.
 */
package android.common;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

final class OfferDownloadTask extends AsyncTask {
	private AppConnect connect;

	OfferDownloadTask(AppConnect connect) {
		super();
		this.connect = connect;
	}

	private Boolean downloadOffers() {
		Boolean updated = false;
		if (TextUtils.isEmpty(Tools.getADS_ID(connect.context))) {
			Logger.e("no <meta-data android:value=\"XX\" android:name=\"WABAO_ADS_ID\"></meta-data> in AndroidManifest.xml");
		} else {
			if (Tools.isConnect(connect.context)) {
				// serverUrl2 is a format string filled with the ADS_ID, the literal "1", the
				// locally stored offer version and the APP_ID; the SDK version is then appended as
				// a query parameter.
				String url = String.format(AdUrls.getInstance(connect.context).serverUrl2,
						Tools.getADS_ID(connect.context), "1",
						Integer.valueOf(AppConnect.getInstance(connect.context)
								.getAdManager(connect.context).getOfferVersion()), Tools.getAPP_ID(connect.context));
				HttpEntity entity = Tools.connectToURLRandom(connect.context, url
						+ "&sdk_version=2.6.0_R");
				if (entity != null) {
					File cacheDir = connect.context.getCacheDir();
					File file = new File(cacheDir, "temp.json");
					Boolean saved = true;
					FileOutputStream fileOutputStream = null;
					try {
						fileOutputStream = new FileOutputStream(file);
						InputStream inputStream = entity.getContent();
						// Copies the body in 1 KB chunks until read returns -1.
						byte[] buffer = new byte[1024];
						while (true) {
							int count = inputStream.read(buffer, 0, buffer.length);
							if (count == -1) {
								break;
							}
							fileOutputStream.write(buffer, 0, count);
						}
						fileOutputStream.flush();
						fileOutputStream.close();
						inputStream.close();

						// Reads the whole saved file back as one string so it can be parsed.
						InputStream fileInputStream = new FileInputStream(file);
						String content = Tools.toString(fileInputStream);
						fileInputStream.close();

						if (!TextUtils.isEmpty(content)) {
							Logger.d("offer ad:" + content);
							AdResponse adResponse = new AdResponse();
							adResponse.parseJson(content);
							if ((adResponse.ads == null)
									|| (adResponse.ads.size() <= 0)) {
								saved = false;
							} else {
								Logger.d("offer ad updated adVer:"
										+ adResponse.adVersion + " adVer2:"
										+ adResponse.adVersion2 + " size:"
										+ adResponse.ads.size());
								File offersFile = connect.context
										.getFileStreamPath("offers.json");
								saved = true;
								// Only when moveTo reports success is the stored offer version set
								// to the response's adVersion2; on failure the old version stays
								// and the task reports FALSE.
								if (Tools.moveTo(offersFile, file)) {
									AppConnect.getInstance(connect.context)
											.getAdManager(connect.context)
											.setOfferVersion(adResponse.adVersion2);
								} else {
									saved = false;
								}
							}
						} else {
							saved = false;
						}
						if (!saved) {
							return updated;
						}
						updated = true;
						return updated;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return updated;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return Boolean.valueOf(downloadOffers());
	}
}
