package dorsafen.otv.sdk.watermark;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorsafen.nxg.quickmarkview.BadParameterException;
import com.dorsafen.nxg.quickmarkview.BlobParsingException;
import com.dorsafen.nxg.quickmarkview.BlobSaver;
import com.dorsafen.nxg.quickmarkview.ForbiddenMethodException;
import com.dorsafen.nxg.quickmarkview.QMErrorListener;
import com.dorsafen.nxg.quickmarkview.QMMessageListener;
import com.dorsafen.nxg.quickmarkview.QuickMarkView;
import com.dorsafen.nxg.quickmarkview.SignatureCalculator;
import com.dorsafen.nxg.quickmarkview.StartFailedException;

import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVVideoView;

/**
 * Interface for handling session watermark.
 * Watermark Session - active when bound to video view
 * Used for token init and event monitoring
 */
public class Watermark {
    /**
     * Tag used to identify this class when printing debug messages
     */
    public static final String TAG = "Watermark";

    /**
     * The video view's first child is taken as the video surface for fallback sizing.
     */
    private static final int VIDEOVIEW_SURFACE_CHILD_INDEX = 0;

    private Context mContext;
    private QuickMarkView mQuickMarkView;
    private ArrayList<WatermarkErrorListener> mErrorListenerList;
    private ArrayList<WatermarkMessageListener> mMessageListenerList;
    private String mServerUrl;
    private String mToken;
    private String mApiKey;
    private OTVVideoView mVideoView = null;
    private boolean mIsPushMode = false;
    private String mSecretKey = "";
    private String mAlgorithm = "HmacSHA1";
    /**
     * Both video dimensions stay 0 until the first size callback, which selects the fallback
     * layout.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    // 1: scale to fit, 2: scale to fill
    private int m_scalingMode = 1;

    Watermark() {
        mErrorListenerList = new ArrayList<>();
        mMessageListenerList = new ArrayList<>();
    }

    /**
     * @param context android context
     */
    @Deprecated
    public Watermark(Context context) {
        OTVLog.i(TAG, "Enter");
        mErrorListenerList = new ArrayList<>();
        mMessageListenerList = new ArrayList<>();
        mContext = context;
        OTVLog.i(TAG, "Leave");
    }

