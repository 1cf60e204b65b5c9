// Stand-in for ExoPlayer 2's ParsingLoadable: here only its Parser, which turns loaded bytes into an object.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class ParsingLoadable {
    private ParsingLoadable() {}

    public interface Parser<T> {
        /** uri is where the data came from; relative references in it resolve against it. */
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }
}
