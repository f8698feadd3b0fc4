/*
 * Adds to the refresh callbacks a notice when a download task finishes, along with its file.
 */
package android.common.appoffer;

import java.io.File;

interface DownloadListener extends RefreshHandler.IRefreshListener {

    void onDownloadFinished(DownloadTask task, File file);
}
