/*
 * Turns touches on the control-room view into scrolling of a strip of mini screens and into camera
 * switches. Each event reaching handle first refreshes the scroll range and touch bounds from the
 * control-room geometry. A move along the geometry's orientation shifts and clamps the scroll
 * offset, writes it into the translation part of a 4x4 matrix, and hands that matrix and the range
 * to listeners. A release without a drag either reports a screen click (outside the bounds) or
 * maps the touch to a mini-screen index and switches to the matching control-room camera.
 * setEnabled defers setup to the geometry-ready callback, which fetches the geometry and sets the
 * starting offset.
 */
package com.privaza.sdksupport.camera.control;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.privaza.sdksupport.geometry.ControlRoomGeometry;
import com.privaza.sdksupport.geometry.GeometryManager;
import com.privaza.sdksupport.geometry.GeometryPresets;
import com.privaza.sdksupport.videoplayer.DASHCamera;
import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;
import com.privaza.ybvrlib.GeometryID;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

public class ControlRoomTouchTracker implements TouchDispatcher.TouchHandler, GeometryManager.GeometryReadyListener
{

   /**
    * Position of the last DOWN or MOVE, so each MOVE scrolls only by the distance since the
    * previous event.
    */
   private PointF lastTouch;
   /**
    * Scroll position with x at index 0 and y at index 1; x is written into the matrix as is, y
    * with its sign flipped.
    */
   private float [] scrollOffset;
   /**
    * Net scroll since the last ACTION_DOWN, read on ACTION_UP to tell a drag from a tap; only
    * ACTION_DOWN creates it.
    */
   private float [] dragDelta;
   /**
    * Per axis, the whole strip length minus one mini-screen window, recomputed by updateLayout and
    * also passed to listeners.
    */
   private float [] scrollRange;
   private float [] bounds;
   /**
    * Column-major 4x4 OpenGL matrix of which only the translation entries change.
    */
   private float [] transformMatrix;
   private boolean enabled;
   private ArrayList<YBVRSDKVideoPlayerManager.Listener> listeners;
   /**
    * Stays null until the geometry manager has built a control-room geometry.
    */
   private ControlRoomGeometry controlRoom;

   public ControlRoomTouchTracker()
   {
      enabled = false;
      transformMatrix = new float[16];
      // Identity start, so listeners see no translation until the first scroll.
      Matrix.setIdentityM(transformMatrix, 0);
      lastTouch = new PointF();
      scrollOffset = new float [] {0f, 0f};
      listeners = new ArrayList<>();
   }

   private void ensureControlRoom()
   {
      if (controlRoom == null)
      {
         // Looked up lazily, so every caller retries the lookup while the geometry is still
         // missing.
         controlRoom = (ControlRoomGeometry)GeometryManager.getInstance().getGeometry(GeometryID.ControlRoom);
      }
   }

   private boolean isHorizontal()
   {
      return controlRoom.getOrientation() == ControlRoomGeometry.Orientation.Horizontal;
   }

   private void notifyScrollChanged()
   {
      for (YBVRSDKVideoPlayerManager.Listener l : listeners)
      {
         // Listeners receive the tracker's own matrix array, the same one later scrolls keep
         // writing into.
         l.miniScreensScrollUI(transformMatrix, scrollRange);
      }
   }

   public float [] getTransformMatrix()
   {
      return transformMatrix;
   }

   private void updateLayout()
   {
      if (controlRoom == null) { return; }

      float[] screenOffset = controlRoom.getScreenOffset();
      float[] miniScale = controlRoom.getMiniScreenScale();
      int count = controlRoom.getMiniScreenCount();

      // Example: screenOffset 0.5, miniScale 2 and 4 screens give screenSize 2, miniSize 1 and a
      // scrollRange of 1.
      float screenSize [] = new float [] {screenOffset[0] * count, screenOffset[1] * count};
      float miniSize [] = new float[] {miniScale[0] * screenOffset[0], miniScale[1] * screenOffset[1]};

      scrollRange = new float[] {screenSize[0] - miniSize[0], screenSize[1] - miniSize[1]};
      bounds = controlRoom.getViewScale();
   }

   public void setEnabled(boolean b)
   {
      enabled = b;
      // The geometry-dependent setup runs in onGeometriesBuilt once geometries are ready.
      GeometryManager.getInstance().addReadyListener(this);
   }

