// Stand-in for ExoPlayer 2's SimpleCache: media stored as files in one folder, one file per key (named by the key's
// name-based UUID). A folder is held by one SimpleCache at a time, until release().
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.database.DatabaseProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class SimpleCache implements Cache {
    private static final Set<File> lockedFolders = new HashSet<>();

    public final File cacheDir;
    /**
     * The evictor and databaseProvider are stored but never consulted, so nothing is ever evicted,
     * even with a size-bounded evictor, unlike ExoPlayer's SimpleCache.
     */
    private final CacheEvictor evictor;
    private final DatabaseProvider databaseProvider;
    private boolean released;

    public SimpleCache(File cacheDir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
        synchronized (lockedFolders) {
            if (!lockedFolders.add(cacheDir.getAbsoluteFile())) {
                throw new IllegalStateException("Another SimpleCache instance uses the folder: " + cacheDir);
            }
        }
        cacheDir.mkdirs();
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        this.databaseProvider = databaseProvider;
    }

    @Override
    public File getCachedFile(String key) {
        File file = file(key);
        return file.isFile() ? file : null;
    }

    @Override
    public File startFile(String key) throws IOException {
        return File.createTempFile(file(key).getName(), ".tmp", cacheDir);
    }

    @Override
    public void commitFile(String key, File file) throws IOException {
        if (!file.renameTo(file(key))) {
            throw new IOException("Cannot store " + key + " in " + cacheDir);
        }
    }

    private File file(String key) {
        return new File(cacheDir, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + ".exo");
    }

    @Override
    public void release() {
        if (!released) {
            released = true;
            synchronized (lockedFolders) {
                lockedFolders.remove(cacheDir.getAbsoluteFile());
            }
        }
    }
}
