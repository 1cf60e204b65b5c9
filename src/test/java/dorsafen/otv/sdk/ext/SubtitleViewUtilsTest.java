/*
 * Checks SubtitleViewUtils.resolveTextSize for fractional cue sizes: the padded size (third
 * argument) normally applies, and the full size (fourth argument) applies when the cue ignores
 * padding.
 */
package dorsafen.otv.sdk.ext;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.text.Cue;

import org.junit.Test;

public class SubtitleViewUtilsTest {
    @Test
    public void fractionalSizesTakeTheRenderersHeightUnlessTheyIgnoreThePadding() {
        // 0.05 × 800 = 40 for a plain fractional size; 0.05 × 1000 = 50 when padding is ignored.
        assertEquals(40f, SubtitleViewUtils.resolveTextSize(Cue.TEXT_SIZE_TYPE_FRACTIONAL, 0.05f, 800, 1000), 0f);
        assertEquals(50f, SubtitleViewUtils.resolveTextSize(Cue.TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING, 0.05f, 800, 1000), 0f);
    }
}
