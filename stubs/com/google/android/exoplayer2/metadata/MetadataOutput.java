// Stand-in for ExoPlayer 2's MetadataOutput: receives timed metadata. Nothing is decoded here, so none is sent.
package com.google.android.exoplayer2.metadata;

public interface MetadataOutput {
}
