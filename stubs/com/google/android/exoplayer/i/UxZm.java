// Stand-in for ExoPlayer 1's DataSource (scrambled to i.UxZm), written from its callers in this project.
package com.google.android.exoplayer.i;

import android.net.Uri;

import java.io.IOException;

public interface UxZm {

    /** Opens uri from position for length bytes (-1: to the end) and returns the length, or -1 when not known. */
    long open(Uri uri, long position, long length) throws IOException;

    /** Reads up to length bytes; returns -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
