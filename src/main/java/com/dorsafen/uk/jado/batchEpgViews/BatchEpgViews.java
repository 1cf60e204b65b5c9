/*
 * A React Native module that moves and relabels already-mounted EPG grid cell views from native
 * code instead of through a React re-render. JavaScript first registers the view ids and positions
 * of a channel bar and two day bars, which are kept in static fields. Then batchUpdateCells or
 * updateAllCells, on the UI thread, moves those bars, places each cell by id, gives it a label
 * TextView as child 0 and, for catch-up cells, an ImageView as child 1, and hides the cells in the
 * stored off-screen list. Positions from JavaScript are in dp and are scaled by display density.
 * create must run first, because it loads the typeface and handler.
 */
package com.dorsafen.uk.jado.batchEpgViews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.views.view.ReactViewGroup;

import java.util.logging.Logger;

import org.json.JSONObject;

public class BatchEpgViews extends ReactContextBaseJavaModule {
    private static final Logger LOGGER = Logger.getLogger(BatchEpgViews.class.getName());
    /**
     * Ids arrive from the bridge as double, the type JavaScript numbers take, and are cast to int
     * only at lookup.
     */
    private static double channelBarId;
    /**
     * Bar positions are in dp; updateAllCells multiplies them by density when it applies them.
     */
    private static float channelBarPosition;
    private static double dayBarId;
    private static float dayBarPosition;
    private static double revDayBarId;
    private static float revDayBarPosition;
    /**
     * Both this and gridLabelPaddingLeft can be overwritten by setupCells; the size goes to
     * TextView.setTextSize, which treats it as sp.
     */
    private static float textFontSize = 17f;
    private static final String typefacePath = "fonts/Nunito-Regular.ttf";
    private static String fontColour = "#ffffff";
    private static String gridColour = "gray";
    /**
     * Stays null until create loads it from assets.
     */
    private static Typeface typeface;
    private static final int gridLabelOffset = 50;
    private static int gridLabelPaddingLeft = 25;
    private static final int gridLabelColour = 0xffffffff;
    private static final int catchupIconOffset = 18;
    private static final int catchupIconSize = 36;
    public static Callback result = null;
    /**
     * Set by moveViewsOffScreen and read once at the start of each updateAllCells call.
     */
    public static ReadableArray moveJsonObject = null;
    public static Handler mHandler = null;
    public static Runnable runner = null;
    public static Runnable runnerMoveOffScreen = null;

    private BatchEpgViews(ReactApplicationContext context) {
        super(context);
    }

    public static BatchEpgViews create(ReactApplicationContext context) {
        BatchEpgViews.typeface = Typeface.createFromAsset(context.getAssets(), BatchEpgViews.typefacePath);
        BatchEpgViews.mHandler = new Handler(Looper.getMainLooper());
        return new BatchEpgViews(context);
    }
    /**
     * Unlike the static state, this belongs to the module instance and stays left-to-right until
     * setIsRightToLeftEpg changes it.
     */
    private boolean isRightToLeftEpg = false;

