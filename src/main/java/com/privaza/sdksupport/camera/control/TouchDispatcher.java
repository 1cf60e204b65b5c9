/*
 * Sends each touch event on a view to every registered handler in the order added, and reports
 * every event as consumed.
 */
package com.privaza.sdksupport.camera.control;

import android.view.MotionEvent;
import android.view.View;

import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

public class TouchDispatcher implements View.OnTouchListener
{

   /**
    * Implemented by trackers that react to raw touch events.
    */
   public static interface TouchHandler
   {
      public void handle(MotionEvent event);
   }

   private ArrayList<TouchHandler> handlers = new ArrayList<>();

   public TouchDispatcher()
   {
   }

   public void addHandler(TouchHandler h)
   {
      YBVRLog.log("TouchListener-", "adding listener: " + h);
      handlers.add(h);
   }

   @Override
   public boolean onTouch(View view, MotionEvent event)
   {
      for (TouchHandler h : handlers)
      {
         h.handle(event);
      }

      // Returning true consumes the event, so the view keeps getting the rest of the gesture.
      return true;
   }
}
