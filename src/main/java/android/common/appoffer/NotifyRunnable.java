/*
 * Posts the task's notification under the ID from its download params. Reusing an ID replaces the
 * earlier notification.
 */
package android.common.appoffer;

final class NotifyRunnable implements Runnable {

    private DownloadTask task;

    NotifyRunnable(DownloadTask downloadTask) {

        task = downloadTask;
    }

    @Override
    public final void run() {

        task.downloadManager.notificationManager.notify(task.params.getNotificationID(), task.notification);
    }
}
