// Stand-in for ExoPlayer 2's KeysExpiredException: the CDM reports the session's keys expired.
package com.google.android.exoplayer2.drm;

public final class KeysExpiredException extends Exception {
}
