/*
 * Draws a horizontally scrollable time chart of temperature or humidity series, with alarm-limit
 * shading, a fixed value axis, a time grid and shaded periods for door-event series.
 * setMultivalues takes the series and samples, reduces door samples to state changes and calls
 * updateRange, which finds the newest timestamp and a value scale whose span is a multiple of ten,
 * or reapplies a stored config. draw maps samples to pixels relative to that newest timestamp and
 * caches segments per series until updateRange, setConfig or setInterval clears them. Everything
 * scrolled is shifted by scrollOffset, which touch drags and scrollToTime change.
 */
package pl.draterel.store_logger.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import pl.draterel.store_logger.R;
import unnamed.DataSeries;
import unnamed.Sample;
import unnamed.DeviceUtils;

public class LineChartView extends View {
    /**
     * 0 shows temperature series with a °C axis and 1 shows humidity with a % axis; draw skips the
     * series of the other kind.
     */
    public int drawType = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * Horizontal translation in pixels for the time grid and the series. MAX_VALUE means not
     * placed yet, and the first draw then sets it to half the plot width; dragging keeps it at 0
     * or more.
     */
    public int scrollOffset = Integer.MAX_VALUE;


    /**
     * Value scales in whole units, since sample values are tenths divided by 10 and rounded up.
     * MAX_VALUE marks a scale not computed yet, for which drawYAxis falls back to -30..30.
     * minY/maxY serve temperature and minAlt/maxAlt humidity.
     */
    public int minY = Integer.MAX_VALUE;
    public int maxY = Integer.MAX_VALUE;
    public int minAlt = Integer.MAX_VALUE;
    public int maxAlt = Integer.MAX_VALUE;
    /**
     * Span of each scale and its value per grid step; updateRange widens the span to a multiple of
     * 10 so each of the ten steps is whole, e.g. a span of 10 gives a step of 1.
     */
    public float yRange;
    public float yStep;
    public float altRange;
    public float altStep;

    public Paint backgroundPaint;
    public Paint fillPaint;
    public Paint labelPaint;
    public Paint timeLabelPaint;
    public Paint linePaint;
    public Paint gridPaint;
    public Paint markerPaint;

    /**
     * Width of the value ruler on the left; the plot starts right of it, and the bottom margin is
     * three quarters of it.
     */
    public int leftMargin;

    public int bottomMargin;

    public int topMargin;

    /**
     * Drawing area left after the margins, recomputed from the canvas at the start of every draw,
     * so both are zero before the first draw.
     */
    public int plotWidth;
    public int plotHeight;

    /**
     * Time in seconds that setConfig, setInterval and setMultivalues scroll to, placing it at the
     * right edge of the plot.
     */
    public int timeOffset;
    public int intervalHours = 1;

    /**
     * Kept equal to intervalHours * 3600 by setConfig and setInterval; one interval spans
     * columnWidth pixels.
     */
    public int intervalSeconds = 1 * 60 * 60;


    /**
     * Series colours, picked by series index modulo the array length.
     */
    public int[] colors;
    /**
     * Reused for the background rectangle and reset in onMeasure and draw.
     */
    public Rect bounds = new Rect();

    /**
     * Keys are line.id + line.input * 1000000. Index i here is assumed to match lines.get(i),
     * and the code relies on that everywhere.
     */
    public SparseArray<ArrayList<Sample>> dataByKey = new SparseArray<>();

    /**
     * Door-event samples reduced by setMultivalues to state changes, keyed like dataByKey; every
     * other series maps to null here.
     */
    public SparseArray<ArrayList<Sample>> extraData = new SparseArray<>();
    public ArrayList<DataSeries> lines = new ArrayList<>();

    /**
     * Pixels per interval, set in onMeasure.
     */
    public int columnWidth;
    /**
     * Per-series segment arrays cached across draws. A series is only rebuilt when its entry is
     * empty, so updateRange, setConfig and setInterval null this to force a recompute after the
     * data or the scale changes.
     */
    public float[][] linePaths;

