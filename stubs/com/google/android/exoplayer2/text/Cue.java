// Stand-in for ExoPlayer 2's Cue: one piece of subtitle text and where to show it.
package com.google.android.exoplayer2.text;

public final class Cue {
    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    public static final int TYPE_UNSET = Integer.MIN_VALUE;
    public static final int TEXT_SIZE_TYPE_FRACTIONAL = 0;
    public static final int TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING = 1;
    public static final int TEXT_SIZE_TYPE_ABSOLUTE = 2;

    public final CharSequence text;
    /** Vertical place of the cue's bottom as a fraction of the area's height, or DIMEN_UNSET for the bottom. */
    public final float line;
    /** Horizontal centre as a fraction of the area's width, or DIMEN_UNSET for the middle. */
    public final float position;
    public final int textSizeType;
    public final float textSize;

    public Cue(CharSequence text) {
        this(text, DIMEN_UNSET, DIMEN_UNSET, TYPE_UNSET, DIMEN_UNSET);
    }

    public Cue(CharSequence text, float line, float position, int textSizeType, float textSize) {
        this.text = text;
        this.line = line;
        this.position = position;
        this.textSizeType = textSizeType;
        this.textSize = textSize;
    }
}
