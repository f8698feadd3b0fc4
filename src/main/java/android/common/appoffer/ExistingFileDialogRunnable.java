/*
 * Shows a three-button dialog for a download whose file already exists. The positive, neutral and
 * negative buttons get InstallClickListener, DeleteFileListener and ConfirmDownloadListener. Each
 * is given this runnable so it can read the activity, task and file fields.
 */
package android.common.appoffer;

import android.app.AlertDialog;

import java.io.File;

final class ExistingFileDialogRunnable implements Runnable {

    final AppOffersActivity activity;
    final DownloadTask task;
    final File file;

    ExistingFileDialogRunnable(AppOffersActivity activity, DownloadTask task, File file) {

        this.activity = activity;
        this.task = task;
        this.file = file;
    }

    @Override
    public final void run() {

        // builder.show needs a thread with a Looper, so this runnable has to run on the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("\u6e29\u99a8\u63d0\u793a");
        builder.setMessage("\u8be5\u7a0b\u5e8f\u5b89\u88c5\u6587\u4ef6\u5df2\u5b58\u5728\u4e8e/sdcard/download/\u76ee\u5f55\u4e0b\uff0c\u60a8\u53ef\u4ee5\u76f4\u63a5\u5b89\u88c5\u6216\u5220\u9664\u5b89\u88c5\u5305\uff01");
        builder.setPositiveButton("\u76f4\u63a5\u5b89\u88c5", new InstallClickListener(this));
        builder.setNeutralButton("\u5220\u9664\u5b89\u88c5\u5305", new DeleteFileListener(this));
        builder.setNegativeButton("\u53d6\u6d88", new ConfirmDownloadListener(this));
        builder.show();
    }
}
