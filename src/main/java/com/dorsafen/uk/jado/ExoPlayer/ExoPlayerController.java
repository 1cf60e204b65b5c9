/*
 * Bridges React Native calls to an OTVVideoView content player and an IMAWrapper ad player, and
 * reports their state back to JavaScript through ExoPlayerEventEmitter, mostly as
 * "playerNotification" events. create() builds a single shared instance that reads the platform
 * config. init() must then supply the view and ad container: it creates the DRM callback and
 * player listeners, and these must exist before playContentFromUrl starts content. Player work is
 * posted to the main thread through the activity given to setMainActivityRef, and a 500 ms timer
 * reports playback status. The ad state and the flags initialPlay, contentHasCompleted and
 * isSeeking are shared between the ad delegate, the player listeners, the timer and the JS-facing
 * methods, and each decides what the others do next.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.dorsafen.uk.jado.MainActivity;
import com.dorsafen.uk.jado.config.ConfigProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.OTVTrackInfo;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.drm.OTVHttpMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVSSMHttpMediaDrmCallback;

import org.json.JSONObject;

public class ExoPlayerController extends ReactContextBaseJavaModule implements MediaPlayer.OnInfoListener {
  public static final String AD_LOG_TAG = "<AD_LOG>";
  /**
   * Names of public no-argument methods that the status timer calls by reflection on each tick; a
   * name with no matching public no-arg method is logged and skipped.
   */
  public static String[] callBacks = {"sendCurrentPlayerStatus"};
  private static final Logger LOGGER = Logger.getLogger(ExoPlayerController.class.getName());
  /**
   * Set by the private constructor and returned by create and getInstance; the public constructor
   * leaves it untouched.
   */
  private static ExoPlayerController instance = null;
  private Timer eventTimer = null;
  public OTVVideoView player;
  /**
   * False until the status timer first sees the player playing at a position above 0 for the
   * current content; reset by playContentFromUrl, stop and ended.
   */
  private boolean initialPlay = false;
  private boolean loopVideo = false;
  private static final String NO_VIDEO = "no_video";
  /**
   * Start offset passed to playContentFromUrl; the first playing status tick applies it once and
   * then sets it back to 0.
   */
  private int startPosition = 0;
  /**
   * Written by changeUrl and by the URL-change branch of playContentFromUrl; while it is empty,
   * that branch and its urlChanged event are skipped.
   */
  private String currentURL = "";
  /**
   * Resolution cap kept so that every new video path set in playContentFromUrl gets it again; 0
   * until setResolutionCap is called.
   */
  private int width = 0;
  private int height = 0;
  /**
   * Path appended after the license server and tenant id to build the license URL in
   * doInitializationAndSetProperties.
   */
  private static final String SECOND_PART_OF_LICENSE_SERVER_URL = "wvls/contentlicenseservice/v1/licenses";
  /**
   * Only the callback matching isSSMEnabled is created, and setDrmCallbackAsPerToken picks its
   * configure method by the same flag, so the one it uses is the one that exists.
   */
  private static OTVHttpMediaDrmCallback mDrmCallback = null;
  private static OTVSSMHttpMediaDrmCallback mSsmDrmCallback = null;
  private String sspSSMServerUrl = null;
  private String sspServerUrl = null;
  private String sspTenantId = null;
  /**
   * Loaded from platform config; isAdEnabled can later be switched off by setAdUrl.
   */
  private boolean isSSMEnabled = false;
  private boolean isAdEnabled = false;
  /**
   * While isSeeking is true, the status reports seekPosition * 1000 as currentTime; the
   * seek-complete listener and playContentFromUrl clear the flag.
   */
  private int seekPosition = 0;
  private boolean isSeeking = false;
  /**
   * Read when content resumes after an ad, to move live content by its seekable range before
   * resuming.
   */
  private boolean isLive = false;
  /**
   * Content token for license requests; null or empty means no license request headers are set.
   */
  private String token;

  /**
   * Set by the completion listener and cleared by playContentFromUrl. It makes resumeContent end
   * playback after an ad and lets cueAdWithUrlOverride cue ads while content is not playing.
   */
  private boolean contentHasCompleted;

  private enum AD_STATES {
    AD_NONE, AD_PLAYING, AD_PAUSED, AD_COMPLETED
  }

  /**
   * Written only through changeAdState. AD_PLAYING makes the status report the ad state instead of
   * content state, and playContentFromUrl requests ads only while it is AD_NONE.
   */
  private AD_STATES ADVERT_STATE = AD_STATES.AD_NONE;
  private static MainActivity mainActivity;
  private IMAWrapper mIMAWrapper;
  private RelativeLayout mAdUiContainer;

  /**
   * Callbacks from the ad wrapper that hide, pause, show and restart the content player around
   * ads.
   */
  private IMAWrapperDelegate imaWrapperDelegate = new IMAWrapperDelegate() {
    @Override
    public void resumeContent(final IMAWrapperResumeType type) {
      LOGGER.info("resumeContent()");

      // Check if ads have completed or not.
      if (ADVERT_STATE != AD_STATES.AD_NONE && contentHasCompleted) {
        changeAdState(AD_STATES.AD_COMPLETED);
        ended();
      } else {
        changeAdState(AD_STATES.AD_COMPLETED);

        // Runs on the main thread because the view's visibility and layout are changed.
        runOnUiThread(() -> {
          player.setVisibility(View.VISIBLE);
          player.getParent().requestLayout();

          // initialPlay still false means the content never reached its first playing tick (for
          // example, an ad ran first), so it is started; otherwise the paused content is resumed.
          if (!initialPlay) {
            player.start();
          } else {
            if (isLive) {
              long[] seekRange = player.getSeekableRangeInfo();
              if (seekRange != null && (seekRange.length >= 2)) {
                // The distance between the range start and end is used as the seek target; for
                // example, a range of [1000, 61000] seeks to 60000.
                int position = (int) (seekRange[1] - seekRange[0]);
                player.seekTo(position);
              }
            }
            player.resume();
          }

          // Sends the status at once instead of waiting for the next timer tick.
          sendCurrentPlayerStatus();
        });
      }
    }

    @Override
    public void pauseContent() {
      LOGGER.info("pauseContent()");

      runOnUiThread(() -> {
        player.pause();
        player.getParent().requestLayout();
      });
    }

    @Override
    public void pauseAd() {
      LOGGER.info("pauseAd()");

      changeAdState(AD_STATES.AD_PAUSED);
    }

    @Override
    public void adLoaded() {
      LOGGER.info("adLoaded()");
    }

    @Override
    public void adBuffering() {
      // Acts only when the app had paused the ad; it pauses the wrapper again when it reports
      // buffering.
      if (ADVERT_STATE.equals(AD_STATES.AD_PAUSED)) {
        runOnUiThread(() -> {
          LOGGER.info("adBuffering() but app is paused");

          changeAdState(AD_STATES.AD_PAUSED);
          mIMAWrapper.pause();
        });
      }
    }

    @Override
    public void advertStarted() {
      LOGGER.info("advertStarted()");

      // The state is set before the status is sent, so this notification already reports
      // AD_PLAYING.
      changeAdState(AD_STATES.AD_PLAYING);

      sendCurrentPlayerStatus();

      runOnUiThread(() -> {
        // Hides and pauses the content view while the ad plays.
        player.setVisibility(View.GONE);
        player.pause();
      });
    }

    @Override
    public long getContentPosition() {
      return player.getCurrentPosition();
    }

    @Override
    public long getContentDuration() {
      return player.getDuration();
    }

    @Override
    public void onAdsCompleted() {
      LOGGER.info(" completedCallback() ");
    }

    @Override
    public void logEvent(Map<String, String> map) {
    }
  };

  /**
   * Used by create; registers itself as the shared instance and loads the platform config.
   */
  private ExoPlayerController(ReactApplicationContext reactApplicationContext) {
    super(reactApplicationContext);
    instance = this;
    readPlatformConfig();
  }

  /**
   * Takes the view directly but does not read the config or register itself as the shared
   * instance, so the config flags keep their defaults and the server URLs stay null.
   */
  public ExoPlayerController(@Nonnull ReactApplicationContext reactContext, OTVVideoView videoView) {
    super(reactContext);
    this.player = videoView;
  }

  public static void setMainActivityRef(MainActivity activity) {
    mainActivity = activity;
  }

  /**
   * If setMainActivityRef was never called, the resulting NullPointerException is caught and
   * logged, and the task is dropped without running.
   */
  private static void runOnUiThread(UiThreadExecutable runnableMethod) {
    try {
      mainActivity.runOnUiThread(new TaskRunnable(runnableMethod));
    } catch (Exception e) {
      LOGGER.warning(" mainActivity e : " + e);
    }
  }

  /**
   * Only the first call constructs; later calls return the same object and ignore their context.
   */
  public static ExoPlayerController create(
          ReactApplicationContext reactContext) {
    if (instance != null) {
      return instance;
    }
    LOGGER.info("Create");
    instance = new ExoPlayerController(reactContext);
    return instance;
  }

  public static ExoPlayerController getInstance() {
    LOGGER.info("Create instance : " + instance);
    return instance;
  }

  /**
   * Each field is read in turn; the first missing key or bad cast is logged, and that field and
   * the ones after it keep their earlier values.
   */
  public void readPlatformConfig() {
    LOGGER.info("Enter readPlatformConfig");
    try {
      JSONObject platformConfig = ConfigProvider
              .getFileAsJson("platformconfig");

      isSSMEnabled = ((JSONObject) platformConfig.get("features")).getBoolean("SSM");
      isAdEnabled = ((JSONObject) platformConfig.get("features")).getBoolean("ENABLE_AD");
      sspSSMServerUrl = (String) platformConfig.get("sspSSMServer");
      sspServerUrl = (String) platformConfig.get("sspServer");
      sspTenantId = (String) platformConfig.get("sspTenantId");
    } catch (Exception e) {
      LOGGER.info("Exception in readPlatformConfig: " + e.getMessage());
    }
    LOGGER.info("Exit readPlatformConfig");
  }

  public void doInitializationAndSetProperties() {
    LOGGER.info("Enter doInitializationAndSetProperties");
    // With server S and tenant T this yields S/T/ followed by the license path; if the config
    // failed to load, Java string concatenation puts the text null in place of each missing part.
    final String serverUrl = sspServerUrl + "/" + sspTenantId + "/" + SECOND_PART_OF_LICENSE_SERVER_URL;
    final String ssmServerUrl = sspSSMServerUrl + "/" + sspTenantId + "/ssm";
    if (isSSMEnabled) {
      LOGGER.info("doInitializationAndSetProperties setting ssmDrmCallback: " + serverUrl + ", " + ssmServerUrl);
      mSsmDrmCallback = new OTVSSMHttpMediaDrmCallback(serverUrl, ssmServerUrl);
      player.setMediaDrmCallback(mSsmDrmCallback);
    } else {
      LOGGER.info("doInitializationAndSetProperties setting drmCallback: " + serverUrl);
      mDrmCallback = new OTVHttpMediaDrmCallback(serverUrl);
      player.setMediaDrmCallback(mDrmCallback);
    }
    LOGGER.info("Exit doInitializationAndSetProperties");
  }

  /**
   * Called before each new content starts, so license requests carry the latest token. Any
   * exception from setting the headers is logged and playback still goes ahead.
   */
  public void configureDrmCallback() {
    if (token == null || token.isEmpty()) {
      LOGGER.info("contentToken is null, which is ok for clear stream, not OK for encrypted stream playback ...");
    } else {
      try {
        setDrmCallbackAsPerToken();
      } catch (Exception e) {
        LOGGER.info("configureDrmCallback : " + e.toString());
      }
    }
  }

  public void setDrmCallbackAsPerToken() {
    LOGGER.info("setDrmCallbackAsPerToken to fetch license from license server ...");
    if (isSSMEnabled) {
      configureSsmDrmCallback(token);
    } else {
      configureMediaDrmCallback(token);
    }
  }

  private void configureMediaDrmCallback(final String contentToken) {
    // Earlier headers are cleared first, so a token from previous content is not sent with the new
    // request; the tenant and authorization headers are then set.
    mDrmCallback.clearAllKeyRequestProperties();
    mDrmCallback.setKeyRequestProperty("Accept", "application/octet-stream");
    mDrmCallback.setKeyRequestProperty("Content-Type", "application/octet-stream");
    mDrmCallback.setKeyRequestProperty("nv-tenant-id", sspTenantId);
    LOGGER.info("configureMediaDrmCallback valid contentToken set");
    mDrmCallback.setKeyRequestProperty("nv-authorizations", contentToken);
  }

  private void configureSsmDrmCallback(final String contentToken) {
    // Same header set as configureMediaDrmCallback, applied to the SSM callback.
    mSsmDrmCallback.clearAllKeyRequestProperties();
    mSsmDrmCallback.setKeyRequestProperty("Accept", "application/octet-stream");
    mSsmDrmCallback.setKeyRequestProperty("Content-Type", "application/octet-stream");
    mSsmDrmCallback.setKeyRequestProperty("nv-tenant-id", sspTenantId);
    LOGGER.info("configureSsmDrmCallback valid contentToken for ssm set");
    mSsmDrmCallback.setKeyRequestProperty("nv-authorizations", contentToken);
  }

  /**
   * Must run before playback methods, because it assigns the player and creates the DRM callback.
   * The ad wrapper is built on a posted main-thread task, so mIMAWrapper may still be null when
   * this method returns.
   */
  public void init(OTVVideoView otvVideoView, RelativeLayout adUiContainer) {
    LOGGER.info("Enter init");
    this.player = otvVideoView;
    mAdUiContainer = adUiContainer;

    runOnUiThread(() -> mIMAWrapper = new IMAWrapper(mainActivity, imaWrapperDelegate));

    doInitializationAndSetProperties();

    // Every error marks the player FAILED and reports both codes; returning true marks the error
    // as handled by this listener.
    player.setOnErrorListener((mp, what, extra) -> {
      WritableMap map = new WritableNativeMap();
      map.putString("playerState", "FAILED");
      map.putString("error", String.valueOf(extra));
      map.putString("errorCode", String.valueOf(what));
      // Errors with extra code -1004 are only logged, not sent to JS
      if (String.valueOf(extra).equals("-1004")) {
        LOGGER.info("OnError Callback if" + String.valueOf(extra));
      } else {
        LOGGER.info("OnError Callback else" + String.valueOf(extra));
        sendPlayerNotification(map);
      }
      return true;
    });
    // Keeps the prepared MediaPlayer in a static field of ExoPlayerView. The seek-complete
    // listener that clears isSeeking is registered only once the player is prepared.
    player.setOnPreparedListener(mp -> {
      ExoPlayerView.mediaplayer = mp;
      player.setOnSeekCompleteListener(mp1 -> isSeeking = false);
    });
    // contentHasCompleted is set before posting so that resumeContent and cueAdWithUrlOverride see
    // it. While an ad is displayed, the ended() call is left to resumeContent. With looping on, the
    // end is left to the status timer, which plays the content again from 0.
    player.setOnCompletionListener(mp -> {
      if (loopVideo) return;
      Log.d(AD_LOG_TAG, "onCompletion:listener of mediaplayer ");
      contentHasCompleted = true;
      runOnUiThread(() -> {
        // With ads on, the end of content is handed to the ad wrapper instead of calling ended
        // here.
        if (isAdEnabled && mIMAWrapper != null) {
          if (mIMAWrapper.getIsAdDisplayed()) {
            return;
          }

          Log.d(AD_LOG_TAG, "ima wrapper content complete ");
          mIMAWrapper.contentComplete();
          return;
        }

        ended();
      });
    });
    player.setOnInfoListener((mp, what, extra) -> {
      // Only what == MEDIA_INFO_METADATA_UPDATE with extra == MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED
      // refreshes the track lists. Every info event is reported as handled by returning true.
      if (what == OTVMediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
        if (extra == OTVMediaPlayer.MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED) {
          fireTrackChangedListener();
        }
      }
      return true;
    });
    LOGGER.info("Exit init");
  }

  /**
   * Setting the field to null lets later stop and start calls tell that no timer is running.
   */
  private void stopTimer() {
    if (eventTimer != null) {
      eventTimer.cancel();
      eventTimer = null;
    }
  }

  /**
   * Any previous timer is cancelled, so only one status timer runs. Ticks start at once and repeat
   * every 500 ms on the Timer's background thread; sendCurrentPlayerStatus therefore posts its own
   * work to the main thread.
   */
  private void startTimer() {
    final ExoPlayerController me = this;
    if (eventTimer != null) {
      eventTimer.cancel();
    }
    eventTimer = new Timer();
    eventTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        for (int i = 0; i < callBacks.length; i++) {
          try {
            Method method = ExoPlayerController.class.getMethod(callBacks[i]);
            try {
              method.invoke(me);
            } catch (InvocationTargetException e) {
              Log.i("", e.getMessage());
            } catch (IllegalAccessException e) {
              Log.i("", e.getMessage());
            } catch (IllegalArgumentException e) {
              Log.i("", e.getMessage());
            }
          } catch (NoSuchMethodException e) {
            Log.i("", e.getMessage());
          }
        }
      }
    }, 0, 500L);
  }

  /**
   * Chooses playerState in this order: AD_PLAYING while an ad plays; PLAYING when the player plays
   * at a position above 0; else PAUSED, end handling or BUFFERING, depending on initialPlay. For
   * example, new content that has not produced a frame yet reports BUFFERING.
   */
  public void sendCurrentPlayerStatus() {
    runOnUiThread(() -> {
      try {
        if (player != null) {
          WritableMap map = new WritableNativeMap();
          int duration = player.getDuration();

          if (ADVERT_STATE.equals(AD_STATES.AD_PLAYING)) {
            LOGGER.info(AD_LOG_TAG + " ADVERT_STATE " + ADVERT_STATE.name());
            map.putString("playerState", ADVERT_STATE.name());
          } else if (player.isPlaying() == true && player.getCurrentPosition() > 0) {
            /*
             * initial playback status.
             * sets to true only the first time the player plays a certain url.
             */
            if (getInitialPlay() == false) {
              /*
               * if startPosition is greater than 0 the playback
               * needs to restart at startPosition
               */
              if (startPosition > 0) {
                seekToTime(startPosition);
                // Reinitializing it as we already seek "startPosition".
                startPosition = 0;
              }

              map.putBoolean("initialPlayback", true);
              // If duration is 0 it means the stream is live so we should not allow to seek on the progress bar
              boolean isLiveVideo = duration <= 0;
              map.putBoolean("isLive", isLiveVideo);
            }
            setInitialPlay(true);
            map.putString("playerState", "PLAYING");
            map.putString("playBackRate", "1.0");
          } else {

            // Content played before but is not playing now. A position equal to the duration is
            // treated as the end; in that branch no playerState is added here, and stop(false)
            // sends STOPPED separately.
            if (getInitialPlay() == true) {
              // Playback ended
              if (player.getCurrentPosition() == duration) {
                // LOOP
                if (loopVideo == true) {
                  // Looping content restarts from 0 instead of stopping.
                  seekToTime(0);
                  play();
                } else {
                  stop(false);
                }
              } else {
                // Paused play
                map.putString("playerState", "PAUSED");
                map.putString("playBackRate", "0.0");
              }
            } else {
              // new content buffering
              map.putString("playerState", "BUFFERING");
              map.putString("playBackRate", "0.0");
            }
          }
          // Buffer percentage mapped to flags: 0 gives empty YES, 100 gives full YES, and
          // likely-to-keep-up is YES only above 50, so 50 gives NO and 51 gives YES.
          int bufferStatus = player.getBufferPercentage();
          map.putString("isPlaybackBufferEmpty",
                  bufferStatus == 0 ? "YES" : "NO");
          map.putString("isPlaybackBufferFull",
                  bufferStatus == 100 ? "YES" : "NO");
          map.putString("isPlaybackLikelyToKeepUp",
                  bufferStatus > 50 ? "YES" : "NO");
          map.putString("duration",
                  Integer.toString(duration));
          int currentPosition;
          // Reports the seek target instead of the player's position until the seek completes; a
          // position of 0 or below is sent as "0".
          if (isSeeking) {
            currentPosition = seekPosition * 1000;
          } else {
            currentPosition = player.getCurrentPosition();
          }
          map.putString("currentTime",
                  currentPosition > 0 ? Integer.toString(currentPosition) : Integer.toString(0));

          WritableMap seekableRange = getSeekableRange();

          map.putMap("seekableRange", seekableRange);
          sendPlayerNotification(map);
        }
      } catch (Exception e) {
        Log.i("", e.getMessage());
      }
    });
  }

  /**
   * Converts the player's range from milliseconds to seconds; for example, [5000, 65000] becomes
   * start 5.0 and end 65.0. A null range or one with fewer than two entries gives 0 and 0.
   */
  private WritableMap getSeekableRange() {
    long[] seekableRangeInfo = player.getSeekableRangeInfo();

    double start = 0;
    double end = 0;

    if (seekableRangeInfo != null && seekableRangeInfo.length > 1) {
      start = (double) seekableRangeInfo[0] / 1000;
      end = (double) seekableRangeInfo[1] / 1000;
    }

    WritableMap seekableRange = new WritableNativeMap();
    seekableRange.putDouble("start", start);
    seekableRange.putDouble("end", end);
    return seekableRange;
  }

  /**
   * Sends a notification carrying only a playerState value.
   */
  private void sendEvent(String errMsg) {
    WritableMap map = new WritableNativeMap();
    map = new WritableNativeMap();
    map.putString("playerState", errMsg);
    sendPlayerNotification(map);
  }

  //This function is shared between all player notifications. It means that the notification will have one attribute "playerNotification" which is a map of values to
  //be sent in the body
  private void sendPlayerNotification(WritableMap eventBodyMap) {
    WritableMap bodyMap = new WritableNativeMap();
    bodyMap.putMap("playerNotification", eventBodyMap);
    ExoPlayerEventEmitter.getInstance().sendEvent("playerNotification", bodyMap);
  }

  /**
   * Called to indicate an info or a warning.
   *
   * @param what  The type of info or warning.
   * @param extra an extra code, specific to the info. Typically implementation dependant.
   * @return Always true.
   */
  @Override
  public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
    switch (what) {
      case MediaPlayer.MEDIA_INFO_BUFFERING_START:
        sendEvent("BUFFERING");
        break;
      case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
        sendEvent("PLAYING");
        break;
    }
    return true;
  }

  /**
   * Returns a boxed Boolean; callers compare it with true or false.
   */
  public Boolean getInitialPlay() {
    return initialPlay;
  }

  public void setInitialPlay(final boolean newValue) {
    LOGGER.info("old initPlay flag :" + initialPlay + " new initPlay flag :" + newValue);
    initialPlay = newValue;
  }

  /**
   * Every ad state change goes through here, so each transition is logged with its old and new
   * value.
   */
  private void changeAdState(AD_STATES newState) {
    LOGGER.info("<AD_LOG> old ad state :" + ADVERT_STATE + " new state :" + newState);
    ADVERT_STATE = newState;
  }

  /**
   * Sent under its own event name, not wrapped in playerNotification.
   */
  private void emitUrlChangedEvent(final String newUrl) {
    LOGGER.info("@123 emitUrlChangedEvent url : " + newUrl);
    WritableMap urlMap = new WritableNativeMap();
    urlMap.putString("urlChanged", newUrl);
    ExoPlayerEventEmitter.getInstance().sendEvent("urlChanged", urlMap);
  }

  // ------------------------------------------ REACT MODULE CALLBACKS ------------------------------------------

  @ReactMethod
  public void initSmartLib(String smartLibConfig) {
  }

  @ReactMethod
  public void setAdUrl(String url) {
    LOGGER.info("<AD_LOG> setAdUrl: " + url);

    if (mIMAWrapper == null || NO_VIDEO.equals(url)) {
      isAdEnabled = false;
    } else {
      mIMAWrapper.setAdTagUrl(url);
    }
  }

  /**
   * The token and DRM headers are set before the new video path, so license requests for it carry
   * the token. The timer is stopped and initialPlay reset, so status reads BUFFERING until the new
   * content plays. The timer is restarted on the main thread after playback or the ad request
   * begins.
   */
  @ReactMethod
  public void playContentFromUrl(int playlistPlaybackChannelIndex,
                                 String url, int positionMillis, String token, Boolean isLive) {
    LOGGER.info("playContentFromUrl() enter");
    contentHasCompleted = false;
    this.token = token;
    LOGGER.info("playContentFromUrl url : " + url);
    LOGGER.info("playContentFromUrl passed token : " + (token == null ? "null" : "***"));
    startPosition = positionMillis;
    isSeeking = false;

    configureDrmCallback();

    if (player != null) {
      stopTimer();
      setInitialPlay(false);

      if (!(currentURL.isEmpty()) &&
              !(currentURL.equalsIgnoreCase(url))) {
        currentURL = url;
        changeAdState(AD_STATES.AD_NONE);
        emitUrlChangedEvent(url);
      }

      this.isLive = isLive;
      //play the video from the url
      runOnUiThread(() -> {
        player.setVideoPath(url);
        player.setMaxResolution(width, height);

        // With ads requested, content is not started here; the delegate's resumeContent starts it
        // once the ads hand back control.
        if (isAdEnabled && ADVERT_STATE.equals(AD_STATES.AD_NONE)) {
          mIMAWrapper.startAdsServices(mAdUiContainer);

          LOGGER.info(AD_LOG_TAG + " AD enabled and AD state is none");

          mIMAWrapper.requestAndPlayAds();
        } else {
          LOGGER.info(AD_LOG_TAG + " AD disabled or AD state is: " + ADVERT_STATE);
          player.start();
        }

        startTimer();
      });
    }
    LOGGER.info("playContentFromUrl() exit");
  }

  /**
   * stop(true) is posted before playContentFromUrl posts its own work, so when called off the main
   * thread the old content stops before the new path is set.
   */
  @ReactMethod
  public void changeUrl(String url, int positionMillis, String token, Boolean isLive) {
    LOGGER.info("changeUrl() enter");
    currentURL = url;
    runOnUiThread(() -> stop(true));
    playContentFromUrl(
            0,
            url,
            positionMillis,
            token,
            isLive);

    // Set after playContentFromUrl has cleared the seek flag. For example, 30 makes currentTime
    // read 30000 until the seek-complete listener clears it.
    if (positionMillis > 0) {
      seekPosition = positionMillis;
      isSeeking = true;
    }
    LOGGER.info("changeUrl() exit");
  }

  @ReactMethod
  public void setResolutionCap(int maxWidth, int maxHeight) {

    LOGGER.info("setResolutionCap called on android");

    this.width = maxWidth;
    this.height = maxHeight;

    if (player != null) {
      player.setMaxResolution(maxWidth, maxHeight);
    }
  }

  @ReactMethod
  public void setLooping(boolean loopVideo) {
    this.loopVideo = loopVideo;
  }

  /**
   * If an ad is on screen, the ad resumes instead of the content and the status timer is not
   * restarted.
   */
  @ReactMethod
  public void play() {
    LOGGER.info(AD_LOG_TAG + " Play enter");

    if (player != null) {
      runOnUiThread(() -> {
        if (isAdEnabled && mIMAWrapper.getIsAdDisplayed()) {
          LOGGER.info(AD_LOG_TAG + " stop enter resuming ad");
          changeAdState(AD_STATES.AD_PLAYING);
          mIMAWrapper.resume();
          return;
        }

        player.resume();
        startTimer();
      });
    }
  }


  @ReactMethod
  public void pause() {
    Log.d(AD_LOG_TAG, "Pause enter ADVERT_STATE : " + ADVERT_STATE);

    if (player != null) {
      runOnUiThread(() -> {
        // With ads on, state AD_NONE also becomes AD_PAUSED, so playContentFromUrl will not
        // request ads again until stop resets the state.
        if (isAdEnabled &&
            mIMAWrapper != null &&
            (ADVERT_STATE.equals(AD_STATES.AD_NONE) ||
                ADVERT_STATE.equals(AD_STATES.AD_PLAYING))) {
          LOGGER.info(AD_LOG_TAG + " Pause enter in runOnUiThread()");

          changeAdState(AD_STATES.AD_PAUSED);
          mIMAWrapper.pause();
        }

        stopTimer();
        player.pause();
      });
    }

    WritableMap map = new WritableNativeMap();
    map.putString("playerState", "PAUSED");
    map.putString("playBackRate", "0.0");
    sendPlayerNotification(map);
  }

  @ReactMethod
  public void stop(boolean isUrlChanged) {
    LOGGER.info("Stop enter");

    runOnUiThread(() -> {
      changeAdState(AD_STATES.AD_NONE);

      if (isAdEnabled && mIMAWrapper != null) {
        mIMAWrapper.stopAds();
      }

      LOGGER.info(AD_LOG_TAG + " isUrlChanged :" + isUrlChanged);
      stopPlayerAction(isUrlChanged);
    });
  }

  /**
   * Exceptions are caught and logged here, so stopping never throws to the caller.
   */
  private void stopPlayerAction(boolean isUrlChanged) {
    try {
      if (player != null) {
        stopTimer();
        setInitialPlay(false);

        LOGGER.info(AD_LOG_TAG + " stop enter stopPlayback()");

        player.stopPlayback();

        WritableMap map = new WritableNativeMap();
        map.putString("playerState", "STOPPED");
        map.putString("playBackRate", "0.0");
        sendPlayerNotification(map);
      }
    } catch (Exception e) {
      LOGGER.warning("Exception occurred in [STOP]");
    }
  }

  /**
   * Rewinds, clears the start offset and stops the player. stop(false) runs inside this
   * main-thread task, so JS receives STOPPED and then ENDED.
   */
  public void ended() {
    LOGGER.info("Ended enter");

    runOnUiThread(() -> {
      try {
        if (player != null) {
          seekToTime(0);
          startPosition = 0;
          stopTimer();
          setInitialPlay(false);

          if (player.isPlaying()) {
            player.stopPlayback();
          }

          stop(false);

          WritableMap map = new WritableNativeMap();
          map.putString("playerState", "ENDED");
          map.putString("playBackRate", "0.0");
          sendPlayerNotification(map);
        }
      } catch (Exception e) {
        LOGGER.warning("Exception occurred in [ENDED]");
      }
    });
  }

  @ReactMethod
  public void seekToTime(int positionMillis) {
    LOGGER.info("Seek to time enter");

    seekPosition = positionMillis;
    isSeeking = true;
    player.seekTo(positionMillis * 1000);
  }

  @ReactMethod
  public void activateAudioTrack(int activeAudioTrack) {
    LOGGER.info("ActivateAudioTrack enter");

    if (player != null) {
      runOnUiThread(() -> player.selectTrack(activeAudioTrack));
    }
  }

  @ReactMethod
  public void activateSubtitleTrack(int activeSubtitleTrack) {
    LOGGER.info("ActivateSubtitleTrack enter");

    if (player != null) {
      runOnUiThread(() -> player.selectTrack(activeSubtitleTrack));
    }
  }

  @ReactMethod
  public void deactivateSubtitleTrack(int activeSubtitleTrack) {
    LOGGER.info("DeactivateSubtitleTrack enter");

    if (player != null) {
      runOnUiThread(() -> player.deselectTrack(activeSubtitleTrack));
    }
  }

  /**
   * Converts a track to the map sent to JS; the caller passes type 0 for audio and 1 for
   * subtitles.
   */
  private WritableMap getMapForTrack(Track track) {
    WritableMap obj = new WritableNativeMap();
    obj.putInt("id", track.id);
    obj.putString("language", track.language);
    obj.putInt("type", track.type);
    return obj;
  }

  private WritableMap getMapForTrackArray(WritableArray tracksArray, String eventName) {
    WritableMap returnObject = new WritableNativeMap();
    returnObject.putArray(eventName, tracksArray);
    return returnObject;
  }

  /**
   * An empty language is reported as "unknown".
   */
  private String getLanguage(OTVTrackInfo trackInfo) {
    String lang = trackInfo.getLanguage();
    return lang.equals("") ? "unknown" : lang;
  }

  /**
   * Wraps the active index under the event name; -1 means no active track of that kind.
   */
  private WritableMap getMapForActiveTrack(int trackId, String eventName) {
    WritableMap returnObject = new WritableNativeMap();
    WritableMap iobj = new WritableNativeMap();
    iobj.putInt("idx", trackId);
    returnObject.putMap(eventName, iobj);
    return returnObject;
  }

  /**
   * Ids are indices in the full track array, not in each list; for example, tracks [video, audio,
   * subtitle] give audio id 1 and subtitle id 2. Four events are sent: both lists, then the active
   * subtitle and the active audio track.
   */
  private void fireTrackChangedListener() {
    OTVTrackInfo[] trackInfo = player.getOTVTrackInfo();
    WritableArray audioTracks = new WritableNativeArray();
    WritableArray subtitles = new WritableNativeArray();

    int activeSubtitleTrackid = -1;
    int activeAudioTrackid = -1;
    for (int i = 0; i < trackInfo.length; i++) {
      OTVTrackInfo otvTrackInfo = trackInfo[i];
      switch (otvTrackInfo.getTrackType()) {
        // audio track
        case 2:
          audioTracks.pushMap(getMapForTrack(new Track(i, getLanguage(otvTrackInfo), 0)));
          if (trackInfo[i].isActive()) {
            activeAudioTrackid = i;
          }
          break;
        // subtitle track
        case 3:
          subtitles.pushMap(getMapForTrack(new Track(i, getLanguage(otvTrackInfo), 1)));
          if (trackInfo[i].isActive()) {
            activeSubtitleTrackid = i;
          }
          break;

        default:
          break;
      }
    }

    ExoPlayerEventEmitter.getInstance().sendEvent("audioTracksChanged", getMapForTrackArray(audioTracks, "audioTracksChanged"));
    ExoPlayerEventEmitter.getInstance().sendEvent("subtitleTracksChanged", getMapForTrackArray(subtitles, "subtitleTracksChanged"));

    ExoPlayerEventEmitter.getInstance().sendEvent("subtitleTrackSelected", getMapForActiveTrack(activeSubtitleTrackid, "subtitleTrackSelected"));
    ExoPlayerEventEmitter.getInstance().sendEvent("audioTrackSelected", getMapForActiveTrack(activeAudioTrackid, "audioTrackSelected"));
  }

  @ReactMethod
  public void mute() {
    // Volume 0 mutes both channels; unmute restores full volume 1.
    runOnUiThread(() -> player.setVolume(0, 0));
  }

  @ReactMethod
  public void unmute() {
    runOnUiThread(() -> player.setVolume(1, 1));
  }

  private boolean checkForBroadPeakStartOverStream(String url) {
    return url.contains("?begin=");
  }

  /**
   * Method called from JS module to set a title.
   *
   * @param title title.
   */
  @ReactMethod
  public void setTitle(final String title) {
  }

  @ReactMethod
  public void setBlurAmountOnFrame(float blurAmt) {
  }

  /**
   * The name under which JS looks up this module.
   */
  @Override
  public String getName() {
    return "ExoPlayerController";
  }

  @ReactMethod
  private void releaseSmartLib(final String caller) {
    LOGGER.info("BpkMdnsMgr: releasing SmartLib ... and caller is " + caller);
  }

  /**
   * Cues an ad with no URL override.
   */
  @ReactMethod
  private void cueAd(final int timeInSeconds) {
    cueAdWithUrlOverride(timeInSeconds, null);
  }

  @ReactMethod
  private void cueAdWithUrlOverride(final int timeInSeconds, final String urlOverride) {
    if (!isAdEnabled || player == null || (!player.isPlaying() && !contentHasCompleted)) {
      return;
    }

    runOnUiThread(() -> {
      if (mIMAWrapper == null) {
        return;
      }

      mIMAWrapper.cueAds(timeInSeconds, urlOverride);
    });
  }

  @ReactMethod
  private void stopAd() {
    if (!isAdEnabled || player == null) {
      return;
    }

    runOnUiThread(() -> {
      if (mIMAWrapper == null) {
        return;
      }

      mIMAWrapper.stopAds();
    });
  }
}
