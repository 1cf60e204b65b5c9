/*
 * Holds player tuning values for HTTP loading, DASH and HLS live start, track selection limits,
 * buffering and adaptive bitrate, grouped into six immutable sub-configurations read through
 * public final fields. Values are collected in the nested Builder, whose private fields each
 * sub-configuration constructor copies when build() runs. buildUpon() goes the other way by
 * seeding a new Builder from an existing configuration. The object also crosses Android Parcel
 * boundaries: writeToParcel flattens all thirty values in a fixed order, and the Parcel
 * constructor reads them back in that same order into a default Builder before assembling the
 * groups. A field added to one path must be added to the builder copy constructor and to both
 * parcel paths at the same position.
 */
package dorsafen.otv.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable configuration that controls player related settings.
 */
public final class OTVPlayerConfiguration implements Parcelable {

  /**
   * Connection settings copied from the builder. The constructor is private, so instances come
   * only from the enclosing configuration's constructors, and the fields cannot change afterwards.
   */
  public static final class OTVHttpDataSourceConfiguration {
    public final int connectTimeoutMillis;
    public final int readTimeoutMillis;
    public final boolean allowCrossProtocolRedirects;
    public final int minimumLoadableRetryCount;

    /**
     * Reads the builder's private fields directly, which Java permits because both classes are
     * nested in the same top-level class.
     */
    private OTVHttpDataSourceConfiguration(Builder builder) {
      this.connectTimeoutMillis = builder.connectTimeoutMillis;
      this.readTimeoutMillis = builder.readTimeoutMillis;
      this.allowCrossProtocolRedirects = builder.allowCrossProtocolRedirects;
      this.minimumLoadableRetryCount = builder.minimumLoadableRetryCount;
    }
  }

  /**
   * DASH live start group. The delay is carried as whole milliseconds in an int, with a builder
   * default of 30000.
   */
  public static final class OTVDashLiveStartConfiguration {
    public final int livePresentationDelayMs;
    public final boolean livePresentationDelayOverridesManifest;

    private OTVDashLiveStartConfiguration(Builder builder) {
      this.livePresentationDelayMs = builder.livePresentationDelayMs;
      this.livePresentationDelayOverridesManifest = builder.livePresentationDelayOverridesManifest;
    }
  }

  /**
   * HLS live start group with a single index, which defaults to 3 in the builder. Nothing checks
   * that it stays non-negative.
   */
  public static final class OTVHlsLiveStartConfiguration {
    public final int startSegmentIndex;

    private OTVHlsLiveStartConfiguration(Builder builder) {
      this.startSegmentIndex = builder.startSegmentIndex;
    }
  }

  /**
   * Track limits come in min/max pairs, plus four audio flags. Neither this class nor the builder
   * checks that a minimum stays at or below its maximum, so a pair such as minVideoWidth 1920 with
   * maxVideoWidth 1280 is stored as given.
   */
  public static final class OTVTrackSelectorConfiguration {
    public final int maxVideoWidth;
    public final int maxVideoHeight;
    public final int minVideoWidth;
    public final int minVideoHeight;
    public final int maxVideoFrameRate;
    public final int minVideoFrameRate;
    public final int maxVideoBitrate;
    public final int minVideoBitrate;
    public final int maxAudioChannelCount;
    public final int maxAudioBitrate;
    public final boolean exceedAudioConstraintsIfNecessary;
    public final boolean allowAudioMixedMimeTypeAdaptiveness;
    public final boolean allowAudioMixedSampleRateAdaptiveness;
    public final boolean allowAudioMixedChannelCountAdaptiveness;

