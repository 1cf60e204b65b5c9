/*
 * Checks the watermark's two modes. In push mode it takes blobs and binds to a view at once. In
 * pull mode it refuses blobs and binds only once a token is set. Error IDs go to errors through
 * the listener.
 */
package dorsafen.otv.sdk.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.OTVVideoView;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<WatermarkErrorId> errors = new ArrayList<>();

    @Test
    public void pushModeTakesBlobsAndStartsNothingOnBind() {
        Watermark watermark = Watermark.createInPushMode(context, "secret");
        watermark.addErrorListener((id, message) -> errors.add(id));
        // A non-empty blob is accepted; an empty one is refused and reported as
        // PUSH_MODE_INVALID_BLOB.
        assertTrue(watermark.setBlob(new byte[] {1, 2}, false));
        assertFalse(watermark.setBlob(new byte[0], true));
        OTVVideoView view = new OTVVideoView(context);
        int children = view.getChildCount();
        // Binding adds one child view; binding a second view is ignored and the first stays bound.
        watermark.bind(view);
        watermark.bind(new OTVVideoView(context));
        assertSame(view, watermark.boundPlayer());
        assertEquals(children + 1, view.getChildCount());
        // Unbinding removes the added child.
        watermark.unbind(view);
        assertEquals(children, view.getChildCount());
        assertEquals("[PUSH_MODE_INVALID_BLOB]", errors.toString());
    }

    @Test
    public void pullModeNeedsItsServerAndTokenAndTakesNoBlob() {
        // An empty server URL gives no watermark.
        assertNull(Watermark.createInPullMode(context, "", "token", "key", "secret"));
        // A null token is accepted at creation, but bind does nothing until setToken supplies one.
        Watermark watermark = Watermark.createInPullMode(context, "http://localhost/quickmark", null, "key", "secret");
        watermark.addErrorListener((id, message) -> errors.add(id));
        assertFalse(watermark.setBlob(new byte[] {1, 2}, false));
        OTVVideoView view = new OTVVideoView(context);
        int children = view.getChildCount();
        watermark.bind(view);
        assertNull(watermark.boundPlayer());
        assertEquals(children, view.getChildCount());
        watermark.setToken("token");
        watermark.bind(view);
        assertSame(view, watermark.boundPlayer());
        // Binding without a token reports no error; the only error comes from the refused blob.
        assertEquals("[UPDATE_BLOB_NOT_IN_PUSH_MODE]", errors.toString());
    }
}
