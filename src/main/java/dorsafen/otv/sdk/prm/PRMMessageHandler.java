/*
 * Runs each message on the given looper's thread and hands it to the OTVPRMManager method chosen
 * by msg.what. Only the predelivery-licence request passes data along, as msg.obj and msg.arg1.
 * The manager is held weakly, so once it has been collected, messages are dropped without any
 * call.
 */
package dorsafen.otv.sdk.prm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import dorsafen.otv.sdk.OTVLog;

/**
 * The PRMMessageHandler class will handle messages and call the matching
 * OTVPRMManager methods according to message type
 */
class PRMMessageHandler extends Handler {
	private static final String TAG = "PRMMessageHandler"; 
	public static final int MESSAGE_REQUEST_INITIALIZATION = 1;
	public static final int MESSAGE_STATE_CHANGED = 2;
	public static final int MESSAGE_SESSIONS_CHANGED = 3;
	public static final int MESSAGE_ACCESS_CHANGED = 4;
	public static final int MESSAGE_REQUEST_PREDELIVERY_LICENSES = 5;
	public static final int MESSAGE_IMPORT_LICENSES_CHANGED =6;
	/**
	 * Weak so that queued messages do not keep the manager reachable; handleMessage must re-read
	 * it on every message.
	 */
	private WeakReference<OTVPRMManager> mPRMManager;
	
	PRMMessageHandler(Looper looper, OTVPRMManager manager) {
		super(looper);
		
		OTVLog.i(TAG, "Enter");
		mPRMManager = new WeakReference<OTVPRMManager>(manager);
		OTVLog.i(TAG, "Leave");
	}
	
	@Override
	public void handleMessage(Message msg) {
		OTVLog.i(TAG, "Enter with msg.what: " + msg.what);
		OTVPRMManager manager = mPRMManager.get();
		
		// The manager was garbage collected, so the message is ignored.
		if (manager == null) {
			return;
		}
	
		switch (msg.what) {

			case MESSAGE_IMPORT_LICENSES_CHANGED:
				manager.handleImportationStateChanged();
				break;
				
			case MESSAGE_REQUEST_PREDELIVERY_LICENSES:
				manager.handlePredeliveryLicencesRequest(msg.obj, msg.arg1);
				break;	
			
			case MESSAGE_ACCESS_CHANGED:
				manager.handleSessionAccessChanged();
				break;
				
			case MESSAGE_SESSIONS_CHANGED:
				manager.handleSessionChanged();
				break;
				
			case MESSAGE_STATE_CHANGED:
				manager.handleStateChanged();
				break;
				
			case MESSAGE_REQUEST_INITIALIZATION:
				manager.handleInitializationRequest();
				break;
				
			// Unknown message codes are ignored.
			default:
				break;
		}
	}
}
