/*
 * Checks how DASH thumbnail sprite sheets are cut into timed tiles, using helpers from
 * OTVVideoViewJobsTest that draw sheets of coloured tiles and serve them over HTTP. One path
 * injects a representation and listener and calls createThumbnailView directly with sheet bytes.
 * The other parses MPD text, which builds the view on the parser's mBuildThread and reports
 * through the listener. The listener appends each call to calls as short text.
 */
package dorsafen.otv.sdk.thumbnail;

import static dorsafen.otv.sdk.OTVVideoViewJobsTest.assertColour;
import static dorsafen.otv.sdk.OTVVideoViewJobsTest.serve;
import static dorsafen.otv.sdk.OTVVideoViewJobsTest.spriteSheet;
import static dorsafen.otv.sdk.OTVVideoViewJobsTest.tileColour;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashThumbnailParserTest {
    private final List<String> calls = new ArrayList<>();
    private final IOTVThumbnailListener listener = new IOTVThumbnailListener() {
        public void preparing() { calls.add("preparing"); }
        public void error(int error) { calls.add("error " + error); }
        public void prepared(OTVThumbnailView thumbnailView) {
            calls.add("prepared " + thumbnailView.getThumbnails().size());
        }
        public void noThumbnails() { calls.add("none"); }
    };
    private final DashThumbnailParser parser = new DashThumbnailParser(RuntimeEnvironment.getApplication());

    @Test
    public void eachSheetIsCutIntoItsGridSpreadOverItsSegment() {
        // A 640x360 sheet with a 2x2 grid gives 320x180 tiles.
        byte[] sheet = spriteSheet(2, 2, 640, 360);
        OTVThumbnailView view = thumbnails("2x2", sheet, sheet);
        List<Long> times = new ArrayList<>();
        for (OTVThumbnail thumbnail : view.getThumbnails()) {
            times.add(thumbnail.getStartTime());
        }
        // Two 4 s sheets of four tiles each give eight thumbnails 1000 ms apart. They start at 0
        // because the 2 s presentation time offset is taken off the segment times.
        assertEquals(Arrays.asList(0L, 1000L, 2000L, 3000L, 4000L, 5000L, 6000L, 7000L), times);
        // Index 6 is the third tile of the second sheet, so its centre pixel at (160, 90) has
        // tileColour(2).
        byte[] tile = view.getThumbnails().get(6).getImageData();
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile, 0, tile.length);
        assertEquals("320x180", bitmap.getWidth() + "x" + bitmap.getHeight());
        assertColour(tileColour(2), bitmap.getPixel(160, 90));
        // A time before the first tile gives index 0, an exact start gives its own tile, and a
        // time past the end gives the last index.
        assertEquals(0, view.findClosestPrecedingThumbnail(-5));
        assertEquals(1, view.findClosestPrecedingThumbnail(1000));
        assertEquals(7, view.findClosestPrecedingThumbnail(99999));
        // The direct path tells the listener nothing on success.
        assertEquals("[]", calls.toString());
    }

    @Test
    public void badGridsSheetsAndManifestsAreParsingErrors() {
        byte[] sheet = spriteSheet(2, 2, 640, 360);
        // Each grid is bad in its own way: no "x", zero columns, 641 columns for a 640-pixel
        // width, or non-numbers. Each gives no thumbnails and one error call.
        for (String grid : new String[] {"2", "0x2", "641x1", "axb"}) {
            assertEquals(0, thumbnails(grid, sheet).getThumbnails().size());
        }
        assertEquals(0, thumbnails("2x2", new byte[] {1, 2, 3}).getThumbnails().size());
        parser.parse("http://localhost/a.mpd", "<MPD", listener);
        // Four bad grids and one undecodable sheet make five errors; the malformed MPD adds the
        // sixth.
        assertEquals(6, calls.size());
        assertEquals("error " + OTVThumbnailError.ERROR_DATA_PARSING, calls.get(5));
        calls.clear();
        parser.parse("http://localhost/a.mpd", "<MPD type=\"dynamic\"><Period/></MPD>", listener);
        parser.parse("http://localhost/a.mpd", "<MPD type=\"static\"><Period/></MPD>", listener);
        // Between a live MPD and a static one without an image adaptation set, a single
        // noThumbnails call results and no error is reported.
        assertEquals("[none]", calls.toString());
    }

    @Test
    public void sheetsEndWithTheirPeriodAndABadGridSendsOnlyAnError() throws Exception {
        HttpServer server = serve();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        String image = "<AdaptationSet contentType=\"image\" mimeType=\"image/jpeg\"><EssentialProperty"
                + " schemeIdUri=\"http://dashif.org/guidelines/thumbnail_tile\" value=\"%s\"/>"
                + "<Representation id=\"thumbs\" bandwidth=\"10000\" width=\"640\" height=\"360\"/></AdaptationSet>";
        String mpd = "<MPD type=\"static\" mediaPresentationDuration=\"PT12S\"><Period duration=\"PT8S\">"
                + "<SegmentTemplate media=\"seg.m4s?r=$RepresentationID$&amp;n=$Number$\" duration=\"4000\""
                + " timescale=\"1000\"/>" + image + "</Period><Period/></MPD>";
        // Two 4 s sheets of 4x3 tiles in the 8 s period.
        parser.parse(base + "a.mpd", String.format(mpd, "4x3"), listener);
        ((Thread) ReflectionHelpers.getField(parser, "mBuildThread")).join();
        // The first build thread has been joined, so its listener calls are already recorded
        // before this parse starts.
        parser.parse(base + "a.mpd", String.format(mpd, "0x3"), listener);
        ((Thread) ReflectionHelpers.getField(parser, "mBuildThread")).join();
        server.stop(0);
        // Two sheets of 4×3 tiles give 24 thumbnails for the 8 s period; the bad "0x3" grid yields
        // preparing and an error, with no prepared call.
        assertEquals("[preparing, prepared 24, preparing, error " + OTVThumbnailError.ERROR_DATA_PARSING + "]",
                calls.toString());
    }

    /** The thumbnails of sheets of 4 s segments from 2 s on (presentation time offset 2 s), of 640x360 tiles. */
    private OTVThumbnailView thumbnails(String grid, byte[]... sheets) {
        // The grid spec travels in the Format's label, where the parser reads it.
        Format format = new Format.Builder().setWidth(640).setHeight(360).setLabel(grid).build();
        parser.injectSelectedRepresentation(new Representation.MultiSegmentRepresentation(format, "http://localhost/",
                2000, 1000, 1, 4000, null, null, "thumbs-$Number$.jpg", null));
        parser.injectThumbnailListener(listener);
        return parser.createThumbnailView(Arrays.asList(sheets));
    }
}
