package android.common;

/** status: 0 an update exists, 1 none, -1 the check failed */
public interface IUpdateListener {
	/**
	 * AppConnect.update calls this on the UI thread.
	 */
	void onUpdateReturned(int status);
}
