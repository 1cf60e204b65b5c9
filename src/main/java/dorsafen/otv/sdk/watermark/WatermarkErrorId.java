package dorsafen.otv.sdk.watermark;

import com.dorsafen.nxg.quickmarkview.QMErrorCode;

/**
 * Watermark error ids. Values below 5 are the SDK's own; from 5 up they follow the QuickMark
 * error codes in order (value = code ordinal + 5).
 */
public enum WatermarkErrorId {
    UPDATE_BLOB_NOT_IN_PUSH_MODE(0),
    PUSH_MODE_INVALID_BLOB(1),
    QUICKMARK_SERVER_ERROR(5 + QMErrorCode.SERVER_ERROR.ordinal());

    private final int mValue;

    WatermarkErrorId(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @return the id with that value, or null for an unknown value
     */
    public static WatermarkErrorId fromValue(int value) {
        for (WatermarkErrorId id : values()) {
            if (id.mValue == value) {
                return id;
            }
        }
        return null;
    }
}
