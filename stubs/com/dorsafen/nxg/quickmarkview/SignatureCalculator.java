// Stand-in for the QuickMark watermark library's request signer, which the SDK implements (see QuickMarkView).
package com.dorsafen.nxg.quickmarkview;

public interface SignatureCalculator {
    byte[] calculate(byte[] content);
}
