// Stand-in for ExoPlayer 2's TransferListener: told of a data source's transfers (the bandwidth meter's input).
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
    void onTransferStart(DataSource source, DataSpec dataSpec);

    void onBytesTransferred(DataSource source, DataSpec dataSpec, int bytesTransferred);

    void onTransferEnd(DataSource source, DataSpec dataSpec);
}
