/*
 * Holds one video's playback metadata, built either from explicit arguments or from a JSON object.
 * The JSON path reads each field through readString and readBoolean, which log a warning and
 * substitute a default when a key is missing or unreadable, so construction completes even from an
 * empty object. The signaling version string is matched against SignalingVersion after lowercasing
 * and defaults to v2. Once built, the object only exposes getters.
 */
package com.privaza.sdksupport.config;

import android.net.Uri;

import com.privaza.ybvrlib.YBVRLog;

import java.io.Serializable;

import org.json.JSONObject;

public class VideoContent implements Serializable {
    private String videoUrl;
    private String name;
    private String videoId;
    private boolean live;
    private boolean mono;
    private SignalingVersion signalingVersion;
    private String provider;

    public enum SignalingVersion {
        v1,
        v2,
        ns_equirectangular_mono,
        ns_equirectangular_stereo,
        ns_flat_mono,
        ns_flat_stereo,
        ns_controlroom_mono
    }

    /**
     * Always returns 0, whatever the content.
     */
    public int getStreamingType() {
        return 0;
    }

    public VideoContent(String videoUrl, String name, String videoId, boolean live, boolean mono, SignalingVersion signalingVersion, String provider) {
        // The URL is normalised through Uri parsing here, whereas the JSON constructor stores the
        // url string exactly as read.
        this.videoUrl = Uri.parse(videoUrl).toString();
        this.name = name;
        this.videoId = videoId;
        this.live = live;
        this.mono = mono;
        this.signalingVersion = signalingVersion;
        this.provider = provider;
    }

    /**
     * Any failure of getString, such as a missing key, yields the fallback after a warning, so
     * this method never throws.
     */
    private String readString(JSONObject json, String param, String fallback) {
        try {
            String value = json.getString(param);
            return value != null ? value : fallback;
        } catch (Exception e) {
            YBVRLog.logWarning("VideoContent", "Cannot retrieve param " + param + " from JSONObject. Using fallback value instead...");
            return fallback;
        }
    }

    /**
     * A missing or non-boolean value yields the fallback, with a warning.
     */
    private boolean readBoolean(JSONObject json, String param, boolean fallback) {
        try {
            return json.getBoolean(param);
        } catch (Exception e) {
            YBVRLog.logWarning("VideoContent", "Cannot retrieve param " + param + " from JSONObject. Using fallback value instead...");
            return fallback;
        }
    }

    private SignalingVersion parseSignalingVersion(String signalingVersion) {
        try {
            // Lowercasing lets names like V1 or NS_FLAT_MONO match, since every constant is
            // lowercase; a null or unmatched string lands in the catch and gives v2.
            return Enum.valueOf(SignalingVersion.class, signalingVersion.toLowerCase());
        } catch (Exception e) {
            return SignalingVersion.v2;
        }
    }

    public VideoContent(JSONObject json) {
        try {
            videoUrl = readString(json, "url", "unknown");
            name = readString(json, "name", "");
            videoId = readString(json, "id", "");
            live = readBoolean(json, "isLive", false);
            // mono is true when type is absent or exactly mono; stereo, or Mono with a capital,
            // gives false.
            mono = readString(json, "type", "mono").equals("mono");
            provider = readString(json, "producers", "unknown");
            signalingVersion = parseSignalingVersion(readString(json, "signalingVersion", "v2"));
        } catch (Exception e) {
            YBVRLog.log("VideoContent", "Error while parsing the video info JSON");
        }
    }

    public String getName() {
        return name;
    }

    public String getProvider() {
        return provider;
    }

    public SignalingVersion getSignalingVersion() {
        return signalingVersion;
    }

    public String getVideoID() {
        return videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isMono() {
        return mono;
    }
}
