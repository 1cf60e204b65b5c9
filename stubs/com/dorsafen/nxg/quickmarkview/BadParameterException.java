// Stand-in for the QuickMark watermark library's BadParameterException (see QuickMarkView).
package com.dorsafen.nxg.quickmarkview;

public class BadParameterException extends Exception {
    public BadParameterException(String message) {
        super(message);
    }
}
