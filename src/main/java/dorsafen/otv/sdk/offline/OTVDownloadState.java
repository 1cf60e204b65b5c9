package dorsafen.otv.sdk.offline;

/**
 * The states of a download. A new download is PREPARING until its manifest is read (PREPARED), then
 * RUNNING, PAUSED or FAILED until COMPLETED; REMOVED is the last state, told once it is gone.
 * The values are stored in the database and must not change.
 */
public enum OTVDownloadState {
    STATE_PREPARING(0),
    STATE_PREPARED(1),
    STATE_RUNNING(2),
    STATE_PAUSED(3),
    STATE_COMPLETED(4),
    STATE_FAILED(5),
    STATE_REMOVED(6);

    private final int mValue;

    OTVDownloadState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @return the state stored as value; an unknown value gives STATE_FAILED
     */
    public static OTVDownloadState fromValue(int value) {
        for (OTVDownloadState state : values()) {
            if (state.mValue == value) {
                return state;
            }
        }
        return STATE_FAILED;
    }
}
