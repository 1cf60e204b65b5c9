/*
 * Feeds camera rotation into the renderer from two sources, touch drags and device orientation,
 * each gated by a flag. Touch scroll velocity becomes a renderer fling only while touch is
 * enabled. Rotation deltas and sensor matrices are applied only while orientationActive is set;
 * onCameraChange clears it for flat cameras and sets it for others. Both sources are created
 * lazily by their getters, which register this manager as listener, and detachRotators unregisters
 * it.
 */
package com.privaza.sdksupport.camera.control;

import android.content.Context;
import android.graphics.PointF;

import com.privaza.ybvrlib.YBVRLog;

public class YBVRCameraRotationManager implements RotationTouchTracker.RotationListener,
        PhoneOrientationListener.OrientationListener {

    private float roll;
    private float pitch, yaw;

    private boolean touchEnabled;
    private boolean orientationActive;

    private RotationTouchTracker touchRotator;
    private PhoneOrientationListener orientationRotator;

    private YBVRRenderer renderer;
    private Context context;

    public YBVRCameraRotationManager(YBVRRenderer r, Context c)
    {
        this.touchEnabled = false;
        this.orientationActive = false;

        this.renderer = r;
        this.context = c;
    }

    /**
     * getTouchRotator must have run first; before that touchRotator is null.
     */
    public void rotateBy(float rx, float ry) {

        touchRotator.accumulateRotation(rx, ry);
    }

    public void setTouchEnabled(boolean enabled)
    {
        this.touchEnabled = enabled;
    }

    public void reset() {

        this.renderer.resetOrientation();
        if (touchRotator != null) {
            touchRotator.reset();
        }
    }

    /**
     * Arguments only matter on the first call; later calls return the existing tracker unchanged.
     * Limits go to the renderer as yaw, then pitch.
     */
    public RotationTouchTracker getTouchRotator(float touchRotationSpeed, float pitch, float yaw, boolean invertY)
    {
        if (touchRotator == null) {

            YBVRLog.log("YBVRCameraRotationManager-", "adding touch camera rotator...");
            touchRotator = new RotationTouchTracker(touchRotationSpeed, invertY);

            renderer.setAngleLimits(yaw, pitch);
            touchRotator.setListener(this);
        }

        return touchRotator;
    }

    public PhoneOrientationListener getOrientationRotator()
    {
        if (orientationRotator == null) {

            YBVRLog.log("YBVRCameraRotationManager-", "adding device orientation camera rotator...");

            orientationRotator = new PhoneOrientationListener(context);
            orientationRotator.addListener(this);
        }

        return orientationRotator;
    }

    public void detachRotators()
    {
        if (orientationRotator != null)
        {
            // The rotators stay in their fields, so the getters later return the same instances
            // without registering again.
            orientationRotator.stop();
            orientationRotator.removeListener(this);
        }
        if (touchRotator != null)
        {
            touchRotator.removeListener(this);
        }
    }

    public void onCameraChange(boolean isFlat, boolean isAutoreset) {

        YBVRLog.log("YBVRCameraRotationManager-", "onCameraChange-> isFlat:" + isFlat);

        // Flat cameras turn orientation off and reset the view; other cameras reset only when
        // autoreset is asked, then turn orientation on.
        if (isFlat)
        {
            orientationActive = false;
            reset();
        }
        else
        {
            if (isAutoreset)
            {
                reset();
            }
            orientationActive = true;
        }
    }

    @Override
    public void onRotate(PointF rotation)
    {
        if (orientationActive)
        {
            pitch = rotation.y;
            yaw = rotation.x;

            // Any running fling is stopped before the offsets are added.
            renderer.stopFling();
            renderer.addPitchOffset(pitch);
            renderer.addYawOffset(yaw);
        }
    }

    @Override
    public void onScroll(float velX, float velY)
    {
        if (touchEnabled)
        {
            // Touch velocity is handed on as a fling only while touch is enabled.
            renderer.setFlingVelocity(velX, velY);
        }
    }

    @Override
    public void onOrientationChanged(float[] rotationMatrix, float roll)
    {
        if (orientationActive)
        {
            if (touchRotator != null)
            {
                // The roll is stored. Without a touch rotator, updateSensorMatrix gets
                // the last stored value.
                this.roll = roll;
                touchRotator.setRoll(roll);
            }

            // The matrix goes to the renderer with the stored roll.
            renderer.updateSensorMatrix(rotationMatrix, this.roll);
        }
    }
}
