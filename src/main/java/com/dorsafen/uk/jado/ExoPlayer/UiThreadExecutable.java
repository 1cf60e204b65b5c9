/*
 * Single-method task interface that TaskRunnable wraps into a Runnable.
 */
package com.dorsafen.uk.jado.ExoPlayer;

interface UiThreadExecutable {

    void execute();
}
