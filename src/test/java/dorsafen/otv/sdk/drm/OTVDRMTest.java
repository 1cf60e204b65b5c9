/*
 * Tests OTVDRM's key-system reports and the DRM callbacks, with MediaDrm shadowed by
 * ShadowWidevineMediaDrm so that only Widevine at level L1 exists. Content queries use decoders
 * registered with ShadowMediaCodecList through addDecoder. The Connect and customer callbacks are
 * run against one LicenceServer, whose recorded requests are checked after it stops. A raw
 * HttpServer that answers with an HTML error page checks the HTTP key-request callback.
 */
package dorsafen.otv.sdk.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.UnsupportedSchemeException;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.net.InetSocketAddress;
import java.util.Arrays;

import dorsafen.otv.sdk.ShadowWidevineMediaDrm;
import dorsafen.otv.sdk.connect.OTVConnectManager;
import dorsafen.otv.sdk.connect.OTVConnectMediaDrmCallback;
import standin.LicenceServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidevineMediaDrm.class)
public class OTVDRMTest {
    /**
     * An H.264 MIME type with its codecs parameter, used as the content type in the queries.
     */
    private static final String AVC = "video/mp4;codecs=avc1.4d401f";

    @Test
    public void drmInfoListsTheDeviceKeySystems() {
        // With no content given, the only system is Widevine; the shadow's L1 level shows as
        // OTVDRMSL_HW_DECODE, and the content type is left empty.
        assertEquals("[{name:com.widevine.alpha, Level:OTVDRMSL_HW_DECODE, Content Type:}]",
                Arrays.toString(OTVDRM.getOTVDrmInfo()));
    }

    @Test
    public void drmInfoForContentNeedsOneCodecWithASecureDecoder() {
        // A secure AVC decoder and a non-secure HEVC decoder, so only AVC content can be played
        // protected.
        addDecoder("video/avc", true);
        addDecoder("video/hevc", false);
        String widevineAvc = "[{name:com.widevine.alpha, Level:OTVDRMSL_HW_DECODE, Content Type:" + AVC + "}]";
        assertEquals(widevineAvc, Arrays.toString(OTVDRM.getOTVDrmInfo(OTVDRM.WIDEVINE_KS, "video", AVC)));
        // An empty key-system name matches any supported system, here Widevine.
        assertEquals(widevineAvc, Arrays.toString(OTVDRM.getOTVDrmInfo("", "video", AVC)));
        // PlayReady is rejected by the shadow, so no info is returned.
        assertEquals(0, OTVDRM.getOTVDrmInfo(OTVDRM.PLAYREADY_KS, "video", AVC).length);
        // HEVC has only a non-secure decoder, so it yields nothing.
        assertEquals(0, OTVDRM.getOTVDrmInfo("", "video", "video/mp4;codecs=hvc1.1.6.L93.90").length);
        // A codecs list with a second entry (AAC audio) also yields nothing, even though the AVC
        // decoder is secure.
        assertEquals(0, OTVDRM.getOTVDrmInfo("", "video", AVC + ",mp4a.40.2").length);
    }

    @Test
    public void connectNeedsItsDevicePluginAndLicenceRequestsAreRefused() throws Exception {
        LicenceServer server = new LicenceServer(0);
        String url = "http://localhost:" + server.getPort() + "/connect";
        OTVConnectMediaDrmCallback connect = new OTVConnectMediaDrmCallback(url);
        try {
            // The shadow refuses the Connect UUID, so createInstance throws and leaves no instance
            // behind.
            OTVConnectManager.createInstance(new byte[] {1}, connect);
            fail();
        } catch (UnsupportedSchemeException e) {
            assertNull(OTVConnectManager.getInstance());
        }
        try {
            connect.executeProvisionRequest(OTVDRM.CONNECT_UUID, new ExoMediaDrm.ProvisionRequest(new byte[] {1}, url));
            fail();
        } catch (MediaDrmCallbackException e) {
            // The licence server answers the provisioning request with 403, and that status
            // appears in the cause's message.
            assertTrue(e.getCause().getMessage().contains("403"));
        }
        // getLicense is never reached here; only the inherited provisioning path is used.
        OTVCustomerSSMCallback customer = new OTVCustomerSSMCallback() {
            @Override
            public OTVSSMLicenseResponse getLicense(String sessionId, byte[] data, String licenseType) {
                return null;
            }
        };
        try {
            customer.executeProvisionRequest(C.WIDEVINE_UUID, new ExoMediaDrm.ProvisionRequest("r".getBytes(), url + "?a=1"));
            fail();
        } catch (MediaDrmCallbackException e) {
            // The customer callback wraps its provisioning failure in a ProvisionException.
            assertTrue(e.getCause() instanceof ProvisionException);
        }
        server.stop();
        // Request 0 is the Connect provisioning, sent as JSON; request 1 is the customer's, whose
        // data "r" is appended to the existing query as &signedRequest=r.
        assertEquals("[application/json]", server.getRequests().get(0).headers.get("Content-Type").toString());
        assertEquals("/connect?a=1&signedRequest=r", server.getRequests().get(1).path);
    }

    @Test
    public void licenceRequestAnsweredWithAnHtmlErrorPageFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A 502 status with an HTML body instead of a licence.
            byte[] body = "<html><body>502 Bad Gateway</body></html>".getBytes();
            exchange.sendResponseHeaders(502, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        OTVHttpMediaDrmCallback callback = new OTVHttpMediaDrmCallback("http://localhost:" + server.getAddress().getPort());
        try {
            callback.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[] {1}, ""));
            fail();
        } catch (MediaDrmCallbackException e) {
            // The HTML page is not passed on; the cause carries only a generic message.
            assertEquals("Generic IO Error", e.getCause().getMessage());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Registers a 1920x1080 decoder named after its MIME type, with ".secure" added and
     * FEATURE_SecurePlayback set when `secure` is true.
     */
    private static void addDecoder(String mimeType, boolean secure) {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, 1920, 1080);
        format.setFeatureEnabled(CodecCapabilities.FEATURE_SecurePlayback, secure);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mimeType + (secure ? ".secure" : ""))
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new CodecProfileLevel[0])
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }
}