    /**
     * Copies all fourteen track values one to one. Keep this list in step with the builder fields,
     * the copy constructor and both parcel paths.
     */
    private OTVTrackSelectorConfiguration(Builder builder) {
      this.maxVideoWidth = builder.maxVideoWidth;
      this.maxVideoHeight = builder.maxVideoHeight;
      this.minVideoWidth = builder.minVideoWidth;
      this.minVideoHeight = builder.minVideoHeight;
      this.maxVideoFrameRate = builder.maxVideoFrameRate;
      this.minVideoFrameRate = builder.minVideoFrameRate;
      this.maxVideoBitrate = builder.maxVideoBitrate;
      this.minVideoBitrate = builder.minVideoBitrate;
      this.maxAudioChannelCount = builder.maxAudioChannelCount;
      this.maxAudioBitrate = builder.maxAudioBitrate;
      this.exceedAudioConstraintsIfNecessary = builder.exceedAudioConstraintsIfNecessary;
      this.allowAudioMixedMimeTypeAdaptiveness = builder.allowAudioMixedMimeTypeAdaptiveness;
      this.allowAudioMixedSampleRateAdaptiveness = builder.allowAudioMixedSampleRateAdaptiveness;
      this.allowAudioMixedChannelCountAdaptiveness = builder.allowAudioMixedChannelCountAdaptiveness;
    }
  }

  /**
   * Buffer durations in milliseconds. With builder defaults, minBufferMs and maxBufferMs are both
   * 50000, and the playback thresholds are 2500 and 5000.
   */
  public static final class OTVBufferingControlConfiguration {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    private OTVBufferingControlConfiguration(Builder builder) {
      this.minBufferMs = builder.minBufferMs;
      this.maxBufferMs = builder.maxBufferMs;
      this.bufferForPlaybackMs = builder.bufferForPlaybackMs;
      this.bufferForPlaybackAfterRebufferMs = builder.bufferForPlaybackAfterRebufferMs;
    }
  }

  /**
   * Adaptive bitrate group holding three int durations and two float fractions. The fractions
   * default to 0.95 and 0.75 and are not clamped to any range.
   */
  public static final class OTVAbrConfiguration {
    public final int minDurationForQualityIncreaseMs;
    public final int maxDurationForQualityDecreaseMs;
    public final int minDurationToRetainAfterDiscardMs;
    public final float bandwidthFraction;
    public final float bufferedFractionToLiveEdgeForQualityIncrease;

    /**
     * All five values are copied as plain primitives, so the group shares no state with the
     * builder once constructed.
     */
    private OTVAbrConfiguration(Builder builder) {
      this.minDurationForQualityIncreaseMs = builder.minDurationForQualityIncreaseMs;
      this.maxDurationForQualityDecreaseMs = builder.maxDurationForQualityDecreaseMs;
      this.minDurationToRetainAfterDiscardMs = builder.minDurationToRetainAfterDiscardMs;
      this.bandwidthFraction = builder.bandwidthFraction;
      this.bufferedFractionToLiveEdgeForQualityIncrease =
          builder.bufferedFractionToLiveEdgeForQualityIncrease;
    }
  }

  /**
   * Each group reference is final and set once by a constructor, so a configuration never changes
   * after creation. To alter a value, go through buildUpon().
   */
  public final OTVHttpDataSourceConfiguration httpDataSource;
  public final OTVDashLiveStartConfiguration dashLiveStart;
  public final OTVHlsLiveStartConfiguration hlsLiveStart;
  public final OTVTrackSelectorConfiguration trackSelector;
  public final OTVBufferingControlConfiguration bufferingControl;
  public final OTVAbrConfiguration abr;

  /**
   * Called from Builder.build(). Every group is built from the same builder snapshot, so later
   * setter calls on that builder do not reach this instance.
   */
  private OTVPlayerConfiguration(Builder builder) {
    // The abr group is assembled first here, but the groups do not read one another, so their
    // order has no effect on the result.
    this.abr = new OTVAbrConfiguration(builder);
    this.httpDataSource = new OTVHttpDataSourceConfiguration(builder);
    this.dashLiveStart = new OTVDashLiveStartConfiguration(builder);
    this.hlsLiveStart = new OTVHlsLiveStartConfiguration(builder);
    this.trackSelector = new OTVTrackSelectorConfiguration(builder);
    this.bufferingControl = new OTVBufferingControlConfiguration(builder);
  }

