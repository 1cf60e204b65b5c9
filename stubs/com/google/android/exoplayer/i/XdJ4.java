// Stand-in for ExoPlayer 1's UriDataSource (scrambled to i.XdJ4), written from its callers in this project.
package com.google.android.exoplayer.i;

public interface XdJ4 extends UxZm {

    /** The URI open, after any redirect, or null when closed. */
    String getUri();
}
