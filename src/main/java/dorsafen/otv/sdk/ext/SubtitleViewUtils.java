/*
 * Converts a cue's text size into pixels by how the size is expressed, returning Cue.DIMEN_UNSET
 * when no size can be derived.
 */
package dorsafen.otv.sdk.ext;

import com.google.android.exoplayer2.text.Cue;

/** Utility methods for {@link SubtitleView}. */
final class SubtitleViewUtils {
  private SubtitleViewUtils() {}

  public static float resolveTextSize(
      int textSizeType, float textSize, int rendererHeight, int viewHeight) {

    if (textSize == Cue.DIMEN_UNSET) {
      return Cue.DIMEN_UNSET;
    }

    switch (textSizeType) {
      case Cue.TEXT_SIZE_TYPE_ABSOLUTE:
        return textSize;
      case Cue.TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING:
        // Fractional sizes scale a height: textSize 0.05 with viewHeight 1000 gives 50.
        return viewHeight * textSize;
      case Cue.TEXT_SIZE_TYPE_FRACTIONAL:
        return rendererHeight * textSize;
      default:
        return Cue.DIMEN_UNSET;
    }
  }
}