  /**
   * Android looks up this public static CREATOR field by name to rebuild instances from a Parcel.
   * Renaming it or making it non-static breaks unparceling.
   */
  public static final Parcelable.Creator<OTVPlayerConfiguration> CREATOR =
      new Parcelable.Creator<OTVPlayerConfiguration>() {
        @Override
        public OTVPlayerConfiguration createFromParcel(Parcel source) {
          // Delegates to the package-private Parcel constructor, which consumes values in the
          // order writeToParcel wrote them.
          return new OTVPlayerConfiguration(source);
        }

        @Override
        public OTVPlayerConfiguration[] newArray(int size) {
          // Returns an array of the requested size whose slots are all null, as the
          // Parcelable.Creator contract expects.
          return new OTVPlayerConfiguration[size];
        }
      };

  // Get a configuration builder with the values set in the specific configuration
  public Builder buildUpon() {
    // The new builder copies every one of the thirty values. For example,
    // config.buildUpon().setMaxBufferMs(60000).build() yields a second configuration that differs
    // only in maxBufferMs, and config itself is left as it was.
    return new Builder(this);
  }

  @Override
  public int describeContents() {
    // Zero means the flattened form contains no file descriptors; only ints and floats are
    // written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // Booleans are written as int 1 or 0, and the reader treats exactly 1 as true and any other
    // int as false. The write order below is the wire format and must match the read order in the
    // Parcel constructor one for one, since the Parcel carries no field names.
    parcel.writeInt(this.httpDataSource.allowCrossProtocolRedirects ? 1 : 0);
    parcel.writeInt(this.dashLiveStart.livePresentationDelayOverridesManifest ? 1 : 0);
    // The two fractions go out as floats, live-edge fraction first and then bandwidth fraction,
    // and must be read back with readFloat at the same two positions.
    parcel.writeFloat(this.abr.bufferedFractionToLiveEdgeForQualityIncrease);
    parcel.writeFloat(this.abr.bandwidthFraction);
    parcel.writeInt(this.abr.minDurationForQualityIncreaseMs);
    parcel.writeInt(this.abr.maxDurationForQualityDecreaseMs);
    parcel.writeInt(this.abr.minDurationToRetainAfterDiscardMs);
    parcel.writeInt(this.httpDataSource.connectTimeoutMillis);
    parcel.writeInt(this.httpDataSource.readTimeoutMillis);
    parcel.writeInt(this.httpDataSource.minimumLoadableRetryCount);
    parcel.writeInt(this.dashLiveStart.livePresentationDelayMs);
    parcel.writeInt(this.hlsLiveStart.startSegmentIndex);
    parcel.writeInt(this.trackSelector.minVideoWidth);
    parcel.writeInt(this.trackSelector.maxVideoWidth);
    parcel.writeInt(this.trackSelector.minVideoHeight);
    parcel.writeInt(this.trackSelector.maxVideoHeight);
    parcel.writeInt(this.trackSelector.minVideoBitrate);
    parcel.writeInt(this.trackSelector.maxVideoBitrate);
    parcel.writeInt(this.trackSelector.minVideoFrameRate);
    parcel.writeInt(this.trackSelector.maxVideoFrameRate);
    parcel.writeInt(this.trackSelector.maxAudioBitrate);
    parcel.writeInt(this.trackSelector.maxAudioChannelCount);
    // The four audio flags follow in this order: mixed channel count, mixed MIME type, exceed
    // constraints, mixed sample rate. This differs from the field declaration order, and the
    // reader follows this write order, not the declaration.
    parcel.writeInt(this.trackSelector.allowAudioMixedChannelCountAdaptiveness ? 1 : 0);
    parcel.writeInt(this.trackSelector.allowAudioMixedMimeTypeAdaptiveness ? 1 : 0);
    parcel.writeInt(this.trackSelector.exceedAudioConstraintsIfNecessary ? 1 : 0);
    parcel.writeInt(this.trackSelector.allowAudioMixedSampleRateAdaptiveness ? 1 : 0);
    // The four buffering ints close the record, bringing the total to thirty values: six booleans
    // as ints, two floats and twenty-two ints.
    parcel.writeInt(this.bufferingControl.minBufferMs);
    parcel.writeInt(this.bufferingControl.maxBufferMs);
    parcel.writeInt(this.bufferingControl.bufferForPlaybackMs);
    parcel.writeInt(this.bufferingControl.bufferForPlaybackAfterRebufferMs);
  }

