package com.privaza.sdksupport.camera.control;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;

/**
 * Turns one-finger drags into rotations of the view: touchRotationSpeed pixels of drag turn the view by one degree, the
 * drag is first turned by the device's roll so that it follows the screen, and invertY flips the vertical direction.
 * Each move reports the rotation delta in degrees; lifting the finger after a drag reports the fling velocity in
 * degrees per frame, and a tap is reported as a screen click.
 */
public class RotationTouchTracker implements TouchDispatcher.TouchHandler {

    /** Receives rotation deltas in degrees and fling velocities in degrees per frame. */
    public interface RotationListener {
        void onRotate(PointF rotationDelta);

        void onScroll(float velX, float velY);
    }

    /** Drags shorter than this, in pixels, are taps. */
    private static final float TAP_SLOP = 10f;
    /** Frames per second the fling velocity is given for. */
    private static final float FRAMES_PER_SECOND = 60f;

    private final float touchRotationSpeed;
    private final boolean invertY;
    private RotationListener rotationListener;
    private YBVRSDKVideoPlayerManager.Listener screenListener;

    private final PointF lastTouch = new PointF();
    private final PointF downTouch = new PointF();
    private final PointF velocity = new PointF();
    private long lastEventTime;
    private boolean dragging;
    private float roll;

    public RotationTouchTracker(float touchRotationSpeed, boolean invertY) {
        this.touchRotationSpeed = touchRotationSpeed;
        this.invertY = invertY;
    }

    public void setListener(RotationListener listener) {
        rotationListener = listener;
    }

    /** The listener told of taps on the screen. */
    public void setListener(YBVRSDKVideoPlayerManager.Listener listener) {
        screenListener = listener;
    }

    public void removeListener(RotationListener listener) {
        if (rotationListener == listener) {
            rotationListener = null;
        }
    }

    /** Turns the view by rx, ry degrees, as a drag would. */
    public void accumulateRotation(float rx, float ry) {
        if (rotationListener != null) {
            rotationListener.onRotate(new PointF(rx, ry));
        }
    }

    /** Forgets the gesture in progress, so that it is not flung on after the view was recentred. */
    public void reset() {
        dragging = false;
        velocity.set(0f, 0f);
    }

    /** The device's roll, in radians, that drags are turned by. */
    public void setRoll(float roll) {
        this.roll = roll;
    }

    @Override
    public void handle(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(x, y);
                downTouch.set(x, y);
                velocity.set(0f, 0f);
                lastEventTime = event.getEventTime();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downTouch.x, y - downTouch.y) < TAP_SLOP) {
                    break;
                }
                dragging = true;
                float dx = (x - lastTouch.x) / touchRotationSpeed;
                float dy = (y - lastTouch.y) / touchRotationSpeed * (invertY ? -1 : 1);
                float cos = (float) Math.cos(roll);
                float sin = (float) Math.sin(roll);
                float rx = cos * dx - sin * dy;
                float ry = sin * dx + cos * dy;
                long dt = event.getEventTime() - lastEventTime;
                if (dt > 0) {
                    velocity.set(rx * 1000f / dt / FRAMES_PER_SECOND, ry * 1000f / dt / FRAMES_PER_SECOND);
                }
                lastTouch.set(x, y);
                lastEventTime = event.getEventTime();
                accumulateRotation(rx, ry);
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (rotationListener != null) {
                        rotationListener.onScroll(velocity.x, velocity.y);
                    }
                } else if (screenListener != null) {
                    screenListener.onScreenClick();
                }
                dragging = false;
                break;
        }
    }
}