   @Override
   public void onGeometriesBuilt()
   {
      ensureControlRoom();
      if (controlRoom == null)
      {
         return;
      }

      // Only the first registered listener is attached to the geometry, so listeners added after
      // this callback miss it.
      if (listeners.size() > 0)
      {
         controlRoom.addListener(listeners.get(0));
      }

      if (enabled)
      {
         ensureControlRoom();
         if (controlRoom == null)
         {
            return;
         }

         updateLayout();

         if (canScroll())
         {
            float newX = 0f;
            float newY = 0f;

            if (isHorizontal())
            {
               // Horizontal strips start at minus half the range on x; with a range of 1 that is
               // -0.5.
               newX = -scrollRange[0]/2f;
            }
            else if (isVertical())
            {
               newY = scrollRange[1]/2f;
            }

            scrollOffset[0] = newX;
            // Stored negated because handle translates y by -scrollOffset[1], which then
            // reproduces newY.
            scrollOffset[1] = -newY;
            setTranslation(newX, newY);
         }
      }
   }

   private boolean isVertical()
   {
      return controlRoom.getOrientation() == ControlRoomGeometry.Orientation.Vertical;
   }

   @Override
   public void handle(MotionEvent event)
   {
      ensureControlRoom();
      if (!enabled || controlRoom == null)
      {
         return;
      }
      // Refreshed on every event so geometry changes made between touches take effect.
      updateLayout();

      int action = event.getAction();
      float mx = event.getX();
      float my = event.getY();

      switch (action)
      {
         case MotionEvent.ACTION_DOWN:
            lastTouch.set(mx, my);
            dragDelta = new float [] {0f, 0f};

            break;

         case MotionEvent.ACTION_MOVE:
            if(isTouchInBounds(mx, my))
            {

               if (isVertical())
               {
                  // Dividing by 700 turns pixels into geometry units: a 350 px drag scrolls 0.5.
                  float dy = (my - lastTouch.y)/700f; // arbitrary scroller
                  lastTouch.set(lastTouch.x, my);
                  scrollOffset[1] += dy;
                  dragDelta[1] += dy;

                  if (canScroll())
                  {
                     scrollOffset[1] =  Math.min(-scrollRange[1], Math.max(0f, scrollOffset[1]));
                  }
                  else
                  {
                     // Keeps the offset within -range..0: with a range of 1, an offset of 0.3
                     // becomes 0 and -1.4 becomes -1.
                     scrollOffset[1] =  Math.max(-scrollRange[1], Math.min(0f, scrollOffset[1]));
                  }
                  // The negated offset matches the sign convention set in onGeometriesBuilt.
                  setTranslation(0f, -scrollOffset[1]);
                  notifyScrollChanged();
               }
               else if (isHorizontal())
               {
                  float dx = (mx - lastTouch.x)/700f; // arbitrary scroller
                  lastTouch.set(mx, lastTouch.y);
                  scrollOffset[0] += dx;
                  dragDelta[0] += dx;

                  if (canScroll())
                  {
                     scrollOffset[0] =  Math.min(-scrollRange[0], Math.max(0f, scrollOffset[0]));
                  }
                  else
                  {
                     scrollOffset[0] =  Math.max(-scrollRange[0], Math.min(0f, scrollOffset[0]));
                  }
                  setTranslation(scrollOffset[0], 0f);
                  notifyScrollChanged();
               }

            }
            break;

         case MotionEvent.ACTION_UP:
            boolean wasDragging = false;

            // Net movement above 0.02 on either axis, about 14 px at the 700 divisor, counts as a
            // drag and the release does nothing else.
            if (Math.abs(dragDelta[0]) > 0.02f || Math.abs(dragDelta[1]) > 0.02f)
            {
               wasDragging = true;
            }

            if (wasDragging)
            {
               break;
            }

            // A tap outside the mini-screen area goes to every listener as a screen click.
            if (!isTouchInBounds(mx, my))
            {
               for (YBVRSDKVideoPlayerManager.Listener l : listeners)
               {
                  l.onScreenClick();
               }
            }
            else
            {
               int cameraIndexTouched = -1;
               if (controlRoom.getOrientation() == ControlRoomGeometry.Orientation.Vertical)
               {
                  // touchMin is the touch divided by screenAspect; touchMax is the visible window
                  // length; each screen's scrolled span is divided by touchMax and compared with
                  // it.
                  float touchMin = my/GeometryPresets.screenAspect[1];
                  float touchMax = controlRoom.getMiniScreenScale()[1] * controlRoom.getScreenOffset()[1];

                  for (int n = 0; n < controlRoom.getMiniScreenCount(); ++n)
                  {
                     float miniTouchMin = n * controlRoom.getScreenOffset()[1] + scrollOffset[1];
                     float miniTouchMax = miniTouchMin + controlRoom.getScreenOffset()[1];

                     // Screens scrolled before the window start, or starting past its end, are
                     // skipped. Example: offset 0.5 and scale 2 give touchMax 1; with no scroll,
                     // screen 1 spans 0.5 to 1.0, so touchMin 0.7 selects index 1.
                     if (miniTouchMin < 0f) { continue; }
                     if (miniTouchMin > touchMax) { continue; }

                     if (touchMin >= (miniTouchMin/touchMax) && touchMin < (miniTouchMax/touchMax))
                     {
                        cameraIndexTouched = n;
                        break;
                     }
                  }
               }
               else
               {
                  float touchMin = mx/GeometryPresets.screenAspect[0];
                  float touchMax = controlRoom.getMiniScreenScale()[0] * controlRoom.getScreenOffset()[0];

                  for (int n = 0; n < controlRoom.getMiniScreenCount(); ++n)
                  {
                     float miniTouchMin = n * controlRoom.getScreenOffset()[0] + scrollOffset[0];
                     float miniTouchMax = miniTouchMin + controlRoom.getScreenOffset()[0];

                     if (miniTouchMin < 0f) { continue; }
                     if (miniTouchMin > touchMax) { continue; }

                     if (touchMin >= (miniTouchMin/touchMax) && touchMin < (miniTouchMax/touchMax) )
                     {
                        cameraIndexTouched = n;
                        break;
                     }
                  }
               }

               if (cameraIndexTouched != -1)
               {
                  YBVRLog.log("ControlRoomTouchTracker-", "changeToControlRoomCamera() -> Attempting to change to control room camera " + cameraIndexTouched);

                  // The index counts only cameras whose geometries include ControlRoom, in the
                  // player's order, so the nth mini screen maps to the nth such camera.
                  ArrayList<DASHCamera> cameras = YBVRSDKVideoPlayerManager.getInstance().getCameras();
                  ArrayList<DASHCamera> controlRoomCameras = new ArrayList<>();

                  for (DASHCamera c : cameras)
                  {
                     if (c.getGeometries().contains(GeometryID.ControlRoom))
                     {
                        controlRoomCameras.add(c);
                     }
                  }

                  YBVRSDKVideoPlayerManager.getInstance().changeToCamera(controlRoomCameras.get(cameraIndexTouched));
               }
            }
            break;
      }
   }

