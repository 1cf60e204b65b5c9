// Stand-in for the QuickMark watermark library's error listener (see QuickMarkView).
package com.dorsafen.nxg.quickmarkview;

public interface QMErrorListener {
    void onError(QMErrorCode errorCode, String errorInformation);
}
