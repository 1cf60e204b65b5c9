/*
 * Drives the BatchEpgViews module's batchUpdateCells through the booted host and checks both its
 * callback status and what happened to the native views. The first test creates views under the
 * tags the two cells name, so the placed cell is moved and labelled and the other is hidden. The
 * second creates neither view, so the module reports NULL_VIEW_ENCOUNTERED instead of SUCCESS.
 */
package com.dorsafen.uk.jado.batchEpgViews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.views.view.ReactViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatchEpgViewsTest {

    private static final String CELL = "{\"cl\": {\"cId\": %d, \"t\": \"News\", \"cx\": \"-12 30 40 0 0 150\"}}";

    /**
     * Sends one batch that places the cell cellId and lists outOfViewId as out of view; the
     * trailing 0 is the callback, which is argument 1 and so appears in sent as #1.
     */
    private List<String> update(ReactInstanceManager host, int cellId, int outOfViewId) throws Exception {
        host.call("BatchEpgViews", "batchUpdateCells", "[{\"reverse\": false, \"timeBarPosition\": 5, \"cellPositions\": ["
                + String.format(CELL, cellId) + "], \"outOfViewCells\": [" + String.format(CELL, outOfViewId) + "]}, 0]");
        // Runs the main looper so that view changes the module posted there are done before the
        // caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return host.getCurrentReactContext().sent;
    }

    @Test
    public void placesTheCellsLabelsThemAndHidesThoseOutOfView() throws Exception {
        ReactInstanceManager host = TestHost.start();
        ReactViewGroup cell = (ReactViewGroup) host.createView("RCTView", 20, "{}");
        View outOfView = host.createView("RCTView", 21, "{}");
        assertEquals(List.of("callback BatchEpgViews.batchUpdateCells#1 [\"SUCCESS\"]"), update(host, 20, 21));
        float density = cell.getResources().getDisplayMetrics().density;
        // The second and third numbers of cx, 30 and 40, become the cell's X and Y scaled by
        // density, e.g. 60 and 80 px at density 2.
        assertEquals(30 * density, cell.getX(), 0.01);
        assertEquals(40 * density, cell.getY(), 0.01);
        // The label t ends up as the text of the cell's first child.
        assertEquals("News", ((TextView) cell.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, outOfView.getVisibility());
    }

    @Test
    public void reportsACellWithoutAView() throws Exception {
        ReactInstanceManager host = TestHost.start();
        assertEquals(List.of("callback BatchEpgViews.batchUpdateCells#1 [\"NULL_VIEW_ENCOUNTERED\"]"), update(host, 30, 31));
    }
}
