package dorsafen.otv.sdk.ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws the current cues inside the video display area, in the user's system caption style and
 * font scale. A cue without a line is stacked up from the bottom of the area, in list order; one
 * with a line has its bottom at that fraction of the area's height.
 */
public class SubtitleView extends View {

    /** Cue text height, as a fraction of the area height, when the cue gives no size. */
    private static final float DEFAULT_TEXT_SIZE_FRACTION = 0.05f;
    /** Margin kept at the bottom of the area and at each side, as a fraction of the area. */
    private static final float MARGIN_FRACTION = 0.05f;

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint();
    private List<Cue> mCues = Collections.emptyList();
    private float mFontScale = 1f;
    private int mAreaX;
    private int mAreaY;
    /** 0 until a display area is set, meaning the whole view. */
    private int mAreaWidth;
    private int mAreaHeight;

    public SubtitleView(Context context) {
        super(context);
        setUserDefaultStyle();
        setUserDefaultTextSize();
    }

    /**
     * @param cues the cues to show from now on; null or empty clears the text
     */
    public void setCues(List<Cue> cues) {
        mCues = (cues == null) ? Collections.emptyList() : new ArrayList<>(cues);
        invalidate();
    }

    /**
     * Confines the cues to the rectangle where the video is shown, in this view's coordinates.
     */
    public void setVideoDisplayArea(int x, int y, int width, int height) {
        mAreaX = x;
        mAreaY = y;
        mAreaWidth = width;
        mAreaHeight = height;
        invalidate();
    }

    /**
     * Applies the system caption style when captions are on, else white text on black.
     */
    public void setUserDefaultStyle() {
        CaptioningManager manager = captioningManager();
        int foreground = Color.WHITE;
        int background = Color.BLACK;
        Typeface typeface = Typeface.DEFAULT;
        if (manager != null && manager.isEnabled()) {
            CaptioningManager.CaptionStyle style = manager.getUserStyle();
            foreground = style.hasForegroundColor() ? style.foregroundColor : foreground;
            background = style.hasBackgroundColor() ? style.backgroundColor : background;
            typeface = style.getTypeface() != null ? style.getTypeface() : typeface;
        }
        mTextPaint.setColor(foreground);
        mTextPaint.setTypeface(typeface);
        mBackgroundPaint.setColor(background);
        invalidate();
    }

    /**
     * Applies the system caption font scale when captions are on, else 1.
     */
    public void setUserDefaultTextSize() {
        CaptioningManager manager = captioningManager();
        mFontScale = (manager != null && manager.isEnabled()) ? manager.getFontScale() : 1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int areaWidth = (mAreaWidth > 0) ? mAreaWidth : getWidth();
        int areaHeight = (mAreaHeight > 0) ? mAreaHeight : getHeight();
        if (mCues.isEmpty() || areaWidth <= 0 || areaHeight <= 0) {
            return;
        }
        int maxTextWidth = (int) (areaWidth * (1 - 2 * MARGIN_FRACTION));
        float stackBottom = mAreaY + areaHeight * (1 - MARGIN_FRACTION);
        for (Cue cue : mCues) {
            if (cue.text == null || cue.text.length() == 0) {
                continue;
            }
            float textSize = SubtitleViewUtils.resolveTextSize(cue.textSizeType, cue.textSize, areaHeight, areaHeight);
            if (textSize == Cue.DIMEN_UNSET) {
                textSize = areaHeight * DEFAULT_TEXT_SIZE_FRACTION * mFontScale;
            }
            mTextPaint.setTextSize(textSize);
            StaticLayout layout = StaticLayout.Builder.obtain(cue.text, 0, cue.text.length(), mTextPaint, maxTextWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            float bottom;
            if (cue.line == Cue.DIMEN_UNSET) {
                bottom = stackBottom;
                stackBottom -= layout.getHeight();
            } else {
                bottom = mAreaY + areaHeight * cue.line;
            }
            float centerX = mAreaX + areaWidth * ((cue.position == Cue.DIMEN_UNSET) ? 0.5f : cue.position);
            float left = centerX - maxTextWidth / 2f;
            float top = bottom - layout.getHeight();
            canvas.save();
            canvas.translate(left, top);
            for (int i = 0; i < layout.getLineCount(); i++) {
                canvas.drawRect(layout.getLineLeft(i), layout.getLineTop(i), layout.getLineRight(i),
                        layout.getLineBottom(i), mBackgroundPaint);
            }
            layout.draw(canvas);
            canvas.restore();
        }
    }

    private CaptioningManager captioningManager() {
        return (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
    }
}
