/*
 * Checks Utils' static conversions from ExoPlayer track data to the SDK's track type and encoding
 * codes and role strings, and the text encoding of stream keys in both directions.
 */
package dorsafen.otv.sdk.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void exoTracksConvertToOtvTypesEncodingsAndCharacteristics() {
        // Video, audio and text map to 1, 2 and 3; any other type maps to 0.
        assertArrayEquals(new int[] {1, 2, 3, 0}, new int[] {Utils.convertTrackType(C.TRACK_TYPE_VIDEO),
                Utils.convertTrackType(C.TRACK_TYPE_AUDIO), Utils.convertTrackType(C.TRACK_TYPE_TEXT),
                Utils.convertTrackType(C.TRACK_TYPE_UNKNOWN)});
        // The codec string takes precedence: "avc1..." gives 4 and "stpp" gives 6 even with a VTT
        // MIME type. With no codecs, the MIME type decides.
        assertEquals(4, encoding("avc1.64001f", MimeTypes.TEXT_VTT));
        assertEquals(6, encoding("stpp", MimeTypes.TEXT_VTT));
        assertEquals(1, encoding(null, MimeTypes.APPLICATION_CEA608));
        assertEquals(2, encoding(null, MimeTypes.APPLICATION_CEA708));
        assertEquals(5, encoding(null, MimeTypes.APPLICATION_SUBRIP));
        assertEquals(3, encoding(null, MimeTypes.APPLICATION_ID3));
        assertEquals(0, encoding("mp4a.40.2", "audio/mp4a-latm"));
        // Trick play has no string and is dropped; the rest are joined with commas.
        assertEquals("public.accessibility.describes-video,public.easy-to-read",
                Utils.translateRoleFlags(C.ROLE_FLAG_DESCRIBES_VIDEO | C.ROLE_FLAG_EASY_TO_READ | C.ROLE_FLAG_TRICK_PLAY));
    }

    @Test
    public void streamKeysEncodeAsTextAndBack() {
        List<StreamKey> keys = Arrays.asList(new StreamKey(0, 1, 2), new StreamKey(0, 12, 0));
        // Each key is written as period.group.stream, with keys separated by commas; a two-digit
        // group is kept whole.
        assertEquals("0.1.2,0.12.0", Utils.encodeStreamKeys(keys));
        assertEquals(keys, Utils.decodeStreamKeys("0.1.2,0.12.0"));
        // An empty list and an empty string map to each other.
        assertEquals("", Utils.encodeStreamKeys(new ArrayList<>()));
        assertTrue(Utils.decodeStreamKeys("").isEmpty());
        // A key with only two parts is rejected with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Utils.decodeStreamKeys("0.1"));
    }

    private static int encoding(String codecs, String sampleMimeType) {
        return Utils.convertTrackEncodeType(new Format.Builder().setCodecs(codecs).setSampleMimeType(sampleMimeType)
                .build());
    }
}