    /**
     * pointCoords[i][ind] holds the x and y of sample ind of series i, filled together with
     * linePaths[i] and used for the dots.
     */
    public float[][][] pointCoords;
    /**
     * Pixel positions of the first and last sample of each series, where draw puts a marker
     * circle.
     */
    public int[] firstY;
    public int[] firstX;
    public int[] lastY;
    public int[] lastX;

    /**
     * X of the last touch event, used to turn moves into scroll deltas and to detect a release
     * without movement.
     */
    public float touchX = -1;
    /**
     * Arguments of the last setConfig call in its parameter order; once set, every updateRange
     * reapplies them instead of keeping the computed scale.
     */
    public int[] config = null;
    /**
     * Newest sample timestamp in seconds across visible series; samples and grid lines are placed
     * relative to it, so a sample at lastTime sits at leftMargin before scrolling.
     */
    public int lastTime;

    /**
     * When true, a dot is drawn at every sample and segments across large gaps are drawn too.
     */
    public boolean showDots = false;

    /**
     * Visibility keyed by series index; a missing key counts as visible.
     */
    public SparseBooleanArray visibility = new SparseBooleanArray();

    public SimpleDateFormat timeFormat = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.getDefault());

    /**
     * Formatted time labels keyed by timestamp in seconds, so each grid line's label is formatted
     * only once.
     */
    public SparseArray<String> labelCache = new SparseArray<>();

    public LineChartView(Context context) {
        super(context);
        initPaints();
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Loads colours, text sizes and margins from resources; every constructor calls it, so all
     * paints exist before the first draw.
     */
    public final void initPaints() {
        colors = getResources().getIntArray(R.array.default_colors);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.chart_bg));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.chart_fill));

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(getResources().getColor(R.color.textFontColor));
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimension(R.dimen.fontLabelSmall));

        timeLabelPaint = new Paint();
        timeLabelPaint.setStyle(Paint.Style.FILL);
        timeLabelPaint.setColor(getResources().getColor(R.color.textFontColor));
        timeLabelPaint.setAntiAlias(true);
        timeLabelPaint.setTextSize(getResources().getDimension(R.dimen.fontLabelTime));


        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.GREEN);
        linePaint.setAntiAlias(true);
        linePaint.setTextSize(getResources().getDimension(R.dimen.fontLabel));
        linePaint.setStrokeWidth((float) DeviceUtils.dpToPx(getContext(), 2.0f));


        Paint whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);
        whitePaint.setTextSize(getResources().getDimension(R.dimen.fontLabel));
        whitePaint.setStrokeWidth((float) DeviceUtils.dpToPx(getContext(), 1.0f));

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(getResources().getColor(R.color.chart_grid));
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(1);

        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(getResources().getColor(R.color.chart_marker));

        leftMargin = (int) getResources().getDimension(R.dimen.rulerWidth);
        bottomMargin = (int) (leftMargin * 0.75f);
        topMargin = (int) DeviceUtils.dpToPx(getContext(), 16.0f);

        // Landscape labels use 70% of fontLabel; onConfigurationChanged reapplies the size when
        // the orientation changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait
            labelPaint.setTextSize(getResources().getDimension(R.dimen.fontLabelSmall));
        } else {
            labelPaint.setTextSize(getResources().getDimension(R.dimen.fontLabel) * 0.7f);
        }
    }

    /**
     * Recomputes lastTime and both value scales from the visible series, then clears the cached
     * segments. The loop takes its count from data but its series from lines, so both must have
     * the same size and order.
     */
    public final void updateRange(SparseArray<ArrayList<Sample>> data) {

        // Starts from the current time; a series' last sample moves it only if newer, and an empty
        // visible series resets it to the current time.
        lastTime = (int) (System.currentTimeMillis() / 1000);

        int ySet = data.size();
        minY = Integer.MAX_VALUE;
        // Sentinels: minY still at MAX_VALUE after the loop means no temperature sample was seen.
        maxY = Integer.MIN_VALUE + 1;
        minAlt = Integer.MAX_VALUE;
        maxAlt = Integer.MIN_VALUE + 1;
        for (int i = 0; i < ySet; i++) {
            DataSeries line = lines.get(i);
            // event series have no value range
            if (line.inputType == DataSeries.DOOR) {
                continue;
            }
            if (visibility.get(i, true)) {
                ArrayList<Sample> dataSet = data.get(line.id + (line.input * 1000000));
                int dSize = dataSet.size();
                if (dSize > 0) {
                    int t;
                    // The last sample in the list is taken as the series' newest time.
                    t = dataSet.get(dSize - 1).timestamp;
                    if (lastTime == 0) {
                        lastTime = t;
                    }
                    if (lastTime < t) {
                        lastTime = t;
                    }
                } else {
                    lastTime = (int) (System.currentTimeMillis() / 1000);
                }
                for (Sample it : dataSet) {
                    int tmp;
                    if (line.inputType == DataSeries.HUMIDITY) {
                        // Values are stored in tenths, so 235 becomes ceil(23.5) = 24.
                        tmp = (int) (Math.ceil(it.value / 10f));
                        if (maxAlt < tmp) {
                            maxAlt = tmp;
                        }
                        if (minAlt > tmp) {
                            minAlt = tmp;
                        }
                    }
                    if (line.inputType == DataSeries.TEMPERATURE) {
                        tmp = (int) (Math.ceil(it.value / 10f));
                        if (maxY < tmp) {
                            maxY = tmp;
                        }
                        if (minY > tmp) {
                            minY = tmp;
                        }
                    }
                }
            }
        }

        // With no samples the scale falls back to 20..30 °C and 0..100 %; a single distinct value
        // gets a span of 1.
        if (minY == Integer.MAX_VALUE) {
            minY = 20;
            maxY = 30;
        }
        if (maxY == minY) {
            maxY++;
        }

        if (minAlt == Integer.MAX_VALUE) {
            minAlt = 0;
            maxAlt = 100;
        }
        if (maxAlt == minAlt) {
            maxAlt++;
        }

        // Widens the span until it is a multiple of 10, lowering the minimum on odd passes and
        // raising the maximum on even ones. E.g. 21..27 (span 6) becomes 20..27, 20..28, 19..28,
        // 19..29, span 10, step 1.
        int c = 0;
        do {
            if (c > 0) {
                if (c % 2 == 0) {
                    maxY++;
                } else {
                    minY--;
                }
            }
            yRange = Math.abs(maxY - minY);
            c++;
        } while (yRange % 10 != 0);

        yRange = Math.abs(maxY - minY);
        yStep = yRange / 10f;

        // Same widening for the humidity scale; the 0..100 default already has a span of 100 and
        // is left unchanged.
        c = 0;
        do {
            if (c > 0) {
                if (c % 2 == 0) {
                    maxAlt++;
                } else {
                    minAlt--;
                }
            }
            altRange = Math.abs(maxAlt - minAlt);
            c++;
        } while (altRange % 10 != 0);

        altRange = Math.abs(maxAlt - minAlt);
        altStep = altRange / 10f;

        // The cached paths are rebuilt for the new data and range. Stored config wins over the
        // computed range; it also resets the scroll position.
        linePaths = null;
        firstX = null;
        if (config != null) {
            setConfig(config[0], config[1], config[2], config[3], config[4]);
        }
    }

    /**
     * Draws eleven horizontal grid lines evenly over plotHeight with a label each, value start + i
     * * step, right-aligned 4 dp left of the plot. It runs before the canvas is translated, so the
     * axis does not scroll.
     */
    public final void drawYAxis(Canvas canvas, int start, int end, float step, String units) {
        if (start == Integer.MAX_VALUE) {
            start = -30;
            end = 30;
        }
        if (step == 0) {
            step = Math.abs(end - start) / 10f;
        }
        // 44 of the 48 floats are filled, four per line.
        float ys[] = new float[48];
        // Labels get one decimal when |end| - |start| is below 10, e.g. -10..0 gives -10, and
        // whole numbers otherwise, e.g. 19..29 gives exactly 10.
        boolean low = Math.abs(end) - Math.abs(start) < 10;
        for (int i = 0; i <= 10; i++) {
            ys[i * 4] = leftMargin;
            ys[i * 4 + 1] = (int) (viewHeight - (plotHeight / 10f * i + bottomMargin));

            ys[i * 4 + 2] = leftMargin + plotWidth;
            ys[i * 4 + 3] = (int) (viewHeight - (plotHeight / 10f * i + bottomMargin));


            String str;
            if (low) {
                str = String.format(Locale.getDefault(), "%.1f%s", ((i * step)) + start, units);
            } else {
                str = String.format(Locale.getDefault(), "%d%s", (int) (i * step + start), units);
            }
            float textWidth = labelPaint.measureText(str);
            float xOffset = (float) (leftMargin - textWidth - DeviceUtils.dpToPx(getContext(), 4.0f));
            // Shifted down by 0.3 of the text size so the text sits roughly centred on its grid
            // line.
            float yOffset = viewHeight - ((plotHeight / 10) * i + bottomMargin - (labelPaint.getTextSize() * 0.3f));
            canvas.drawText(str, xOffset, yOffset, labelPaint);
        }
        canvas.drawLines(ys, gridPaint);
    }

    /**
     * Picks the offset that puts time at the right edge of the plot. E.g. with intervalSeconds
     * 3600 and columnWidth 200, a time two hours before lastTime gives 400 + plotWidth; that
     * sample's x, leftMargin - 400, plus the offset is viewWidth. plotWidth comes from the last
     * draw.
     */
    public void scrollToTime(int time) {
        scrollOffset = (int) ((-(float) (time - lastTime)) / intervalSeconds * columnWidth) + plotWidth;
        postInvalidate();
    }

    /**
     * Each frame draws the background, alarm shading and value axis unscrolled, then the time grid
     * and series translated by scrollOffset. Sizes come from the canvas here, not from onMeasure.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Background
        bounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(bounds, backgroundPaint);

        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        plotWidth = viewWidth - leftMargin;
        plotHeight = viewHeight - bottomMargin - topMargin;

        // On the first draw the newest sample is placed halfway across the plot.
        if (scrollOffset == Integer.MAX_VALUE) {
            scrollOffset = plotWidth / 2;
        }

        if (dataByKey.size() > 0) {

            for (int i = 0; i < dataByKey.size(); i++) {
                if (visibility.get(i, true)) {
                    DataSeries line = lines.get(i);
                    if (line.inputType == DataSeries.DOOR) {
                        continue;
                    }
                    // Humidity is skipped in temperature mode and temperature in humidity mode;
                    // door series are skipped because they have no limits.
                    if (drawType == 0 && line.inputType == DataSeries.HUMIDITY || drawType == 1 && line.inputType == DataSeries.TEMPERATURE) {
                        continue;
                    }

                    // Shade the areas above the upper and below the lower limit
                    float current;
                    if (drawType == 0) {
                        current = line.alarmTemperatureHigh[line.input];
                    } else {
                        current = line.alarmHumidityHigh;
                    }
                    // Limits use the same mapping as samples, y = viewHeight - ((v - min) *
                    // plotHeight / range + bottomMargin); the high-limit rectangle runs from the
                    // view top down to that y.
                    float minValue = (drawType == 0) ? minY : minAlt;
                    float rangeValue = (drawType == 0) ? yRange : altRange;
                    final Rect available = new Rect();
                    available.set(0, 0, canvas.getWidth(), canvas.getHeight());
                    available.left = leftMargin;
                    available.bottom = (int) (viewHeight - ((current - minValue) * plotHeight / rangeValue + bottomMargin));
                    canvas.drawRect(available, fillPaint);
                    final Rect over = new Rect();
                    over.set(0, 0, canvas.getWidth(), canvas.getHeight());
                    over.left = leftMargin;
                    // The low-limit rectangle runs from that limit's y down to the plot bottom
                    // rather than the view bottom.
                    over.top = (int) (viewHeight - ((((drawType == 0) ? line.alarmTemperatureLow[line.input] : line.alarmHumidityLow) - ((drawType == 0) ? minY : minAlt)) * plotHeight / ((drawType == 0) ? yRange : altRange) + bottomMargin));
                    over.bottom = getHeight() - bottomMargin;
                    canvas.drawRect(over, fillPaint);
                }
            }
        }

        if (drawType == 0) {
            drawYAxis(canvas, minY, maxY, yStep, "°C");
        } else {
            drawYAxis(canvas, minAlt, maxAlt, altStep, "%");
        }

        int currentTime = (lastTime == 0) ? (int) (System.currentTimeMillis() / 1000) : lastTime;
        canvas.save();
        // The clip keeps scrolled content out of the ruler; save and restore limit this clip and
        // translation to the grid.
        canvas.clipRect(leftMargin, 0, viewWidth, viewHeight);
        canvas.translate(scrollOffset, 0);

        float[] xLines = new float[2000];
        int inc = -1;
        String text;
        // Tries 1000 hour-aligned times, from 990 intervals before the hour containing currentTime
        // to 9 after it, and draws only those whose x lies in the visible window [-scrollOffset,
        // -scrollOffset + viewWidth].
        for (int i = -990; i < 10; i++) {
            // Rounds currentTime down to a whole hour so lines fall on hour boundaries plus whole
            // intervals.
            int time = ((int) (currentTime / 60 / 60)) * 60 * 60 + i * intervalSeconds;
            float xPoint = leftMargin + ((float) (time - currentTime) / intervalSeconds * columnWidth);
            // The viewWidth / 2 terms cancel, leaving the window that is visible after
            // translation.
            if (xPoint < (-scrollOffset + viewWidth / 2) - (viewWidth / 2)) {
                continue;
            } else if (xPoint > (-scrollOffset + viewWidth / 2) + (viewWidth / 2)) {
                continue;
            }
            if (labelCache.indexOfKey(time) >= 0) {
                text = labelCache.get(time);
            } else {
                text = timeFormat.format(new Date(time * 1000L));
                labelCache.put(time, text);
            }
            // Each vertical line takes four floats, from the view top to the plot bottom; its
            // label goes at the same x under the plot.
            xLines[++inc] = (int) xPoint;
            xLines[++inc] = 0;
            xLines[++inc] = (int) xPoint;
            xLines[++inc] = viewHeight - bottomMargin;
            canvas.drawText(text, xPoint, viewHeight - bottomMargin + linePaint.getTextSize() * 1.15f, timeLabelPaint);
        }
        // Only the floats actually filled are drawn.
        canvas.drawLines(xLines, 0, inc + 1, gridPaint);
        canvas.restore();

        // This clip reaches 6 px below the plot bottom; it and the translation are not undone and
        // hold for the rest of draw.
        canvas.clipRect(leftMargin, 0, viewWidth, viewHeight - bottomMargin + 6);
        canvas.translate(scrollOffset, 0);


        if (dataByKey.size() > 0) {
            for (int i = 0; i < dataByKey.size(); i++) {

                if (!visibility.get(i, true)) {
                    continue;
                }

                DataSeries line = lines.get(i);
                if (line.inputType == DataSeries.DOOR) {
                    // Mark the periods in which the event is active
                    ArrayList<Sample> data = extraData.get(line.id + (line.input * 1000000));
                    if (data == null) {
                        continue;
                    }
                    boolean current, next;
                    Sample prev = null;

                    // prev is the sample that opened the current active period. A rectangle runs
                    // from it to the sample that ends the period, or to the last sample if still
                    // active. The first kept sample always has a positive value (see
                    // setMultivalues), so prev is set before it is read.
                    int t = lastTime;
                    int s = data.size();
                    for (int c = 0; c < s; c++) {
                        Sample it = data.get(c);
                        if (prev == null && it.value > 0) {
                            prev = it;
                            continue;
                        }
                        current = (prev.value > 0);
                        next = (it.value > 0);
                        if (current && !next || current && (c == s - 1)) {
                            canvas.drawRect(
                                    leftMargin + ((float) (prev.timestamp - t) / intervalSeconds * columnWidth),
                                    0,
                                    leftMargin + ((float) (it.timestamp - t) / intervalSeconds * columnWidth),
                                    canvas.getHeight() - bottomMargin,
                                    markerPaint);
                            prev = it;
                            continue;
                        }
                        if (!current && !next) {
                            continue;
                        }
                        if (current && next) {
                            continue;
                        }
                        // An inactive sample followed by an active one opens a new period.
                        prev = it;
                    }
                    continue;
                }

                ArrayList<Sample> data = dataByKey.get(line.id + (line.input * 1000000));
                linePaint.setColor(colors[i % colors.length]);

                if (drawType == 0 && line.inputType == DataSeries.HUMIDITY || drawType == 1 && line.inputType == DataSeries.TEMPERATURE) {
                    continue;
                }

                // Segments are built once per series with the scale current at that time. The
                // cache is cleared by updateRange, setConfig and setInterval; a resize does not
                // rebuild it.
                int kNum = dataByKey.size();
                // Only series of the kind matching drawType reach here, so seriesNum picks that
                // kind's scale.
                int seriesNum = drawType;
                int refTime = lastTime;
                int dataSize = data.size();

                if (linePaths == null) {// first draw
                    // Sized from the current number of series; new data clears it in updateRange.
                    linePaths = new float[kNum][0];
                    pointCoords = new float[kNum][][];
                }
                // Also cleared by updateRange and setConfig; setInterval leaves it, and a rebuild
                // below rewrites the entries.
                if (firstX == null) {
                    firstX = new int[kNum];
                    firstY = new int[kNum];
                    lastX = new int[kNum];
                    lastY = new int[kNum];
                }
                // An empty entry means not built yet; a series that yields no segment stays empty
                // and is rebuilt on every draw.
                if (linePaths[i].length == 0) {
                    Log.e(">>>>>>>>>>>>>>>>>>>>>>", minY + "    " + maxY + "    Range: " + yRange + "  Ch: " + viewHeight);
                    // Room for one segment per sample: at most dataSize - 1 connecting segments
                    // plus the closing segment appended after the loop.
                    float[] ysLines = new float[(dataSize) * 4];
                    pointCoords[i] = new float[dataSize][2];
                    int index = -1;
                    int index2 = 0;


                    int intervalSecondsLoc = intervalSeconds;
                    for (int ind = 0; ind < dataSize; ind++) {
                        Sample point;
                        Sample next;
                        point = data.get(ind);
                        next = null;
                        if (ind < dataSize - 1) {
                            next = data.get(ind + 1);
                        }
                        index2++;
                        short current = point.value;

                        // Determine point's coordinates
                        float xPoint = leftMargin + ((float) (point.timestamp - refTime) / intervalSecondsLoc * columnWidth);

                        // Values are tenths. E.g. value 235 with min 19, range 10, plotHeight 500,
                        // bottomMargin 60 and viewHeight 600 gives 600 - ((23.5 - 19) * 500 / 10 +
                        // 60) = 315.
                        float yPoint = (int) (viewHeight - (((current / 10f) - ((seriesNum == 0) ? minY : minAlt)) * plotHeight / ((seriesNum == 0) ? yRange : altRange) + bottomMargin));
                        pointCoords[i][ind][0] = xPoint;
                        pointCoords[i][ind][1] = yPoint;
                        // Ends at the last sample's position; on the first sample the block below
                        // sets them from firstX/firstY instead.
                        lastX[i] = (int) xPoint;
                        lastY[i] = (int) yPoint;
                        float xPoint2;
                        float yPoint2;
                        if (next != null) {

                            xPoint2 = leftMargin + ((float) (next.timestamp - refTime) / intervalSecondsLoc * columnWidth);

                            short current2 = next.value;
                            yPoint2 = viewHeight - ((((current2 / 10f) - ((seriesNum == 0) ? minY : minAlt)) * plotHeight / ((seriesNum == 0) ? yRange : altRange)) + bottomMargin);
                            // Connect to the next point only if the gap is at most twice its interval, or when dots are shown
                            double lineLen = xPoint2 - xPoint;
                            // next.step is in minutes, so the allowed gap is twice that
                            // interval converted to pixels. Larger gaps are left unconnected
                            // unless dots are shown.
                            if (lineLen <= (float) ((double) (next.step * 60) / intervalSecondsLoc * columnWidth) * 2.0f || showDots) {
                                // E.g. next.step 5, intervalSeconds 3600, columnWidth 300: one
                                // step is 300 / 3600 * 300 = 25 px, so points up to 50 px (10
                                // minutes) apart are joined.
                                ysLines[++index] = (int) (xPoint);
                                ysLines[++index] = (int) (yPoint);
                                ysLines[++index] = ((int) xPoint2);
                                ysLines[++index] = ((int) yPoint2);
                            }
                        }
                        // index2 is 1 only on the first sample.
                        if (index2 == 1) {
                            firstX[i] = (int) xPoint;
                            firstY[i] = (int) yPoint;
                            lastX[i] = firstX[i];
                            lastY[i] = firstY[i];
                        }
                    }

                    // Appends one more segment from the start of the last stored segment to the
                    // last sample's position, then stores the filled part as the series' cached
                    // path.
                    if (index > 0) {
                        float x = ysLines[index - 3];
                        float y = ysLines[index - 2];
                        ysLines[++index] = ((int) x);
                        ysLines[++index] = ((int) y);
                        ysLines[++index] = lastX[i];
                        ysLines[++index] = lastY[i];
                        linePaths[i] = Arrays.copyOf(ysLines, index);
                    }
                }

                // Circles of 3 dp mark the first and last sample, drawn every frame from the
                // cached endpoints.
                canvas.drawCircle(firstX[i], firstY[i], (float) Math.floor(DeviceUtils.dpToPx(getContext(), 3.0f)), linePaint);
                canvas.drawCircle(lastX[i], lastY[i], (float) Math.floor(DeviceUtils.dpToPx(getContext(), 3.0f)), linePaint);
                canvas.drawLines(linePaths[i], 0, linePaths[i].length, linePaint);
                if (showDots && pointCoords[i] != null) {
                    for (int ind = 0; ind < dataSize; ind++) {
                        // A coordinate of exactly 0 is treated as unset and skipped.
                        if (pointCoords[i][ind][0] == 0) {
                            continue;
                        }
                        if (pointCoords[i][ind][1] == 0) {
                            continue;
                        }
                        canvas.drawCircle(pointCoords[i][ind][0], pointCoords[i][ind][1], (float) Math.floor(DeviceUtils.dpToPx(getContext(), 2.0f)), linePaint);
                    }
                }
            }
        }
    }

    /**
     * Returns the scale and interval in setConfig's parameter order, so the result can be passed
     * back to it.
     */
    public int[] getConfig() {
        return new int[]{minY, maxY, minAlt, maxAlt, intervalHours};
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rescales axis labels on orientation change: full fontLabel in portrait, 70% of it in
        // landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait
            labelPaint.setTextSize(getResources().getDimension(R.dimen.fontLabel));
        } else {
            labelPaint.setTextSize(getResources().getDimension(R.dimen.fontLabel) * 0.7f);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();
        bounds.set(0, 0, measuredWidth, measuredHeight);
        boolean landscape = (measuredWidth > measuredHeight);
        // Three intervals span the full width in portrait and six in landscape, e.g. 1080 px wide
        // in portrait gives columnWidth 360.
        columnWidth = measuredWidth / ((landscape) ? 6 : 3);
    }

    //scroll
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dragging right raises scrollOffset, moving content right to show older samples; clamping
        // at 0 keeps the newest sample from passing left of the plot start.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - touchX;
                scrollOffset += dx;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                touchX = event.getX();
                break;
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // A release where the finger has not moved is a click (the screen's click
                // listener dims the chart).
                if (event.getX() == touchX) {
                    performClick();
                }
                touchX = event.getX();
                break;
        }
        // Every event repaints and is consumed, since true is returned.
        invalidate();
        return true;
    }

    /**
     * Applies a fixed scale and interval and keeps them in config so later updateRange calls reuse
     * them. Unlike updateRange it does not widen spans to multiples of 10, so steps may be
     * fractional, e.g. 0..25 gives 2.5. Scrolling to timeOffset also requests a redraw.
     */
    public void setConfig(int minY, int maxY, int minAlt, int maxAlt, int intervalHours) {
        config = new int[5];
        config[0] = minY;
        config[1] = maxY;
        config[2] = minAlt;
        config[3] = maxAlt;
        config[4] = intervalHours;


        this.intervalHours = intervalHours;
        // E.g. 6 hours gives 21600 seconds.
        intervalSeconds = intervalHours * 60 * 60;
        this.minY = minY;
        this.maxY = maxY;
        this.minAlt = minAlt;
        this.maxAlt = maxAlt;
        yRange = Math.abs(maxY - minY);
        yStep = yRange / 10f;
        altRange = Math.abs(minAlt - maxAlt);
        altStep = altRange / 10f;


        // Clearing every cached array makes draw rebuild segments and endpoints with the new
        // scale.
        linePaths = null;
        firstY = null;
        firstX = null;
        lastY = null;
        lastX = null;
        scrollToTime(timeOffset);
    }

    public void setDrawType(int type) {
        drawType = type;
        postInvalidate();
    }

    /**
     * Only linePaths is cleared; the endpoint arrays are rewritten when the paths rebuild.
     */
    public void setInterval(int intervalH) {
        intervalHours = intervalH;
        intervalSeconds = intervalHours * 60 * 60;
        linePaths = null;
        postInvalidate();
        scrollToTime(timeOffset);
    }

    /**
     * An active value of 0 shows the series; anything else hides it. The range and the cached
     * paths are recomputed.
     */
    public void setLineVisibility(int id, int active) {
        if (active == 0) {
            visibility.put(id, true);
        } else {
            visibility.put(id, false);
        }
        // Recomputing the range also takes the newest timestamp from the series still visible.
        updateRange(dataByKey);
        postInvalidate();
    }

    /**
     * Replaces all data. values must hold one entry per element of lines in the same order, keyed
     * by id + input * 1000000; offset is the time in seconds to scroll to.
     */
    public void setMultivalues(final ArrayList<DataSeries> lines, SparseArray<ArrayList<Sample>> values, final int offset) {
        this.lines = lines;

        SparseArray<ArrayList<Sample>> extra = new SparseArray<>();
        int kNum = values.size();

//        for each Line
        for (int i = 0; i < kNum; i++) {
            DataSeries line = this.lines.get(i);
            int id = line.id + (line.input * 1000000);
            if (line.inputType != DataSeries.DOOR) {
                extra.put(id, null);
                continue;
            }

//            for each Sample, keep only those where the event state changes
            ArrayList<Sample> src = values.get(id);
            ArrayList<Sample> data = new ArrayList<>();
            Sample prev = null;
            boolean current;
            for (Sample it : src) {
                current = (prev != null && prev.value > 0);
                boolean next = (it.value > 0);

                if (current != next || (current && (it == src.get(src.size() - 1))) || (next && data.size() == 0)) {
                    data.add(it);
                }
                prev = it;

            }

            extra.put(id, data);
        }
        // Null only when there are no series, since every series puts a key.
        extraData = (extra.size() > 0) ? extra : null;

        dataByKey = values;
        timeOffset = offset;


        updateRange(values);
        postInvalidate();

        // Repeats the scroll after half a second; scrollToTime uses plotWidth and columnWidth,
        // which stay zero until onMeasure and draw have run.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToTime(offset);
            }
        }, 500);

    }


}
