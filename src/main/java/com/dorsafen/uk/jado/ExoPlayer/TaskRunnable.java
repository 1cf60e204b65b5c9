/*
 * Adapts a UiThreadExecutable to Runnable so it can be posted; run just calls execute.
 */
package com.dorsafen.uk.jado.ExoPlayer;

public class TaskRunnable implements Runnable {
    private UiThreadExecutable oneTimeTask;

    TaskRunnable(UiThreadExecutable oneTimeTask) {
        this.oneTimeTask = oneTimeTask;
    }

    @Override
    public void run() {
        oneTimeTask.execute();
    }
}
