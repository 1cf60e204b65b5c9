// Stand-in for the QuickMark watermark library's blob sink, which the SDK implements (see QuickMarkView).
package com.dorsafen.nxg.quickmarkview;

public interface BlobSaver {
    void saveBlob(byte[] blob);
}
