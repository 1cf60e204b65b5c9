/*
 * Records one finished HTTP request: its start, end and duration, URL, HTTP status, MIME type and
 * response size. The constructor spreads these values over a TimeRange and an HTTPTransfer, and
 * the getters read them back from those holders.
 */
package dorsafen.otv.sdk.statistics;

public class HTTPProcessing {

    private TimeRange   mTimeRange;
    private String   mUrl;
    private String   mMimeType;
    private int      mHttpStatus;
    private HTTPTransfer   mHttpTransfer;


    public HTTPProcessing( long mStartTime, long mEndTime, long mDuration, int mResponse, String mUrl, int mHttpStatus, String mMimeType ) {
        this.mHttpStatus = 0;
        mTimeRange = new TimeRange();
        mTimeRange.setStartTime( mStartTime );
        mTimeRange.setEndTime( mEndTime );
        mTimeRange.setDuration( mDuration );
        mHttpTransfer = new HTTPTransfer();
        this.mUrl = mUrl;
        // The response value is kept as the transfer's payload size, which getResponse reads back.
        mHttpTransfer.setPayloadSize( mResponse );
        this.mHttpStatus = mHttpStatus;
        this.mMimeType = mMimeType;
    }

    public long getStartTime() {
        return mTimeRange.getStartTime();
    }

    public long getEndTime() {
        return mTimeRange.getEndTime();
    }

    public long getDuration() { return mTimeRange.getDuration(); }

    public String getUrl() {
        return mUrl;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * The int status is boxed on return, so the result is never null.
     */
    public Integer getStatus() {
        return mHttpStatus;
    }

    public int getResponse() { return mHttpTransfer.getPayloadSize(); }


}
