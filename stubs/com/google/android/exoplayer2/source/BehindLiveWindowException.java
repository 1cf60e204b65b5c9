// Stand-in for ExoPlayer 2's BehindLiveWindowException: a live position fell out of the playlist's window.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
}
