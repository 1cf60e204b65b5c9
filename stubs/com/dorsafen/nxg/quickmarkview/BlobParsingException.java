// Stand-in for the QuickMark watermark library's BlobParsingException (see QuickMarkView).
package com.dorsafen.nxg.quickmarkview;

public class BlobParsingException extends Exception {
    public BlobParsingException(String message) {
        super(message);
    }
}