  /**
   * Package-private, so only CREATOR and same-package code can unparcel. It rebuilds through the
   * public setters rather than assigning fields, so parceled values take the same path as an
   * application-built configuration.
   */
  OTVPlayerConfiguration(Parcel parcel) {
    // Each builder default is overwritten by a parcel value below, so no default survives once all
    // thirty reads complete.
    Builder builder = new Builder();
    // The reads mirror writeToParcel position by position. Moving or removing any single read
    // shifts every later value into the wrong field.
    builder.setAllowCrossProtocolRedirects(parcel.readInt() == 1);
    builder.setLivePresentationDelayOverridesManifest(parcel.readInt() == 1);
    builder.setBufferedFractionToLiveEdgeForQualityIncrease(parcel.readFloat());
    builder.setBandwidthFraction(parcel.readFloat());
    builder.setMinDurationForQualityIncreaseMs(parcel.readInt());
    builder.setMaxDurationForQualityDecreaseMs(parcel.readInt());
    builder.setMinDurationToRetainAfterDiscardMs(parcel.readInt());
    builder.setConnectTimeoutMillis(parcel.readInt());
    builder.setReadTimeoutMillis(parcel.readInt());
    builder.setMinimumLoadableRetryCount(parcel.readInt());
    builder.setLivePresentationDelayMs(parcel.readInt());
    builder.setStartSegmentIndex(parcel.readInt());
    builder.setMinVideoWidth(parcel.readInt());
    builder.setMaxVideoWidth(parcel.readInt());
    builder.setMinVideoHeight(parcel.readInt());
    builder.setMaxVideoHeight(parcel.readInt());
    builder.setMinVideoBitrate(parcel.readInt());
    builder.setMaxVideoBitrate(parcel.readInt());
    builder.setMinVideoFrameRate(parcel.readInt());
    builder.setMaxVideoFrameRate(parcel.readInt());
    builder.setMaxAudioBitrate(parcel.readInt());
    builder.setMaxAudioChannelCount(parcel.readInt());
    builder.setAllowAudioMixedChannelCountAdaptiveness(parcel.readInt() == 1);
    builder.setAllowAudioMixedMimeTypeAdaptiveness(parcel.readInt() == 1);
    builder.setExceedAudioConstraintsIfNecessary(parcel.readInt() == 1);
    builder.setAllowAudioMixedSampleRateAdaptiveness(parcel.readInt() == 1);
    builder.setMinBufferMs(parcel.readInt());
    builder.setMaxBufferMs(parcel.readInt());
    builder.setBufferForPlaybackMs(parcel.readInt());
    builder.setBufferForPlaybackAfterRebufferMs(parcel.readInt());

    // This is the same assembly as the builder-based constructor, so a configuration unparceled
    // from a written one carries equal values in every group.
    this.abr = new OTVAbrConfiguration(builder);
    this.httpDataSource = new OTVHttpDataSourceConfiguration(builder);
    this.dashLiveStart = new OTVDashLiveStartConfiguration(builder);
    this.hlsLiveStart = new OTVHlsLiveStartConfiguration(builder);
    this.trackSelector = new OTVTrackSelectorConfiguration(builder);
    this.bufferingControl = new OTVBufferingControlConfiguration(builder);
  }

