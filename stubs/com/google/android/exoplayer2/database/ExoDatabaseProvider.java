// Stand-in for ExoPlayer 2's ExoDatabaseProvider: the app's database for cache indexes. The stand-in cache keeps its
// index in its own folder, so nothing is held here.
package com.google.android.exoplayer2.database;

import android.content.Context;

public final class ExoDatabaseProvider implements DatabaseProvider {
    public ExoDatabaseProvider(Context context) {
    }
}