    /**
     * A session with QMVeiw in push mode
     *
     * @param context    android context
     * @param secretCode for local signature calculation
     */
    private Watermark(Context context, String secretCode) {
        OTVLog.i(TAG, "Enter");
        mErrorListenerList = new ArrayList<>();
        mMessageListenerList = new ArrayList<>();
        try {
            OTVLog.i(TAG, "Create QuickMarkView in push mode");
            mContext = context;
            mSecretKey = secretCode;
            // The callback fields are set by their initializers before any constructor body runs,
            // so they are non-null when passed here.
            mQuickMarkView = new QuickMarkView(mContext,
                mSignatureCalculator, mBlobSaver, mErrorListener, mMessageListener);
            // Push mode is flagged only if the view was built. On BadParameterException the view
            // stays null and createInPushMode returns null.
            mIsPushMode = true;
        } catch (BadParameterException e) {
            OTVLog.e(TAG, "Could not create watermark - " + e.getMessage());
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * A session with QMVeiw in pull mode
     *
     * @param context  android context
     * @param serverUrl quickmark backend
     * @param token     session token
     * @param apiKey    api key
     * @param secretCode for local signature calculation
     */
    private Watermark(Context context, String serverUrl, String token, String apiKey, String secretCode) {
        OTVLog.i(TAG, "Enter");
        mErrorListenerList = new ArrayList<>();
        mMessageListenerList = new ArrayList<>();
        mContext = context;
        mServerUrl = serverUrl;
        mToken = token;
        mApiKey = apiKey;
        mSecretKey = secretCode;
        mQuickMarkView = createQuickMarkViewInPullMode();
        if (null != mQuickMarkView) {
            OTVLog.i(TAG, "QuickMark version: " + QuickMarkView.getVersion());
        }
        OTVLog.i(TAG, "Leave");
    }

    @SuppressWarnings("unused")
    @Deprecated
    public void setTenant(String t) { /* no longer used */ }

    /**
     * Factory to create Watermark with pull mode
     *
     * @param applicationContext android context
     * @param watermarkUrl       quickmark backend
     * @param token              session token
     * @param apiKey             api key
     * @param secretCode         for local signature calculation
     * @return Watermark Object. It can be null if fail to initialize.
     */
    public static Watermark createInPullMode(Context applicationContext,
                                             String watermarkUrl, String token, String apiKey, String secretCode) {
        OTVLog.i(TAG, "Enter");
        Watermark watermark = new Watermark(applicationContext, watermarkUrl, token, apiKey, secretCode);
        // Both factories return null, not an object without a QuickMarkView, when construction
        // failed.
        if (null == watermark.mQuickMarkView) {
            watermark = null;
            OTVLog.e(TAG, "Failed to create Watermark");
        }
        OTVLog.i(TAG, "Leave");
        return watermark;
    }

    private QuickMarkView createQuickMarkViewInPullMode() {
        try {
            // A null API key is passed on as an empty string.
            QuickMarkView qmView = new QuickMarkView(mContext, mServerUrl, mToken,
                null == mApiKey ? "" : mApiKey,
                mSignatureCalculator, mBlobSaver, mErrorListener, mMessageListener);
            return qmView;
        } catch (BadParameterException e) {
            OTVLog.e(TAG, "Could not create watermark - " + e.getMessage());
            return null;
        }
    }

    /**
     * Factory to create Watermark in push mode
     *
     * @param context    android context
     * @param secretCode for local signature calculation
     * @return Watermark object. It can be null if fail to initialize.
     */
    public static Watermark createInPushMode(Context context, String secretCode) {
        OTVLog.i(TAG, "Enter");
        Watermark watermark = new Watermark(context, secretCode);
        if (null == watermark.mQuickMarkView) {
            watermark = null;
            OTVLog.e(TAG, "Failed to create Watermark");
        }
        OTVLog.i(TAG, "Leave");
        return watermark;
    }

    /**
     * Set session watermark token
     *
     * @param token string representation of token
     */
    public void setToken(String token) {
        // The token is kept even when there is no view yet or the view rejects it.
        mToken = token;
        if (null != mQuickMarkView) {
            try {
                mQuickMarkView.setToken(token);
            } catch (BadParameterException e) {
                OTVLog.e(TAG, "Bad parameter - " + e.getMessage());
            } catch (ForbiddenMethodException e) {
                // The view rejects setToken in pull mode.
                OTVLog.e(TAG, "Token cannot be set in pull mode - " + e.getMessage());
            } catch (StartFailedException e) {
                OTVLog.e(TAG, "Start failed - " + e.getMessage());
            }
        }
    }

    /**
     * Set the server url
     *
     * @param serverUrl server url string
     */
    @Deprecated
    public void setUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    /**
     * @param apiKey api key string
     */
    @Deprecated
    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    /**
     * Get quickmark version
     *
     * @return quickmark version
     */
    public String quickmarkVersion() {
        return QuickMarkView.getVersion();
    }

    public void bind(OTVVideoView videoView) {
        // A Watermark binds to one video view at a time. Binding the same view again does nothing.
        // A different view is refused until unbind is called.
        if (null == mVideoView) {
            if (null == mQuickMarkView) {
                // If no view exists yet, a pull-mode view is built lazily from the URL, token and
                // key set so far.
                mQuickMarkView = createQuickMarkViewInPullMode();
                if (null == mQuickMarkView) {
                    OTVLog.e(TAG, "QM View is invalid");
                    return;
                }
            }
            mVideoView = videoView;
            mVideoView.addEventListener(5, mPlaybackListener);
            mVideoView.addOnVideoSizeChangedListener(mSizeListener);
            mVideoView.addEventListener(8, mScalingModeListener);
            // Layout parameters are set before the view is added, so the first layout already fits
            // the video area.
            setQuickMarkViewLayout();
            mQuickMarkView.setFocusable(false);
            mVideoView.addView(mQuickMarkView);

            // Push mode is not started here because start() is forbidden in that mode. Content
            // arrives through setBlob instead.
            if (!mIsPushMode) {
                startQuickMark(videoView);
            }
        } else if (videoView == mVideoView) {
            OTVLog.i(TAG, "Player bind successful, player already bound");
        } else {
            OTVLog.i(TAG, "Player bind failure, already bound to a different player");
        }
    }

    private void startQuickMark(OTVVideoView videoView) {
        try {
            mQuickMarkView.start();
            // When playback has not begun, the timeline is paused so it runs only after the
            // playing event (PLAYBACK_EVENT_PLAY) resumes it.
            if (!mVideoView.isPlaying()) {
                mQuickMarkView.pauseTimeline();
            }
            OTVLog.i(TAG, "Player bind successful, QuickMarkView bound to player");
        } catch (ForbiddenMethodException e) {
            OTVLog.e(TAG, "start() should not be called in push mode - " + e.getMessage());
            // A failed start undoes the whole binding, including the listeners and the child view.
            unbind(videoView);
        } catch (StartFailedException e) {
            OTVLog.e(TAG, "Player bind failed, could not start watermark - " + e.getMessage());
            unbind(videoView);
        }
    }

    void injectQuickMarkView(QuickMarkView qmv) {
        // The previous view, if any, is replaced without being closed or removed.
        mQuickMarkView = qmv;
    }


    /**
     * Unbind player for this subscription
     *
     * @param videoView bound videoview
     */
    public void unbind(OTVVideoView videoView) {
        // Calls with any view other than the bound one are ignored.
        if (videoView == mVideoView) {
            mQuickMarkView.close();
            mVideoView.removeView(mQuickMarkView);
            mVideoView.removeOnVideoSizeChangedListener(mSizeListener);
            mVideoView.removeEventListener(5, mPlaybackListener);
            mVideoView.removeEventListener(8, mScalingModeListener);
            mVideoView = null;
            OTVLog.i(TAG, "QuickMarkView removed from player");
        }
    }

    private MediaPlayer.OnVideoSizeChangedListener mSizeListener = (mp, width, height) -> {
        // Size callbacks arriving after unbind are ignored.
        if (null != mVideoView) {
            mVideoWidth = width;
            mVideoHeight = height;
            setQuickMarkViewLayout();
            OTVLog.i(TAG, "QuickMarkView layout changed to surface layout");
        }
    };

    // set quickmarkview layout according to current mode
    private void setQuickMarkViewLayout() {
        // get surface layout
        int iWidth;
        int iHeight;

        // Mode 1 letterboxes the overlay to the video's aspect ratio. Mode 2 fills the whole view.
        // Any other mode leaves the layout as it was.
        if (m_scalingMode == 1) {
            int qmWidth = mVideoView.getMeasuredWidth();
            int qmHeight = mVideoView.getMeasuredHeight();

            // Fallback values to prevent failure
            if (mVideoHeight == 0 || mVideoWidth == 0) {
                // This uses the measured size of the surface child at index 0. It applies until a
                // size callback has given a non-zero video size.
                iWidth = mVideoView.getChildAt(VIDEOVIEW_SURFACE_CHILD_INDEX).getMeasuredWidth();
                iHeight = mVideoView.getChildAt(VIDEOVIEW_SURFACE_CHILD_INDEX).getMeasuredHeight();
            } else {
                // Cross-multiplying compares the two aspect ratios without division. For a
                // 1920x1080 video in a 1000x1000 view, 1920*1000 > 1000*1080, so the size is 1000
                // by 1080*1000/1920 = 562 and the Y offset is (1000-562)/2 = 219.
                if (mVideoWidth * qmHeight < qmWidth * mVideoHeight) {
                    iWidth = mVideoWidth * qmHeight / mVideoHeight;
                    iHeight = qmHeight;
                } else if (mVideoWidth * qmHeight > qmWidth * mVideoHeight) {
                    iWidth = qmWidth;
                    iHeight = mVideoHeight * qmWidth / mVideoWidth;
                } else {
                    iWidth = qmWidth;
                    iHeight = qmHeight;
                }
            }

            ViewGroup.LayoutParams qmParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            qmParam.height = iHeight;
            qmParam.width = iWidth;
            mQuickMarkView.setLayoutParams(qmParam);
            // The translation centres the overlay inside the video view.
            mQuickMarkView.setTranslationX((qmWidth - iWidth) / 2.0f);
            mQuickMarkView.setTranslationY((qmHeight - iHeight) / 2.0f);
        } else if (m_scalingMode == 2) {
            ViewGroup.LayoutParams qmParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
            mQuickMarkView.setLayoutParams(qmParam);
            mQuickMarkView.setTranslationX(0);
            mQuickMarkView.setTranslationY(0);
        }
    }

    private OTVVideoView.OnPlaybackListener mPlaybackListener = new OTVVideoView.OnPlaybackListener() {
        @Override
        public boolean onPlayback(int what, int extra) {
            OTVLog.d(TAG, "onInfo: what: " + what + ", extra: " + extra);

            // PLAYBACK_EVENT_PLAY resumes and PLAYBACK_EVENT_PAUSE pauses the watermark timeline.
            // PLAYBACK_EVENT_SEEKING only logs. PLAYBACK_EVENT_ABORT closes the QuickMark view,
            // which stays attached until unbind.
            switch (what) {
                case OTVVideoView.PLAYBACK_EVENT_PLAY:
                    mQuickMarkView.resumeTimeline();
                    OTVLog.d(TAG, "playback playing.");
                    break;
                case OTVVideoView.PLAYBACK_EVENT_PAUSE:
                    mQuickMarkView.pauseTimeline();
                    OTVLog.d(TAG, "playback paused.");
                    break;
                case OTVVideoView.PLAYBACK_EVENT_SEEKING:
                    OTVLog.d(TAG, "playback seeking.");
                    break;
                case OTVVideoView.PLAYBACK_EVENT_ABORT:
                    mQuickMarkView.close();
                    OTVLog.d(TAG, "playback aborted.");
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    private OTVVideoView.OnScalingModeChangedListener mScalingModeListener = new OTVVideoView.OnScalingModeChangedListener() {
        @Override
        public void onScalingModeChanged(int scalingMode) {
            if (null != mVideoView) {
                m_scalingMode = scalingMode;
                setQuickMarkViewLayout();
            }
        }
    };

    /**
     * get bound videoview
     *
     * @return boundPlayer bound player
     */
    public OTVVideoView boundPlayer() {
        return mVideoView;
    }

    /**
     * Blob saver callback object
     */
    private BlobSaver mBlobSaver = new BlobSaver() {
        @Override
        public void saveBlob(byte[] blob) {
            OTVLog.i(TAG, "Parse Blob successfully");
        }
    };

    /**
     * Signature Calculator callback object
     */
    private SignatureCalculator mSignatureCalculator = new SignatureCalculator() {

        @Override
        public byte[] calculate(byte[] content) {
            // The key and algorithm are read on every call, so setSecretKey and setSecretAlgorithm
            // take effect on the next signature.
            byte[] signature = null;
            try {
                SecretKeySpec secretKey = new SecretKeySpec(
                    mSecretKey.getBytes(), mAlgorithm);
                Mac mac = Mac.getInstance(mAlgorithm);
                mac.init(secretKey);
                signature = mac.doFinal(content);
            } catch (Exception e) {
                OTVLog.w(TAG, e.getMessage());
            }
            return signature;
        }
    };

    /**
     * Error listener callback object
     */
    private QMErrorListener mErrorListener = (errorCode, errorInformation) -> {
        // QuickMark error codes map to watermark error ids starting at 5
        WatermarkErrorId errorId = WatermarkErrorId.fromValue(errorCode.ordinal() + 5);
        fireErrorEvent(errorId, errorInformation);
        OTVLog.e(TAG, "Watermark error: " + errorInformation);
    };

    /**
     * Message listener callback object
     */
    private QMMessageListener mMessageListener = new QMMessageListener() {
        @Override
        public void onMessageReceived(final String message) {
            OTVLog.i(TAG, "Watermark message: " + message);
            // This loop and the error loop walk the live list. A listener must not add or remove
            // listeners while it is being notified.
            if (!mMessageListenerList.isEmpty()) {
                for (WatermarkMessageListener m : mMessageListenerList) {
                    m.onMessage(message);
                }
            }
        }
    };

    /**
     * Notify watermark error listeners
     *
     * @param id     watermarkerrorid
     * @param errMsg error message
     */
    private void fireErrorEvent(WatermarkErrorId id, String errMsg) {
        if (!mErrorListenerList.isEmpty()) {
            for (WatermarkErrorListener m : mErrorListenerList) {
                m.onError(id, errMsg);
            }
        }
    }

    /**
     * Add watermark error listener
     *
     * @param listener WatermarkErrorListener
     */
    public void addErrorListener(WatermarkErrorListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener is notified at most once per
        // event.
        if (!mErrorListenerList.contains(listener)) {
            mErrorListenerList.add(listener);
        } else {
            OTVLog.i(TAG, "Attempted to add previously registered listener to Watermark.");
        }
    }

    /**
     * Remove watermark error listener
     *
     * @param listener WatermarkErrorListener
     */
    public void removeErrorListener(WatermarkErrorListener listener) {
        if (mErrorListenerList.contains(listener)) {
            mErrorListenerList.remove(listener);
        } else {
            OTVLog.i(TAG, "Attempted to remove non-existent listener from Watermark.");
        }
    }

    /**
     * Add watermark message listener
     *
     * @param listener WatermarkMessageListener
     */
    public void addMessageListener(WatermarkMessageListener listener) {
        if (!mMessageListenerList.contains(listener)) {
            mMessageListenerList.add(listener);
        } else {
            OTVLog.i(TAG, "Attempted to add previously registered listener to Watermark.");
        }
    }

    /**
     * Remove watermark message listener
     *
     * @param listener WatermarkMessageListener
     */
    public void removeMessageListener(WatermarkMessageListener listener) {
        if (mMessageListenerList.contains(listener)) {
            mMessageListenerList.remove(listener);
        } else {
            OTVLog.i(TAG, "Attempted to remove non-existent listener from Watermark.");
        }

    }

    public void setSecretKey(String secretKey) {
        this.mSecretKey = secretKey;
    }

    public void setSecretAlgorithm(String algorithm) {
        this.mAlgorithm = algorithm;
    }

    /**
     * Push mode interface for updating Blob object
     *
     * @param blob Blob payload
     * @param useExistingTimeline needed if valid time line already exists
     * @return result if successful
     */
    public boolean setBlob(byte[] blob, boolean useExistingTimeline) {
        // The result is false in pull mode or for a blob that cannot be parsed. Both cases are
        // also reported to the error listeners.
        boolean result = false;
        try {
            mQuickMarkView.updateBlob(blob, useExistingTimeline);
            result = true;
        } catch (ForbiddenMethodException e) {
            OTVLog.e(TAG, "Called by pull mode: " + e.getMessage());
            fireErrorEvent(WatermarkErrorId.UPDATE_BLOB_NOT_IN_PUSH_MODE, e.getMessage());
        } catch (BlobParsingException e) {
            OTVLog.e(TAG, e.getMessage());
            fireErrorEvent(WatermarkErrorId.PUSH_MODE_INVALID_BLOB, e.getMessage());
        }
        return result;
    }

    /**
     * Get quickmark surface view id
     *
     * @return quickmark surface view id
     */
    public String getSurfaceId() {
        // A QuickMarkView must exist, so this requires a successful factory call or bind.
        return mQuickMarkView.getSurfaceId();
    }

}