  /**
   * Mutable collector for all thirty values. Each setter stores its argument as given and returns
   * this, so calls can be chained before build().
   */
  public static final class Builder {
    private int minDurationForQualityIncreaseMs = 10000; //This is in ms
    private int maxDurationForQualityDecreaseMs = 25000; //This is in ms
    /**
     * The retain-after-discard duration defaults to the same 25000 as the quality-decrease window.
     */
    private int minDurationToRetainAfterDiscardMs = 25000;
    /**
     * The fraction defaults are float literals, so passing a double literal to the setter needs an
     * F suffix or a cast.
     */
    private float bandwidthFraction = 0.95F;
    private float bufferedFractionToLiveEdgeForQualityIncrease = 0.75F;

    /**
     * Connect and read timeouts default to 8000 ms each. Cross-protocol redirects stay off unless
     * enabled, and the retry count defaults to 3.
     */
    private int connectTimeoutMillis = 8000;
    private int readTimeoutMillis = 8000;
    private boolean allowCrossProtocolRedirects = false;
    private int minimumLoadableRetryCount = 3;

    private int livePresentationDelayMs = 30000;
    private boolean livePresentationDelayOverridesManifest = false;

    private int startSegmentIndex = 3;

    /**
     * Maximums default to Integer.MAX_VALUE and minimums to 0, so a pair left unset spans the
     * whole non-negative int range.
     */
    private int maxVideoWidth = Integer.MAX_VALUE;
    private int maxVideoHeight = Integer.MAX_VALUE;
    private int minVideoWidth = 0;
    private int minVideoHeight = 0;
    private int maxVideoFrameRate = Integer.MAX_VALUE;
    private int minVideoFrameRate = 0;
    private int maxVideoBitrate = Integer.MAX_VALUE;
    private int minVideoBitrate = 0;
    private int maxAudioChannelCount = Integer.MAX_VALUE;
    private int maxAudioBitrate = Integer.MAX_VALUE;
    /**
     * Of the four audio flags, only exceedAudioConstraintsIfNecessary defaults to true.
     */
    private boolean exceedAudioConstraintsIfNecessary = true;
    private boolean allowAudioMixedMimeTypeAdaptiveness = false;
    private boolean allowAudioMixedSampleRateAdaptiveness = false;
    private boolean allowAudioMixedChannelCountAdaptiveness = false;

    /**
     * Minimum and maximum buffer both default to 50000 ms. bufferForPlaybackAfterRebufferMs
     * defaults to 5000, twice the 2500 of bufferForPlaybackMs.
     */
    private int minBufferMs = 50000;
    private int maxBufferMs = 50000;
    private int bufferForPlaybackMs = 2500;
    private int bufferForPlaybackAfterRebufferMs = 5000;

    public Builder() {}

    /**
     * No setter validates its argument. Negative durations, zero timeouts and fractions above 1
     * are all stored unchanged.
     */
    public Builder setMinDurationForQualityIncreaseMs(int minDurationForQualityIncreaseMs) {
      this.minDurationForQualityIncreaseMs = minDurationForQualityIncreaseMs;
      return this;
    }

    public Builder setMaxDurationForQualityDecreaseMs(int maxDurationForQualityDecreaseMs) {
      this.maxDurationForQualityDecreaseMs = maxDurationForQualityDecreaseMs;
      return this;
    }

    public Builder setMinDurationToRetainAfterDiscardMs(int minDurationToRetainAfterDiscardMs) {
      this.minDurationToRetainAfterDiscardMs = minDurationToRetainAfterDiscardMs;
      return this;
    }

    public Builder setBandwidthFraction(float bandwidthFraction) {
      this.bandwidthFraction = bandwidthFraction;
      return this;
    }

    public Builder setBufferedFractionToLiveEdgeForQualityIncrease(
        float bufferedFractionToLiveEdgeForQualityIncrease) {
      this.bufferedFractionToLiveEdgeForQualityIncrease =
          bufferedFractionToLiveEdgeForQualityIncrease;
      return this;
    }

