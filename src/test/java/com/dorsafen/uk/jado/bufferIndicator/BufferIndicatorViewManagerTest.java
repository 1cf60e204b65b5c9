/*
 * Creates BufferIndicator views with props through the host and records every arc they draw by
 * overriding Canvas.drawArc, so geometry, colour and stroke are checked without reading pixels.
 * The track is drawn first as a full circle in trackColor, then the progress arc in borderColor.
 */
package com.dorsafen.uk.jado.bufferIndicator;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BufferIndicatorViewManagerTest {

    @Test
    public void drawsTheRingFromItsProps() throws Exception {
        ReactInstanceManager host = TestHost.start();
        View ring = host.createView("BufferIndicator", 7, "{\"percentage\": 50, \"borderWidth\": 2, \"borderColor\": \"#f0a\", \"trackColor\": \"#333333\"}");
        // Measuring at exactly 100 by 100 px fixes the bounds that the expected 3-97 rests on.
        ring.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        List<String> arcs = new ArrayList<>();
        // The anonymous Canvas records each arc as text instead of drawing it.
        ring.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(float left, float top, float right, float bottom, float start, float sweep, boolean useCenter, Paint paint) {
                arcs.add(String.format("%.0f-%.0f from %.0f by %.0f in %08x, %.0f wide", left, right, start, sweep, paint.getColor(), paint.getStrokeWidth()));
            }
        });
        // borderWidth 2 gives a 6 px stroke here, and the arcs are inset by half of it, 3 px, on
        // each side; the track sweeps 360 from 0, and 50 percent sweeps 180 from -90, the top;
        // "#f0a" expands to opaque ff00aa.
        assertEquals(List.of("3-97 from 0 by 360 in ff333333, 6 wide", "3-97 from -90 by 180 in ffff00aa, 6 wide"), arcs);
    }

    @Test
    public void takesFourLetterColourNames() throws Exception {
        ReactInstanceManager host = TestHost.start();
        // Only colours are recorded here, so the view is neither measured nor given a borderWidth.
        View ring = host.createView("BufferIndicator", 7, "{\"percentage\": 50, \"borderColor\": \"blue\", \"trackColor\": \"gray\"}");
        List<Integer> colours = new ArrayList<>();
        ring.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(float left, float top, float right, float bottom, float start, float sweep, boolean useCenter, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        // The named colours resolve to Color.GRAY and Color.BLUE, the track's first as it is drawn
        // first.
        assertEquals(List.of(Color.GRAY, Color.BLUE), colours);
    }
}
