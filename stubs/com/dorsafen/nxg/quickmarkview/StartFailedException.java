// Stand-in for the QuickMark watermark library's StartFailedException (see QuickMarkView).
package com.dorsafen.nxg.quickmarkview;

public class StartFailedException extends Exception {
    public StartFailedException(String message) {
        super(message);
    }
}