    public Builder setConnectTimeoutMillis(int connectTimeoutMillis) {
      this.connectTimeoutMillis = connectTimeoutMillis;
      return this;
    }

    public Builder setReadTimeoutMillis(int readTimeoutMillis) {
      this.readTimeoutMillis = readTimeoutMillis;
      return this;
    }

    public Builder setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
      this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
      return this;
    }

    public Builder setMinimumLoadableRetryCount(int minimumLoadableRetryCount) {
      this.minimumLoadableRetryCount = minimumLoadableRetryCount;
      return this;
    }

    public Builder setLivePresentationDelayMs(int livePresentationDelayMs) {
      this.livePresentationDelayMs = livePresentationDelayMs;
      return this;
    }

    public Builder setLivePresentationDelayOverridesManifest(
        boolean livePresentationDelayOverridesManifest) {
      this.livePresentationDelayOverridesManifest = livePresentationDelayOverridesManifest;
      return this;
    }

    public Builder setStartSegmentIndex(int startSegmentIndex) {
      this.startSegmentIndex = startSegmentIndex;
      return this;
    }
    public Builder setMaxVideoWidth(int maxVideoWidth) {
      this.maxVideoWidth = maxVideoWidth;
      return this;
    }

    public Builder setMaxVideoHeight(int maxVideoHeight) {
      this.maxVideoHeight = maxVideoHeight;
      return this;
    }

    public Builder setMinVideoWidth(int minVideoWidth) {
      this.minVideoWidth = minVideoWidth;
      return this;
    }

    public Builder setMinVideoHeight(int minVideoHeight) {
      this.minVideoHeight = minVideoHeight;
      return this;
    }

    public Builder setMaxVideoFrameRate(int maxVideoFrameRate) {
      this.maxVideoFrameRate = maxVideoFrameRate;
      return this;
    }

    public Builder setMinVideoFrameRate(int minVideoFrameRate) {
      this.minVideoFrameRate = minVideoFrameRate;
      return this;
    }

    public Builder setMaxVideoBitrate(int maxVideoBitrate) {
      this.maxVideoBitrate = maxVideoBitrate;
      return this;
    }

    public Builder setMinVideoBitrate(int minVideoBitrate) {
      this.minVideoBitrate = minVideoBitrate;
      return this;
    }

    public Builder setMaxAudioChannelCount(int maxAudioChannelCount) {
      this.maxAudioChannelCount = maxAudioChannelCount;
      return this;
    }

    public Builder setMaxAudioBitrate(int maxAudioBitrate) {
      this.maxAudioBitrate = maxAudioBitrate;
      return this;
    }

    public Builder setExceedAudioConstraintsIfNecessary(boolean exceedAudioConstraintsIfNecessary) {
      this.exceedAudioConstraintsIfNecessary = exceedAudioConstraintsIfNecessary;
      return this;
    }

    public Builder setAllowAudioMixedMimeTypeAdaptiveness(boolean allowAudioMixedMimeTypeAdaptiveness) {
      this.allowAudioMixedMimeTypeAdaptiveness = allowAudioMixedMimeTypeAdaptiveness;
      return this;
    }

    public Builder setAllowAudioMixedSampleRateAdaptiveness(boolean allowAudioMixedSampleRateAdaptiveness) {
      this.allowAudioMixedSampleRateAdaptiveness = allowAudioMixedSampleRateAdaptiveness;
      return this;
    }

    public Builder setAllowAudioMixedChannelCountAdaptiveness(boolean allowAudioMixedChannelCountAdaptiveness) {
      this.allowAudioMixedChannelCountAdaptiveness = allowAudioMixedChannelCountAdaptiveness;
      return this;
    }

    public Builder setMinBufferMs(int minBufferMs) {
      this.minBufferMs = minBufferMs;
      return this;
    }

