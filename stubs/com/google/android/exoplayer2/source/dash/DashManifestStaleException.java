// Stand-in for ExoPlayer 2's DashManifestStaleException: a live MPD was not refreshed in time.
package com.google.android.exoplayer2.source.dash;

import java.io.IOException;

public final class DashManifestStaleException extends IOException {
}
