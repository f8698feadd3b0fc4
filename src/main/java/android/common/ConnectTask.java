/*
 * Runnable that starts AppConnect for a context. The constructor fixes mode at 0 and nothing in
 * this class changes it, so run always takes the start branch.
 */
package android.common;

import android.content.Context;

import java.lang.ref.WeakReference;

final class ConnectTask implements Runnable {
	private AppConnect connect;
	private Context context;
	private WeakReference<Context> contextRef;
	private int mode;

	private ConnectTask(AppConnect connect, Context context) {
		this.connect = connect;
		this.context = context;
		this.contextRef = new WeakReference<Context>(this.context);
		this.mode = 0;
	}

	/**
	 * The byte argument only tells this public constructor apart from the private one; its value
	 * is ignored.
	 */
	public ConnectTask(AppConnect connect, Context context, byte unused) {
		this(connect, context);
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			AppConnect.getInstance(this.context).start(
					this.contextRef.get());
			break;
		case 1:
			AppConnect.getInstance(this.context).refresh(
					this.contextRef.get());
			break;
		}
	}
}