   private void setTranslation(float dx, float dy)
   {
      // Entries 12 to 14 form the translation column of a column-major OpenGL matrix; z is kept at
      // 0.
      transformMatrix[12] = dx;
      transformMatrix[13] = dy;
      transformMatrix[14] = 0f;
   }

   private boolean canScroll()
   {
      float [] s = controlRoom.getMiniScreenScale();
      int n = controlRoom.getMiniScreenCount();

      float s_n = 0f;

      if (isVertical())
      {
         s_n = s[1];
      }
      else if (isHorizontal())
      {
         s_n = s[0];
      }
      else { return false; }

      // Compares the screen count with the whole part of the scale on the active axis; with
      // neither orientation it reports false.
      return n <= (int)s_n;
   }

   private boolean isTouchInBounds(float mx, float my)
   {
      // A touch is in bounds only when both x and y lie in the last bounds fraction of
      // screenAspect; with aspect 1000 and bounds 0.3, x must be at least 700.
      if (mx < GeometryPresets.screenAspect[0] - GeometryPresets.screenAspect[0] * bounds[0])
      {
         return false;
      }
      if (my < GeometryPresets.screenAspect[1] - GeometryPresets.screenAspect[1] * bounds[1])
      {
         return false;
      }
      return true;
   }

   public void addListener(YBVRSDKVideoPlayerManager.Listener l)
   {
      YBVRLog.log("ControlRoomTouchTracker-", "adding listener: " + l);
      // Add listeners before geometries are built if the first one is to be attached to the
      // geometry.
      listeners.add(l);
   }
}