    @ReactMethod
    public void updateAllCells(final ReadableArray cellPositionArray, final Callback resultJS) {
        final Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) {
            resultJS.invoke("NULL_VIEW_ENCOUNTERED");
            return;
        }
        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        final ReadableArray offScreenCells = moveJsonObject;
        // All view lookups and moves run on the UI thread, and resultJS is invoked exactly once
        // per call: from there after every cell has been tried, or here if no activity is attached.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared by any cell that throws; the other cells are still processed and the
                // callback reports the failure.
                boolean isSuccess = true;
                int length = cellPositionArray.size();
                try {
                    // update the category bar and time bar
                    View channelControl = activity.findViewById((int)channelBarId);
                    View timeBar = activity.findViewById((int)dayBarId);
                    View revTimeBar = activity.findViewById((int)revDayBarId);
                    // The bars move only when the channel bar and day bar are both found; any
                    // exception here is only logged and leaves isSuccess unchanged.
                    if (channelControl != null) {
                        if (timeBar != null) {
                            // convert the positions to pixels
                            channelControl.setY(channelBarPosition * displayMetrics.density);

                            timeBar.setX(dayBarPosition * displayMetrics.density);

                            revTimeBar.setX(revDayBarPosition * displayMetrics.density);

                        }
                    }
                } catch (Exception e) {
                    LOGGER.warning("Exception occurred :: A");
                }
                // for each cell we want to draw
                for (int i = 0; i < length; i++) {
                    try {
                        // Each entry is expected to be a map whose "cl" map holds an int "cId", a
                        // string "t" and a string "cx".
                        ReadableMap cellObject = cellPositionArray.getMap(i);
                        ReadableMap cellLayout = cellObject.getMap("cl");

                        int id = cellLayout.getInt("cId");

                        ReactViewGroup view = activity.findViewById(id);

                        // if the cell already exists ...
                        if (view != null) {
                            String title = cellLayout.getString("t");
                            String combinedData = cellLayout.getString("cx");
                            // The six "cx" fields are x, initialX, y, catch-up flag, dimmed flag
                            // and width, in dp. For example "10 300 80 1 0 150" at density 2 puts
                            // the cell at 600,160 px and gives it w = 300 px.
                            String[] splitCombinedArray = combinedData.split(" ");

                            // x positions the label inside the cell, while initialX positions the
                            // cell itself.
                            float x = Float.parseFloat(splitCombinedArray[0]);
                            float initialX = Float.parseFloat(splitCombinedArray[1]);
                            float y = Float.parseFloat(splitCombinedArray[2]);
                            boolean isCatchUpCell = splitCombinedArray[3].equals("1");
                            boolean isDimmed = splitCombinedArray[4].equals("1");
                            float width = Float.parseFloat(splitCombinedArray[5]);
                            int w = (int)(width * displayMetrics.density);

                            view.setX(initialX * displayMetrics.density);
                            view.setY(y * displayMetrics.density);


                            // A cell seen for the first time gets an empty placeholder label at
                            // index 0, and a catch-up cell also gets an icon view at index 1.
                            if(view.getChildCount() == 0) {

                                view.addView(BatchEpgViews.createNewLabel("", 0, 0, isDimmed, isCatchUpCell, activity, isRightToLeftEpg), 0);
                                if(isCatchUpCell) {
                                    ImageView myImageView = new ImageView(activity.getApplicationContext());
                                    myImageView.setImageAlpha(127);
                                    // The icon sits in a 36 px box, and subtracting 18 (half of
                                    // 36) from half the cell height centres it vertically.
                                    myImageView.layout(0, 0, catchupIconSize, catchupIconSize);
                                    myImageView.setY((view.getHeight()/2) - catchupIconOffset);
                                    view.addView(myImageView, 1);
                                }
                            }

                            // An empty title keeps the existing label. A new title replaces index
                            // 0 and makes the cell visible again after an earlier off-screen pass.
                            if (title.length() != 0) {
                                view.removeViewAt(0);
                                // createNewLabel subtracts gridLabelOffset again, so a 300 px cell
                                // first lays its label out 200 px wide.
                                view.addView(BatchEpgViews.createNewLabel(title, w - gridLabelOffset, view.getHeight(), isDimmed, isCatchUpCell, activity, isRightToLeftEpg), 0);
                                view.setVisibility(View.VISIBLE);
                            }

                            view.layout(0, 0, w, view.getHeight());


                            float margin = 0;

                            float r;

                            float offset = 0;
                            int iconSize = 36;
                            int padding = 50;

                            // If child 0 is not a TextView, the ClassCastException is caught and
                            // counts as a failed cell.
                            TextView textView = (TextView) view.getChildAt(0);

                            float p = Math.abs(x);

                            if (textView != null) {

                                if (isCatchUpCell) {
                                    float cellWidth = view.getWidth() / displayMetrics.density;
                                    // This is the label's natural text width, from the unspecified
                                    // measure in createNewLabel, converted back to dp.
                                    float baseTextWidth = (textView.getMeasuredWidth() / displayMetrics.density);

                                    textView.setText(textView.getText());
                                    textView.layout(0, 0, w - padding, view.getHeight());
                                    if (!isRightToLeftEpg) {
                                        // if we have enough room for the catchup icon, indent a bit
                                        if (baseTextWidth > cellWidth) {
                                            // When the text is wider than the cell, offset = p is
                                            // added to x, so for a negative x the label's offset
                                            // sums to zero.
                                            r = cellWidth - p;
                                            if (r < baseTextWidth) {
                                                offset = p;
                                            }
                                        } else {
                                            // Example: cellWidth 150, baseTextWidth 80, padding 25
                                            // give margin 45 and r 105. With p 10 and not dimmed,
                                            // 150-10-18 = 122 is not below 105, so offset is -18
                                            // and x = 10 becomes (45+10-18)*2 = 74 px at density
                                            // 2.
                                            margin = cellWidth - baseTextWidth - gridLabelPaddingLeft;
                                            r = baseTextWidth + gridLabelPaddingLeft;
                                            if (cellWidth - p - (isDimmed ? 0 : catchupIconOffset) < r) {
                                                offset = -(width - p - r);

                                            } else if (!isDimmed) {
                                                offset = -catchupIconOffset;
                                            }
                                        }
                                    }
                                }

                                // Converts from dp to px. In right-to-left mode margin and offset
                                // stay 0, so this is x alone.
                                x = (margin + x + offset) * displayMetrics.density;

                                if (!isRightToLeftEpg) {
                                    textView.setX(x);
                                } else {
                                    // The right-to-left adjustments below add the raw values
                                    // gridLabelPaddingLeft and iconSize to the px value.
                                    if (!isCatchUpCell) {
                                        textView.setX(x + gridLabelPaddingLeft);
                                    } else {
                                        textView.setX(x - iconSize);
                                    }
                                }

                                if (isCatchUpCell) {
                                    ImageView thisImageView = (ImageView) view.getChildAt(1);
                                    if (thisImageView != null) {
                                        if (!isDimmed) {
                                            thisImageView.setVisibility(View.VISIBLE);
                                            if (isRightToLeftEpg) {
                                                // The icon's position is measured back from the
                                                // cell's right edge, w + x, by iconSize plus
                                                // catchupIconOffset (54).
                                                thisImageView.setX(w + x - (iconSize + catchupIconOffset));
                                            } else {
                                                thisImageView.setX(x + gridLabelPaddingLeft);
                                            }
                                        } else {
                                            // A dimmed catch-up cell keeps its icon view but hides
                                            // it.
                                            thisImageView.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } else {
                                // Throwing sends control to the catch below, which marks this cell
                                // as failed and moves on to the next one.
                                throw new NullPointerException();
                            }
                        } else {
                            throw new NullPointerException();
                        }
                    } catch (Exception e) {
                        isSuccess = false;
                        LOGGER.warning("Exception occurred :: B");
                    }
                }


                try {
                    // offScreenCells is the list moveViewsOffScreen had stored when this call was
                    // made, which for batchUpdateCells is the list from the same call. A null list
                    // throws and is only logged.
                    for (int i = 0; i < offScreenCells.size(); i++) {
                        ReadableMap cellObject = offScreenCells.getMap(i);
                        ReadableMap cellLayout = cellObject.getMap("cl");
                        int id = cellLayout.getInt("cId");

                        View toRemove = activity.findViewById(id);
                        if (toRemove != null) {
                            toRemove.setVisibility(View.GONE);
                        }

                    }
                } catch (Exception e) {
                    LOGGER.warning("Exception occurred: setVisibility");
                }

                // Any failed cell reports NULL_VIEW_ENCOUNTERED, even if the others were placed.
                if(isSuccess == false) {
                    resultJS.invoke("NULL_VIEW_ENCOUNTERED");
                } else {
                    resultJS.invoke("SUCCESS");
                }

            }
        });
    }

    /**
     * Builds a single-line, end-ellipsized label in the current font, colour, size and direction.
     * measure(0, 0) uses unspecified specs, so the measured width is the natural width of the
     * whole text, which updateAllCells reads.
     */
    public static TextView createNewLabel(String title, int w, int h, boolean isDimmed, boolean isCatchUpCell, Activity activity, boolean isRightToLeftEpg) {
        TextView v;

        v = new TextView(activity.getApplicationContext());
        v.setText(title);
        v.setIncludeFontPadding(false);

        // Color.parseColor throws on an unrecognised string; during updateAllCells that counts as
        // a failed cell.
        v.setTextColor(Color.parseColor(fontColour));
        v.setTypeface(typeface);

        if (!isRightToLeftEpg) {
            v.setGravity(Gravity.LEFT);
        } else
        {
            v.setGravity(Gravity.RIGHT);
        }

        v.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        v.setTextSize(textFontSize);

        v.measure(0, 0);
        v.layout(0, 0, w - gridLabelOffset, h);

        int offset = 0;
        if (isCatchUpCell && !isDimmed) {
            offset = 54;
        }
        // Top padding centres one line: h 60 with line height 24 gives 18. For the h of 0 used by
        // the placeholder, the value is negative.
        v.setPadding(gridLabelPaddingLeft + offset, (h - v.getLineHeight()) / 2, 0, 0);
        v.setMaxLines(1);
        v.setEllipsize(TextUtils.TruncateAt.END);

        if (isCatchUpCell && !isDimmed) {
            v.setAlpha(0.5f);
        }
        return v;
    }

    @ReactMethod
    public void setFontColour(String colour) {
        // Only labels created after this call use the new colour.
        fontColour = colour;
    }

    @ReactMethod
    public void setGridColour(String colour) {
        gridColour = colour;
    }

    /**
     * These setters only store values; nothing moves until the next updateAllCells.
     */
    @ReactMethod
    public void setChannelBarID(double id) {
        channelBarId = id;
    }
    @ReactMethod
    public void updateChannelBar(float position) {
        channelBarPosition = position;
    }
    @ReactMethod
    public void setDayBarId(double id) {
        dayBarId = id;
    }
    @ReactMethod
    public void setRevDayBarId(double id) {
        revDayBarId = id;
    }
    @ReactMethod
    public void updateDayBar(float position) {
        dayBarPosition = position;
    }
    @ReactMethod
    public void updateRevDayBar(float position) {
        revDayBarPosition = position;
    }


    @ReactMethod
    public void batchUpdateCells(ReadableMap cellPositionArray, Callback result)
    {
        // The flag chooses which day bar receives "timeBarPosition"; the other bar keeps its last
        // position.
        boolean reverse = cellPositionArray.getBoolean("reverse");

        if (!reverse) {
            dayBarPosition = (float) cellPositionArray.getDouble("timeBarPosition");
        } else {
            revDayBarPosition = (float) cellPositionArray.getDouble("timeBarPosition");
        }

        ReadableArray positionsArray =  cellPositionArray.getArray("cellPositions");
        ReadableArray moveOffScreen =  cellPositionArray.getArray("outOfViewCells");
        // The off-screen list is stored before the cell update is queued; see the read in
        // updateAllCells.
        moveViewsOffScreen(moveOffScreen);
        updateAllCells(positionsArray, result);
    }

    @ReactMethod
    public void setIsRightToLeftEpg(boolean isRTLE)
    {
        this.isRightToLeftEpg = isRTLE;

    }

    @ReactMethod
    public void moveViewsOffScreen(ReadableArray moveOffScreenJson)
    {
        // Replaces the stored list, so only the most recent list before an update is hidden.
        moveJsonObject = moveOffScreenJson;
    }

    @ReactMethod
    public void setupCells(String cellStyleJson)
    {
        // Expects both values as strings, as in {"fS":"17","pL":"25"}. Font size is applied before
        // padding is parsed, so a "pL" of "2.5" updates the size but not the padding.
        try
        {
            JSONObject startJsonObj = new JSONObject(cellStyleJson);
            String fontSizeText = startJsonObj.getString("fS");
            String paddingLeftText = startJsonObj.getString("pL");
            textFontSize = Float.parseFloat(fontSizeText) ;
            gridLabelPaddingLeft = Integer.parseInt(paddingLeftText);
        }catch (Exception e)
        {
            LOGGER.warning("setupCells:  " + e.toString());
            return;
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "BatchEpgViews";
    }
}
