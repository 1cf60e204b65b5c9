// Stand-in for the QuickMark watermark library's message listener (see QuickMarkView).
package com.dorsafen.nxg.quickmarkview;

public interface QMMessageListener {
    void onMessageReceived(String message);
}
