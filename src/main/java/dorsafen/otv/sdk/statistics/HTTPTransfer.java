/*
 * Holds one HTTP transfer's payload size, which is zero until set.
 */
package dorsafen.otv.sdk.statistics;

public class HTTPTransfer {

    private int mPayloadSize;

    public int getPayloadSize() {
        return mPayloadSize;
    }

    public void setPayloadSize(int mPayloadSize) {
        this.mPayloadSize = mPayloadSize;
    }
}
