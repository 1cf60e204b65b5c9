// Stand-in for the QuickMark watermark library's error codes (see QuickMarkView).
package com.dorsafen.nxg.quickmarkview;

public enum QMErrorCode {
    SERVER_ERROR
}
