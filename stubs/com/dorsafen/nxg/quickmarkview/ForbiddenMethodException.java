// Stand-in for the QuickMark watermark library's ForbiddenMethodException (see QuickMarkView).
package com.dorsafen.nxg.quickmarkview;

public class ForbiddenMethodException extends Exception {
    public ForbiddenMethodException(String message) {
        super(message);
    }
}
