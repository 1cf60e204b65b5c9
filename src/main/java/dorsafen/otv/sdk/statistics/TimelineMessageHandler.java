/*
 * Appends OTVEvent objects posted as Message.obj to an event list, on the main looper or a given
 * one, and ignores messages carrying anything else. The list is held only weakly, so once it has
 * been collected, arriving events are logged and dropped.
 */
package dorsafen.otv.sdk.statistics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

class TimelineMessageHandler extends Handler {

	private static final String TAG = "TimelineMsgHandler";
	private final WeakReference<List<OTVEvent>> mTimeLineItemList;

	TimelineMessageHandler(List<OTVEvent> timeLineItemList) {
		super(Looper.getMainLooper());
		this.mTimeLineItemList =new WeakReference<>(timeLineItemList);
	}

	TimelineMessageHandler(final Looper looper, List<OTVEvent> timeLineItemList) {
		super(looper);
		this.mTimeLineItemList =new WeakReference<>(timeLineItemList);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj instanceof OTVEvent) {
			OTVEvent evt = (OTVEvent) msg.obj;
			List<OTVEvent> lst = mTimeLineItemList.get();
			if (null != lst) {
				// The lock is this handler, so the add is serialised only with other code that
				// locks on the same handler.
				synchronized (this) {
					lst.add(evt);
				}
			} else {
				OTVLog.w(TAG, "Timeline discarded: "+evt.toString());
			}
		}
	}

}
