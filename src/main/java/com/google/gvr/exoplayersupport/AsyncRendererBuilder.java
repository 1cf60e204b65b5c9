package com.google.gvr.exoplayersupport;

/**
 * Builds the renderers of a stream for a player, possibly after loading the stream's manifest, and hands them to the
 * player when done.
 */
public interface AsyncRendererBuilder {

    /**
     * Starts building for player. targetResolution is the video height to start at, where the builder honours it.
     */
    void init(VideoPlayer player, int targetResolution);

    /** Stops a build in progress; its results are no longer handed to the player. */
    void cancel();
}
