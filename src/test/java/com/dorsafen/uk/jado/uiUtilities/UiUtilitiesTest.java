/*
 * Covers UiUtilities' translateY on a view that exists and on a tag with no view, and
 * HideSpashScreen's effect on the window. translateY takes two callbacks, arguments 4 and 5: the
 * first answers once the view has been animated, the second when no view has the tag.
 */
package com.dorsafen.uk.jado.uiUtilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiUtilitiesTest {

    @Test
    public void translateYAnimatesTheViewThenCallsBack() throws Exception {
        ReactInstanceManager host = TestHost.start();
        View view = host.createView("RCTView", 12, "{}");
        // Tag 12 is the view created above; the main looper is then run 400 ms on the clock so the
        // animation has ended.
        host.call("UiUtilities", "translateY", "[12, 10, 100, 300, 0, 0]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The view ends with Y at 100 dp in pixels, e.g. 200 px at density 2.
        assertEquals(100 * view.getResources().getDisplayMetrics().density, view.getY(), 0.01);
        assertEquals(List.of("callback UiUtilities.translateY#4 []"), host.getCurrentReactContext().sent);
    }

    @Test
    public void translateYOfAnUnknownViewCallsNotFound() throws Exception {
        ReactInstanceManager host = TestHost.start();
        // No view has tag 99, so callback 5 answers and callback 4 does not.
        host.call("UiUtilities", "translateY", "[99, 10, 100, 300, 0, 0]");
        assertEquals(List.of("callback UiUtilities.translateY#5 []"), host.getCurrentReactContext().sent);
    }

    @Test
    public void hideSplashScreenBlacksOutTheWindow() throws Exception {
        ReactInstanceManager host = TestHost.start();
        host.call("UiUtilities", "HideSpashScreen", "[]");
        View decor = host.getCurrentReactContext().getCurrentActivity().getWindow().getDecorView();
        // The decor background becomes a plain black ColorDrawable.
        assertEquals(Color.BLACK, ((ColorDrawable) decor.getBackground()).getColor());
    }
}