    public Builder setMaxBufferMs(int maxBufferMs) {
      this.maxBufferMs = maxBufferMs;
      return this;
    }

    public Builder setBufferForPlaybackMs(int bufferForPlaybackMs) {
      this.bufferForPlaybackMs = bufferForPlaybackMs;
      return this;
    }

    public Builder setBufferForPlaybackAfterRebufferMs(int bufferForPlaybackAfterRebufferMs) {
      this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
      return this;
    }
    /**
     * Each call creates a new configuration from the builder's current values. The same builder
     * can therefore produce several configurations, and changing it after build() leaves earlier
     * results untouched.
     */
    public OTVPlayerConfiguration build() {
      return new OTVPlayerConfiguration(this);
    }

    //Get a configuration builder with the values set in the specific configuration
    private Builder(OTVPlayerConfiguration config) {
      // Copies every field from the six groups back into builder fields. This is the inverse of
      // the sub-configuration constructors and must cover the same thirty fields.
      this.minDurationForQualityIncreaseMs = config.abr.minDurationForQualityIncreaseMs;
      this.maxDurationForQualityDecreaseMs = config.abr.maxDurationForQualityDecreaseMs;
      this.minDurationToRetainAfterDiscardMs = config.abr.minDurationToRetainAfterDiscardMs;
      this.bandwidthFraction = config.abr.bandwidthFraction;
      this.bufferedFractionToLiveEdgeForQualityIncrease =
          config.abr.bufferedFractionToLiveEdgeForQualityIncrease;

      this.connectTimeoutMillis = config.httpDataSource.connectTimeoutMillis;
      this.readTimeoutMillis = config.httpDataSource.readTimeoutMillis;
      this.allowCrossProtocolRedirects = config.httpDataSource.allowCrossProtocolRedirects;
      this.minimumLoadableRetryCount = config.httpDataSource.minimumLoadableRetryCount;

      this.livePresentationDelayMs = config.dashLiveStart.livePresentationDelayMs;
      this.livePresentationDelayOverridesManifest = config.dashLiveStart.livePresentationDelayOverridesManifest;

      this.startSegmentIndex = config.hlsLiveStart.startSegmentIndex;

      // Track selector values are copied by name, not by parcel position, so the order of these
      // assignments does not matter.
      this.maxVideoWidth = config.trackSelector.maxVideoWidth;
      this.maxVideoHeight = config.trackSelector.maxVideoHeight;
      this.minVideoWidth = config.trackSelector.minVideoWidth;
      this.minVideoHeight = config.trackSelector.minVideoHeight;
      this.maxVideoFrameRate = config.trackSelector.maxVideoFrameRate;
      this.minVideoFrameRate = config.trackSelector.minVideoFrameRate;
      this.maxVideoBitrate = config.trackSelector.maxVideoBitrate;
      this.minVideoBitrate = config.trackSelector.minVideoBitrate;
      this.maxAudioChannelCount = config.trackSelector.maxAudioChannelCount;
      this.maxAudioBitrate = config.trackSelector.maxAudioBitrate;
      this.exceedAudioConstraintsIfNecessary = config.trackSelector.exceedAudioConstraintsIfNecessary;
      this.allowAudioMixedMimeTypeAdaptiveness = config.trackSelector.allowAudioMixedMimeTypeAdaptiveness;
      this.allowAudioMixedSampleRateAdaptiveness = config.trackSelector.allowAudioMixedSampleRateAdaptiveness;
      this.allowAudioMixedChannelCountAdaptiveness = config.trackSelector.allowAudioMixedChannelCountAdaptiveness;

      this.minBufferMs = config.bufferingControl.minBufferMs;
      this.maxBufferMs = config.bufferingControl.maxBufferMs;
      this.bufferForPlaybackMs = config.bufferingControl.bufferForPlaybackMs;
      this.bufferForPlaybackAfterRebufferMs = config.bufferingControl.bufferForPlaybackAfterRebufferMs;
    }
  }

}
