package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloader;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadError;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class HlsDownloadItemImpl extends DownloadItemImpl {
    private static final String TAG = "HlsDownloadItemImpl";
    private static final ExecutorService sExecutorService = Executors.newFixedThreadPool(6);
    /**
     * Sum of the audio and subtitle size estimates in bytes. It is reset on each prepare and added
     * to every video estimate.
     */
    private long mSizeWithoutVideo; // in bytes

    /**
     * Create a download item object implementation for a specific Content Id
     *
     * @param context       application context
     * @param downloadItem  download item
     * @param drmCallback   DRM callback, used to recovery DRM permissions if needed. Can be null,
     *                      meaning that no DRM capabilities are supported.
     * @param listener      Listener to propagate events
     */
    HlsDownloadItemImpl(Context context,
                        OTVDownloadItem downloadItem,
                        OTVMediaDrmCallback drmCallback,
                        OTVDownloadListener listener) {
        OTVLog.i(TAG, "Enter");

        mContext = context;
        mDlItem = downloadItem;
        mDlListener = listener;

        mDBRepository = new DownloadRepository(context);

        mMediaDrmCallback = drmCallback;
        mDlHelpCallback = new DownloadHelperCallback(this);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Create a download item object implementation for a specific Content Id
     * It is used for internal unit tests to inject specific objects
     *
     * @param context           application context
     * @param downloadItem      download item
     * @param listener          Listener to propagate change of states and progress events
     * @param repository        Database repository
     * @param dlHelperCallback  DownloadHelper callback implementation
     * @param dlThread          DownloadThread
     * @param downloader        Downloader
     * */
    HlsDownloadItemImpl(Context context,
                        OTVDownloadItem downloadItem,
                        OTVDownloadListener listener,
                        DownloadRepository repository,
                        DownloadHelperCallback dlHelperCallback,
                        DownloadThread dlThread,
                        Downloader downloader) {

        super(context, downloadItem, listener, repository, dlHelperCallback, dlThread, downloader);
        OTVLog.i(TAG, "Enter & Leave");

    }

    /* (non-Javadoc)
     * Use the Hls manifest to fill the download item asset.
     */
    @Override
    protected void handlePreparedEvent(DownloadHelper downloadHelper) {
        OTVLog.i(TAG, "Enter");

        HlsManifest hlsManifest = (HlsManifest) downloadHelper.getManifest();
        // Whole seconds, truncated: 5,999,999 µs gives 5.
        long streamDuration = hlsManifest.mediaPlaylist.durationUs / 1000000;

        if ((hlsManifest != null) && (hlsManifest.mediaPlaylist != null)) {
            // Without an end tag the playlist is still open (live). The item fails here and is
            // neither stored nor reported as prepared.
            if (!hlsManifest.mediaPlaylist.hasEndTag) {
                // Live content is not supported for download
                mDlItem.mErrorWhat = OTVDownloadError.ERROR_CONTENT;
                mDlItem.mErrorExtra = OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST;
                updateState(OTVDownloadState.STATE_FAILED);

                OTVLog.e(TAG, "Live stream can not be supported for D2G: " + mDlItem.getURI());
                return;
            }

            // Initialize with 0 and during the processing of the renditions the different sizes will
            // be added, at the end we need to add this value to the estimation of each video track.
            mSizeWithoutVideo = 0;
            // Only period 0 is inspected. Each renderer type found there triggers one pass over
            // the matching master playlist entries.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = downloadHelper.getMappedTrackInfo(0);
            for (int periodIndex = 0; periodIndex < mappedTrackInfo.getRendererCount(); periodIndex++) {
                switch (mappedTrackInfo.getRendererType(periodIndex)) {
                    case C.TRACK_TYPE_VIDEO:
                        OTVLog.i(TAG, "Generate VIDEO stream keys");
                        generateVideoStreamKeys(hlsManifest, streamDuration);
                        break;
                    case C.TRACK_TYPE_AUDIO:
                        OTVLog.i(TAG, "Generate AUDIO stream keys");
                        // Group index 1 holds the audio renditions
                        generateStreamKeysFromRenditions(hlsManifest.masterPlaylist.audios, 1, mAudioStreamKeys, streamDuration);
                        break;
                    case C.TRACK_TYPE_TEXT:
                        OTVLog.i(TAG, "Generate SUBTITLE stream keys");
                        // Group index 2 holds the subtitle renditions
                        generateStreamKeysFromRenditions(hlsManifest.masterPlaylist.subtitles, 2, mSubtitleStreamKeys, streamDuration);
                        break;
                    default:
                        OTVLog.w(TAG, "The track type is unknown.");
                        break;
                }
            }

            // Update the estimate size of the video medias to include the audio and subtitles
            for (OTVDownloadMediaInfo item : mVideoMediaInfos) {
                // Runs after the loop, so all audio and subtitle sizes are already summed. A video
                // estimate of 150,000,000 bytes with two audio renditions of 15,000,000 each
                // becomes 180,000,000.
                item.mTotalSizeInBytesEstimate += mSizeWithoutVideo;
            }

            if (mDlItem.mAsset != null) {
                mDlItem.mAsset.mDuration = streamDuration;

                // The asset gets copies, so later changes to mVideoMediaInfos do not reach it.
                mDlItem.mAsset.mMediasInfo = new OTVDownloadMediaInfo[mVideoMediaInfos.size()];
                for (int idx = 0; idx < mVideoMediaInfos.size(); idx++) {
                    mDlItem.mAsset.mMediasInfo[idx] = new OTVDownloadMediaInfo(mVideoMediaInfos.get(idx));
                }

                // Only the first segment's key URI is checked. It alone decides whether the asset
                // is marked protected and which PRM values are stored.
                if (!hlsManifest.mediaPlaylist.segments.isEmpty()) {
                    HlsMediaPlaylist.Segment segment = hlsManifest.mediaPlaylist.segments.get(0);
                    String encryptionKeyUri = segment.fullSegmentEncryptionKeyUri;
                    if (encryptionKeyUri != null) {
                        mDlItem.mAsset.mIsProtected = true;

                        OTVLog.i(TAG, "encryptionKeyUri: " + encryptionKeyUri);
                        Map<String, String> prmInfo = extractPrmSyntaxAndContentId(encryptionKeyUri);
                        mDlItem.mAsset.mPrmContentId = prmInfo.get("contentID");
                        mDlItem.mAsset.mPrmSyntax = prmInfo.get("prmSyntax");
                    }
                }
            }

            // Stored before the state change, so the item is in the database by the time PREPARED
            // is reported.
            mDBRepository.insertDownloadItem(mDlItem);

            updateState(OTVDownloadState.STATE_PREPARED);

            OTVLog.i(TAG, "Leave");
        } else{
            OTVLog.e(TAG, "The manifest is not available for stream: " + mDlItem.getURI());
        }
    }

    /**
     * Internal method to decode and extract the content id from the PRM syntax.
     *
     * @param encryptionKeyUri The encryption key URI
     * @return map containing the PRM syntax as a BASE 64 string and the content id in clear format
     */
    private Map<String, String> extractPrmSyntaxAndContentId(String encryptionKeyUri){
        final String PRM = "prm=";
        String contentId = "";
        String prmSyntax = "";
        Map<String, String> prmInfo = new HashMap<>();

        // "prm=" is tested before "=" because every URI that contains it also contains "=". split
        // takes a regular expression, and element 1 is the text between the first match and the
        // next one, if any. The same rule applies to the "=" branch.
        if (encryptionKeyUri.contains(PRM)) {
            // The encryption key is an encoded Base 64 string, extract it
            prmSyntax = encryptionKeyUri.split(PRM)[1];

            // Decode the Base 64 string and recover the Asset ID
            contentId = decodeExtractContentId(prmSyntax);
        }
        else if (encryptionKeyUri.contains("=")){
            // The encryption key is a string in clear containing the contentid
            contentId = encryptionKeyUri.split("=")[1];
        }
        else{
            OTVLog.e(TAG, "prmSignalization not supported: " + encryptionKeyUri);
        }

        // Both keys are always present. Each holds an empty string when its form was not found.
        prmInfo.put("prmSyntax", prmSyntax);
        prmInfo.put("contentID", contentId);

        return prmInfo;
    }

    /**
     * Internal method to decode and extract the content id from the PRM syntax.
     *
     * @param prmSyntax The PRM syntax as a BASE 64 string
     * @return The contentId extracted when succeed
     */
    private String decodeExtractContentId(String prmSyntax){
        String contentId = "";

        // Flag 0 is Base64.DEFAULT. The decoded bytes must form a JSON object with a string
        // "contentId". Otherwise the JSON error is logged and an empty string is returned.
        try {
            byte[] decodedBytes = Base64.decode(prmSyntax, 0);
            JSONObject obj = new JSONObject(new String(decodedBytes));

            contentId = obj.getString("contentId");
            OTVLog.i(TAG, "contentId: " + contentId);
        }
        catch (JSONException jsonException){
            OTVLog.e(TAG, "extract contentId exception: " + jsonException.toString());
        }
        catch (IllegalArgumentException decodeException){
            OTVLog.e(TAG, "extract contentId exception: " + decodeException.toString());
        }
        return contentId;
    }

    /**
     * Retrieve the available video variants, variants whose role flags equal 16384 are ignored.
     *
     * @param hlsManifest HLS manifest
     * @param streamDuration Duration of the stream in seconds
     */
    private void generateVideoStreamKeys(HlsManifest hlsManifest, long streamDuration){
        int index = 0;
        for (HlsMasterPlaylist.Variant variant : hlsManifest.masterPlaylist.variants) {
            Format format = variant.format;
            OTVLog.i(TAG, "Variant [" + index + "]: " + format.toString());

            // Variants whose role flags equal 16384 get no stream key. The index still advances,
            // so each key keeps the variant's position in the master playlist.
            if (format.roleFlags != 16384) {
                // Keyed by bitrate, so a variant with the same bitrate as an earlier one replaces
                // its key. Group 0 holds the variants, next to groups 1 and 2 used for renditions.
                mVideoBitrateStreamKeyMap.put(format.bitrate, new StreamKey(0, 0, index));

                // A width or height not above zero gives an empty resolution.
                String resolution = (format.width > 0) && (format.height > 0) ? format.width + "x" + format.height : "";

                OTVDownloadMediaInfo item = new OTVDownloadMediaInfo(format.bitrate, resolution, mDlItem.uri);
                if (format.bitrate > 0){
                    // Duration in seconds times bits per second, divided by 8 for bytes: 600 s at
                    // 2,000,000 bit/s gives 150,000,000. A bitrate not above zero leaves the
                    // estimate as created.
                    item.mTotalSizeInBytesEstimate = (streamDuration * format.bitrate) / 8;
                }

                mVideoMediaInfos.add(item);
            }

            index++;
        }
    }

    /**
     * Adds one stream key per rendition, in playlist order, under groupIndex of period 0. The size
     * of each rendition with a known bitrate is added to mSizeWithoutVideo, using the same formula
     * as the video estimate.
     */
    private void generateStreamKeysFromRenditions(List<HlsMasterPlaylist.Rendition> renditions, int groupIndex,
                                                  List<StreamKey> mediaStreamKeys, long streamDuration){

        List<StreamKey> streamKeys = new ArrayList<>();

        int index = 0;
        for (HlsMasterPlaylist.Rendition rendition: renditions){
            OTVLog.i(TAG, "Rendition [" + index + "]: " + rendition.format.toString());

            streamKeys.add(new StreamKey(0, groupIndex, index++));
            if (rendition.format.bitrate > 0) {
                mSizeWithoutVideo += (streamDuration * rendition.format.bitrate) / 8;
            }
        }

        mediaStreamKeys.addAll(streamKeys);
    }

    /**
     * Create the download helper.
     *
     * @return DownloadHelper instance created
     */
    @Override
    protected DownloadHelper createDownloadHelper(){
        // The MIME type makes the helper treat the URI as HLS whatever its extension. No DRM
        // configuration is passed.
        return DownloadHelper.forMediaItem(new MediaItem.Builder()
                        .setUri(mDlItem.uri)
                        .setMimeType("application/x-mpegURL")
                        .build(),
                        DownloadHelper.getDefaultTrackSelectorParameters(mContext),
                        new DefaultRenderersFactory(mContext),
                        new DefaultHttpDataSourceFactory("d2g"),
                        null /* drmConfiguration */);
    }

    /**
     *  Create the downloader
     *
     * @param uri uri
     * @param streamKeys list of stream keys
     */
    @Override
    protected Downloader createDownloader(Uri uri, List<StreamKey> streamKeys){
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setStreamKeys(streamKeys).build();

        // Segments are fetched on up to six shared threads in parallel.
        ExecutorService executorService = sExecutorService;
        return new HlsDownloader(mediaItem, generateCacheFactory(), executorService);
    }
}
