/*
 * Implements a zoomable drawing surface that paints finger strokes, stamps, rainbow strokes, neon
 * strokes, text and flood fills into an off-screen RGB_565 bitmap, and reports finished actions to
 * the hosting DrawingActivity as DrawingItem records. Touch input is mapped through the current
 * zoom into bitmap coordinates and grown into a smoothed path while the finger moves. When the
 * finger lifts, the path is baked into the bitmap and recorded, and each frame draws the bitmap
 * plus the live path. redrawActions replays the history from white, using each stored item
 * adjusted for the current rotation and size. Orientation changes rotate a saved bitmap into a new
 * canvas, either immediately or on the next size change. The context must be a DrawingActivity,
 * since it is cast to one for history, keyboard and rotation-lock calls.
 */
package com.rennenia.drawingboardforkids.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;

import com.rennenia.drawingboardforkids.DrawingActivity;
import com.rennenia.drawingboardforkids.FloodFill;
import com.rennenia.drawingboardforkids.R;
import com.rennenia.drawingboardforkids.history.DrawingItem;

import java.util.ArrayList;

/**
 * Implements TextWatcher so typed text reaches the view: onTextChanged copies it into textContent,
 * which the draw methods show at textX/textY until commitText bakes it into the bitmap.
 */
public class DrawingView extends View implements TextWatcher {
    /**
     * White, nearly opaque core drawn over the normal stroke when neonMode is on; updateBrushPaint
     * sets its width to half the brush width.
     */
    public Paint neonPaint;

    private Bitmap stampBitmap;
    /**
     * Distance in pixels between successive stamps along a path, and also the edge length of each
     * stamp's square; setStampBitmap overwrites it.
     */
    private float stampSpacing = 50;
    /**
     * Distance in pixels from a side edge within which endStroke extends a stroke along its
     * average velocity; it is set to 35 in onSizeChanged and is zero before the first size change.
     */
    private float edgeThreshold;
    /**
     * Number of move samples in the current stroke; together with sumVelocityX/Y it gives
     * endStroke the average velocity, and beginStroke resets all three.
     */
    private long sampleCount;
    private double sumVelocityX;
    private double sumVelocityY;
    /**
     * Created on the first ACTION_DOWN, cleared on later ones, and recycled and set to null on
     * ACTION_CANCEL.
     */
    private VelocityTracker velocityTracker;
    private float velocityX;
    private float velocityY;
    public Paint brushPaint;
    /**
     * Live stroke being drawn; it is only a preview until endStroke draws it into canvasBitmap,
     * and redrawActions also reuses it as scratch space for rainbow segments.
     */
    public Path strokePath;
    private Paint bitmapPaint;
    /**
     * Bitmap waiting to be rotated into a new canvas; onSizeChanged and setRotatedBitmap consume
     * it and set it back to null.
     */
    private Bitmap rotateSource;
    /**
     * Off-screen image holding everything committed so far; drawCanvas draws into it, and
     * loadBitmap, setRotatedBitmap and onSizeChanged may replace it with a new bitmap.
     */
    private Bitmap canvasBitmap;
    private Context context;
    private Canvas drawCanvas;
    /**
     * Pivot of the zoom in view coordinates; the scale gesture moves it, and onMeasure recentres
     * it while zoomScale is 1.
     */
    private float focusX;
    private float focusY;
    /**
     * Set when a second pointer appears, and cleared at the end of ACTION_UP or ACTION_CANCEL
     * handling.
     */
    private boolean multiTouch;
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom factor, kept between 1 and 4 by ScaleListener.
     */
    private float zoomScale = 1.0F;
    /**
     * Rotation code 0 to 3 given with the rotated bitmap; it selects the rotation matrix and is
     * stored with each history item so replays can map coordinates.
     */
    private int rotation;
    private FloodFill floodFiller;
    /**
     * Rainbow record under construction: beginStroke creates it, continueStroke adds a part per
     * segment, and it is handed to history and nulled when the stroke ends.
     */
    private DrawingItem rainbowAction;

    /**
     * textPending means the next tap places the text cursor; textMode means text is being typed at
     * textX/textY, and touches then do no drawing.
     */
    public boolean textPending;
    public boolean textMode;
    public boolean stampMode;

    /**
     * Text baseline position in canvas coordinates; a negative value hides the cursor and text,
     * which is how commitText clears it by moving to -100.
     */
    public float textX = -1;
    public float textY = -1;
    private String textContent = "";
    private int textSize = 22;
    private long lastBlinkTime = -1;
    private boolean cursorVisible = true;
    private Rect textBounds = new Rect();
    private float lastX;
    private float lastY;
    private float touchY;
    private float touchX;
    private float segmentEndX;
    private float segmentEndY;

    public boolean rainbowMode;
    public int keyboardOffsetY=0;
    public float density;
    public int brushColor;
    public int brushWidth;
    public int eraserWidth;
    public boolean floodFillMode;
    public boolean neonMode;

    public boolean isNeon() {
        return neonMode;
    }

    /**
     * Sets up the paints and the zoom detector; initBrushSize runs first so that brushWidth and
     * brushColor are ready for brushPaint.
     */
    public DrawingView( Context context, AttributeSet attrs) {
        super(context, attrs);
        setDrawingCacheEnabled(true);
        this.context = context;
        initBrushSize();
        brushPaint = new Paint();
        brushPaint.setAntiAlias(false);
        brushPaint.setDither(false);
        brushPaint.setColor(brushColor);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(brushWidth);
        strokePath = new Path();


        bitmapPaint = new Paint();
        bitmapPaint.setColor(brushColor);
        // getWidth and getHeight are still 0 during construction, so the focus starts at 0,0 until
        // onMeasure centres it.
        focusX = getWidth() / 2;
        focusY = getHeight() / 2;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        neonPaint = new Paint();
        neonPaint.setAntiAlias(true);
        neonPaint.setDither(true);
        neonPaint.setColor(Color.argb(0xf8, 0xff, 0xff, 0xff));
        neonPaint.setStrokeWidth(20);
        neonPaint.setStyle(Paint.Style.STROKE);
        neonPaint.setStrokeJoin(Paint.Join.ROUND);
        neonPaint.setStrokeCap(Paint.Cap.ROUND);
        // Forces software rendering for the view; the neon brush uses a BlurMaskFilter, which
        // hardware-accelerated drawing does not support on older Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The text size comes from a dimension resource, replacing the field's initial 22.
        textSize = getResources().getDimensionPixelSize(R.dimen.brush_text_size);
    }

    /**
     * Code-only variant of the constructor; it differs in using a miter join, a stroke width of 4
     * times density, and a dithered red bitmapPaint.
     */
    public DrawingView( Context context) {
        super(context);
        setDrawingCacheEnabled(true);
        this.context = context;
        initBrushSize();
        brushPaint = new Paint();
        brushPaint.setAntiAlias(false);
        brushPaint.setDither(false);
        brushPaint.setColor(brushColor);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.MITER);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(4*density);
        strokePath = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setColor(Color.RED);
        focusX = getWidth() / 2;
        focusY = getHeight() / 2;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        neonPaint = new Paint();
        neonPaint.setAntiAlias(true);
        neonPaint.setDither(true);
        neonPaint.setColor(Color.argb(0xf8, 0xff, 0xff, 0xff));
        neonPaint.setStrokeWidth(20);
        neonPaint.setStyle(Paint.Style.STROKE);
        neonPaint.setStrokeJoin(Paint.Join.ROUND);
        neonPaint.setStrokeCap(Paint.Cap.ROUND);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textSize = getResources().getDimensionPixelSize(R.dimen.brush_text_size);
    }

    /**
     * Brush and eraser widths are 4 dp on phones and 8 dp on tablets, truncated to whole pixels;
     * density 2.75, for example, gives 11 px on a phone and 22 px on a tablet.
     */
    private void initBrushSize() {
        density = getResources().getDisplayMetrics().density;
        if (getContext().getResources().getBoolean(R.bool.isTablet)) {
            brushWidth = (int) (4 * 2 * density);
            eraserWidth = (int) (4 * 2 * density);
        } else {
            brushWidth = (int) (4 * density);
            eraserWidth = (int) (4  * density);
        }
        brushColor = Color.BLACK;
        // This runs before neonPaint exists, but neonMode is still false at that point, so only
        // the plain branch executes; the constructor then replaces brushPaint anyway.
        updateBrushPaint();
    }

    /**
     * Makes a new white paint at eraser width, which drops any neon blur or text size set on the
     * previous brushPaint.
     */
    public void createWhitePaint() {
        brushPaint = new Paint();
        brushPaint.setColor(Color.WHITE);
        brushPaint.setAntiAlias(false);
        brushPaint.setDither(false);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(eraserWidth);
    }

    /**
     * Erasing paints white rather than clearing pixels, which matches the white background of an
     * RGB_565 bitmap that has no alpha channel.
     */
    public void setEraserMode() {
        brushPaint.setColor(Color.WHITE);
        brushPaint.setStrokeWidth(eraserWidth);
        brushPaint.setXfermode(null);
    }

    /**
     * Restores the user's color and brush width on the existing paint and keeps its other
     * settings.
     */
    public void setBrushMode() {
        brushPaint.setColor(brushColor);
        brushPaint.setStrokeWidth(brushWidth);
        brushPaint.setXfermode(null);
    }

    /**
     * Rebuilds brushPaint from the current neonMode, textMode, brushColor, brushWidth and
     * textSize, so callers change those fields first and then call this.
     */
    public void updateBrushPaint() {
        if (neonMode) {
            neonPaint.setStrokeWidth(brushWidth / 2);
            brushPaint = new Paint();
            brushPaint.setAlpha(230);
            brushPaint.setAntiAlias(false);
            // Copies every attribute of neonPaint; the lines below then give it the user's color,
            // the full brush width and a blur radius equal to that width, so it draws a soft
            // colored halo beneath the thinner white neonPaint core.
            brushPaint.set(neonPaint);
            brushPaint.setColor(brushColor);
            brushPaint.setStrokeWidth(brushWidth);
            brushPaint.setMaskFilter(new BlurMaskFilter(brushWidth, BlurMaskFilter.Blur.NORMAL));
        } else {
            brushPaint = new Paint();
            brushPaint.setAntiAlias(true);
            brushPaint.setDither(false);
            brushPaint.setColor(brushColor);
            // In text mode the paint fills as well as strokes, so glyphs drawn with it come out
            // solid.
            brushPaint.setStyle(textMode?Paint.Style.FILL_AND_STROKE:Paint.Style.STROKE);
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);
            brushPaint.setStrokeWidth(brushWidth);
            brushPaint.setTextSize(textSize);
        }
    }

    /**
     * Paints only the bitmap white and leaves the history untouched.
     */
    public void clearCanvas() {
        drawCanvas.drawColor(Color.WHITE);
        invalidate();
    }

    public Bitmap getCurrentBitmap() {
        return canvasBitmap;
    }

    /**
     * Rotates a copy of the given bitmap into a new canvas at once, using the same steps
     * onSizeChanged takes when a rotation source is pending.
     */
    public void setRotatedBitmap(Bitmap canvasBitmap, int rotation) {
        this.rotateSource = Bitmap.createBitmap(canvasBitmap);
        this.rotation = rotation;
        Log.d("Rotation", "??? FORCE recreating??? " + (this.rotateSource!=null));

        if (rotateSource != null) {
            int oldCanvasWidth = this.canvasBitmap.getWidth();
            int oldCanvasHeight = this.canvasBitmap.getHeight();
            Matrix matrix = new Matrix();
            String trafoInfo = "";
            // Each case builds a matrix that maps source pixels into the new orientation and sets
            // the size they need; the 90-degree turns swap width and height.
            switch (rotation) {
                case 2: // ROTATION_180
                    matrix.setRotate(180, rotateSource.getWidth()/2, rotateSource.getHeight()/2);
                    oldCanvasWidth = rotateSource.getWidth();
                    oldCanvasHeight = rotateSource.getHeight();
                    trafoInfo = "Drawing View: R: 180 C";
                    break;
                case 1: // ROTATION_90_LEFT
                    // Rotating -90 degrees about the origin sends (x, y) to (y, -x), and shifting
                    // down by the source width gives (y, width - x). For an 800x600 source, the
                    // top-right corner (800, 0) lands at (0, 0) and the top-left at (0, 800),
                    // inside a 600x800 area.
                    matrix.setRotate(-90, 0, 0);
                    matrix.postTranslate(0, rotateSource.getWidth());
                    oldCanvasWidth = rotateSource.getHeight();
                    oldCanvasHeight = rotateSource.getWidth();
                    trafoInfo = "Drawing View: R: -90 TY: " + rotateSource.getWidth();
                    break;
                case 3: // ROTATION_90_RIGHT
                    matrix.setRotate(90, 0, 0);
                    // The translation adds up to the current canvas width, so a source point (x,
                    // y) lands at (canvasWidth - y, x).
                    int translateX = this.canvasBitmap.getWidth()-rotateSource.getHeight();
                    matrix.postTranslate(translateX+rotateSource.getHeight(),0);
                    oldCanvasWidth = rotateSource.getHeight();
                    oldCanvasHeight = rotateSource.getWidth();
                    trafoInfo = "Drawing View: R: 90 TX: " + (translateX+rotateSource.getHeight());
                    break;
                case 0:
                    oldCanvasWidth = rotateSource.getWidth();
                    oldCanvasHeight = rotateSource.getHeight();
                    trafoInfo = "Drawing View: R: 0";
                    break;
                default:
                    break;
            }
            // The new bitmap is never smaller than the current one in either direction; a rotated
            // size of 600x800 combined with a 700x700 canvas gives 700x800.
            if (this.canvasBitmap.getWidth()>oldCanvasWidth) oldCanvasWidth = this.canvasBitmap.getWidth();
            if (this.canvasBitmap.getHeight()>oldCanvasHeight) oldCanvasHeight = this.canvasBitmap.getHeight();
            Log.d("Rotation", trafoInfo + " " + oldCanvasWidth + "x" + oldCanvasHeight);
            this.canvasBitmap = Bitmap.createBitmap(oldCanvasWidth, oldCanvasHeight, Bitmap.Config.RGB_565);
            drawCanvas = new Canvas(this.canvasBitmap);
            drawCanvas.drawColor(Color.WHITE);
            // brushPaint serves as the bitmap paint here, so its current settings apply while the
            // rotated image is copied.
            drawCanvas.drawBitmap(rotateSource, matrix, brushPaint);
            // Clearing the source makes a later onSizeChanged skip the rotation rather than apply
            // it a second time.
            rotateSource = null;
            drawCanvas.save();
        }
        invalidate();
    }

    /**
     * Replaces the canvas with a mutable RGB_565 copy of bm, so later drawing goes into the copy.
     * With isLoadOrigin the original bm is also recorded as a bitmap history item tagged with the
     * current rotation and view size.
     */
    public void loadBitmap(Bitmap bm, boolean isLoadOrigin) {
        canvasBitmap = bm.copy(Bitmap.Config.RGB_565, true);
        drawCanvas = new Canvas(canvasBitmap);
        invalidate();
        if (isLoadOrigin) {
            DrawingItem item = new DrawingItem(null, null, 0, false, true, false, false);
            item.setBitmap(bm);
            item.setCanvasInfo(rotation, getWidth(), getHeight());
            ((DrawingActivity) context).addToHistory(item);
        }
        postInvalidate();
    }

    /**
     * stampSize serves both as the spacing along the path and as the stamp's square size; stamp
     * mode stays off when no bitmap is given.
     */
    public void setStampBitmap(Bitmap stampBitmap, boolean stampMode, int stampSize) {
        stampSpacing = stampSize;
        this.stampBitmap = stampBitmap;
        this.stampMode = stampMode && this.stampBitmap !=null;
    }

    /**
     * Repaints the canvas from white by replaying items 0 through itemsCount inclusive, so
     * itemsCount is the index of the last item to show and must be below items.size(). Each item
     * maps its stored coordinates to the current rotation and view size.
     */
    public void redrawActions(ArrayList<DrawingItem> items, int itemsCount) {
        drawCanvas.drawColor(Color.WHITE);
        int w = getWidth();
        int h = getHeight();
        for (int i = 0; i <= itemsCount; i++) {
            DrawingItem drawingItem = items.get(i);
            if (drawingItem.isStamp()) {
                // draw stamp
                int spacing = drawingItem.getStampSize();
                Bitmap transBitmap = drawingItem.getStampBitmap();
                PathMeasure measure = new PathMeasure(drawingItem.getPath(rotation, w, h), false);
                float[] position = new float[] {0, 0};
                RectF r = new RectF();
                // Stamps are placed every spacing pixels along the path, each turned by as many
                // degrees as its distance from the start: with spacing 50 they sit at 0, 50 and
                // 100 px, turned 0, 50 and 100 degrees. spacing is an int here, so spacing/2
                // truncates.
                for (float distance = 0; distance < measure.getLength(); distance += spacing) {
                    measure.getPosTan(distance, position, null);
                    r.set(position[0] - spacing/2, position[1] - spacing/2, position[0] + spacing/2, position[1] + spacing/2);
                    drawCanvas.save();
                    drawCanvas.rotate(distance, position[0], position[1]);
                    drawCanvas.drawBitmap(transBitmap, null, r, brushPaint);
                    drawCanvas.restore();
                }
            } else
            if (drawingItem.isText()) {
                // draw text
                drawCanvas.drawText(drawingItem.getText(), drawingItem.getTextX(), drawingItem.getTextY(), drawingItem.getPaint());
            } else
            if (drawingItem.isRainbow()) {
                // draw rainbow stroke segment by segment
                if (drawingItem.getPartCount() > 0) {
                    // The stored paint is reused and only its color changes per part, so each
                    // quadratic segment keeps its own hue.
                    Paint curPaint = drawingItem.getPaint();
                    for (int j = 0; j < drawingItem.getPartCount(); j++) {
                        DrawingItem.AffineValues vals = drawingItem.getPart(rotation, w, h, j);
                        curPaint.setColor(vals.getColor());
                        strokePath.reset();
                        strokePath.moveTo(vals.getX0(), vals.getY0());
                        strokePath.quadTo(vals.getX1(), vals.getY1(), vals.getX2(), vals.getY2());
                        drawCanvas.drawPath(strokePath, curPaint);
                    }
                }
            } else {
                Bitmap rotatedBitmap;
                // Flood fills and whole bitmaps replace the canvas through the loadBitmap call
                // below, so later items draw onto the result.
                if (drawingItem.isFloodFill()) {
                    // use saved values for floodfill
                    floodFiller = new FloodFill(canvasBitmap);
                    // Uses the same tolerance of 40 as floodFillAt.
                    floodFiller.setTolerance(40);
                    floodFiller.setFillColor(drawingItem.getFillColor());
                    Point floodPoint = drawingItem.getFillPoint(rotation, w, h);
                    floodFiller.fill(floodPoint.x, floodPoint.y);
                    rotatedBitmap = floodFiller.getImage();
                } else {
                    if (drawingItem.isBitmap()) {
                        // just gets the bitmap
                        rotatedBitmap = drawingItem.getBitmap(rotation, w, h);
                    } else {
                        // draw shape
                        drawCanvas.save();
                        drawCanvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
                        Path scaledPath = drawingItem.getPath(rotation, w, h);
                        drawCanvas.drawPath(scaledPath, drawingItem.getPaint());
                        if (drawingItem.isNeon()) {
                            drawCanvas.drawPath(scaledPath, neonPaint);
                        }
                        drawCanvas.restore();
                        // Shapes are drawn directly, so continue skips the loadBitmap call below.
                        continue;
                    }
                }
                // Passing false keeps loadBitmap from adding another history item during the
                // replay.
                loadBitmap(rotatedBitmap, false);
            }
        }
        // strokePath held rainbow parts as scratch, so it is cleared to leave no preview behind.
        strokePath.reset();
        invalidate();
    }

    /**
     * Records the typed text with a copy of the paint, so later brush changes do not alter the
     * history item, then draws the text into the bitmap. Moving textX/textY to -100 hides the
     * cursor, and setIsTextMode(true) leaves textMode off with textPending on, so the next tap
     * starts a new text.
     */
    public void commitText() {
        if (textMode) {
            DrawingActivity drawingActivity = (DrawingActivity) getContext();
            drawingActivity.addToHistory(new DrawingItem(textContent, new Paint(brushPaint), textX, textY));

            drawCanvas.drawText(textContent, textX, textY, brushPaint);
            textX = -100;
            textY = -100;
            setIsTextMode(true);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit replaces the whole text, and postInvalidate allows this to be called from any
        // thread.
        textContent = s.toString();
        postInvalidate();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Only stores a copy and the rotation; the rotation itself is applied in the next
     * onSizeChanged.
     */
    public void setRotationSource(Bitmap bitmap, int rotation) {
        rotateSource = Bitmap.createBitmap(bitmap);
        this.rotation = rotation;
    }

    public void setIsPaintNeon(boolean isNeon) {
        this.neonMode = isNeon;
    }

    public void setIsPaintRainbow(boolean isRainbow) {
        this.rainbowMode = isRainbow;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // square view: height follows the resolved width
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width resolves from the padding and minimum width against the parent's spec, and the
        // size part of that measured width is then offered as the desired height.
        int viewWidth = resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        int viewHeight = resolveSizeAndState(MeasureSpec.getSize(viewWidth), heightMeasureSpec, 0);
        setMeasuredDimension(viewWidth, viewHeight);
        // focus on the center of the view while not zoomed
        if (zoomScale == 1) {
            focusX = viewWidth / 2;
            focusY = viewHeight / 2;
        }
    }


    /**
     * The canvas bitmap is created once, at the first size. Later size changes keep the existing
     * bitmap but clear it to white through a new Canvas, and any pending rotateSource is then
     * rotated into a new bitmap the same way setRotatedBitmap does it.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Layout editor previews stop here, before any bitmap is allocated.
        if (isInEditMode()) {
            return;
        }
        if (canvasBitmap == null) {
            canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        drawCanvas = new Canvas(canvasBitmap);
        drawCanvas.drawColor(Color.WHITE);

        edgeThreshold = 35f;
        Log.d("Rotation", "???recreating??? " + (this.rotateSource!=null));

        if (rotateSource != null) {
            int oldCanvasWidth = canvasBitmap.getWidth();
            int oldCanvasHeight = canvasBitmap.getHeight();
            Matrix matrix = new Matrix();
            String trafoInfo = "";
            switch (rotation) {
                case 2: // ROTATION_180
                    matrix.setRotate(180, rotateSource.getWidth()/2, rotateSource.getHeight()/2);
                    oldCanvasWidth = rotateSource.getWidth();
                    oldCanvasHeight = rotateSource.getHeight();
                    trafoInfo = "Drawing View: R: 180 C";
                    break;
                case 1: // ROTATION_90_LEFT
                    matrix.setRotate(-90, 0, 0);
                    matrix.postTranslate(0, rotateSource.getWidth());
                    oldCanvasWidth = rotateSource.getHeight();
                    oldCanvasHeight = rotateSource.getWidth();
                    trafoInfo = "Drawing View: R: -90 TY: " + rotateSource.getWidth();
                    break;
                case 3: // ROTATION_90_RIGHT
                    matrix.setRotate(90, 0, 0);
                    int translateX = canvasBitmap.getWidth()-rotateSource.getHeight();
                    matrix.postTranslate(translateX + rotateSource.getHeight(), 0);
                    oldCanvasWidth = rotateSource.getHeight();
                    oldCanvasHeight = rotateSource.getWidth();
                    trafoInfo = "Drawing View: R: 90 TX: " + (translateX + rotateSource.getHeight());
                    break;
                case 0:
                    oldCanvasWidth = rotateSource.getWidth();
                    oldCanvasHeight = rotateSource.getHeight();
                    trafoInfo = "Drawing View: R: 0";
                    break;
                default:
                    break;
            }
            if (canvasBitmap.getWidth()>oldCanvasWidth) oldCanvasWidth = canvasBitmap.getWidth();
            if (canvasBitmap.getHeight()>oldCanvasHeight) oldCanvasHeight = canvasBitmap.getHeight();
            Log.d("Rotation", trafoInfo + " " + oldCanvasWidth + "x" + oldCanvasHeight);
            canvasBitmap = Bitmap.createBitmap(oldCanvasWidth, oldCanvasHeight, Bitmap.Config.RGB_565);
            drawCanvas = new Canvas(canvasBitmap);
            drawCanvas.drawColor(Color.WHITE);
            drawCanvas.drawBitmap(rotateSource, matrix, brushPaint);
            rotateSource = null;
            drawCanvas.save();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Keyboard Down DV ", event.getCharacters() + "");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            return;
        }
        synchronized (canvasBitmap) {
            canvas.save();

            canvas.scale(zoomScale, zoomScale, focusX, focusY);

            if (stampMode && stampBitmap != null &&!stampBitmap.isRecycled()) {
                PathMeasure measure = new PathMeasure(strokePath, false);
                float[] position = new float[] {0, 0};
                RectF r = new RectF();
                for (float distance = 0; distance < measure.getLength(); distance += stampSpacing) {
                    measure.getPosTan(distance, position, null);
                    r.set(position[0] - stampSpacing / 2, position[1] - stampSpacing / 2,
                            position[0] + stampSpacing / 2, position[1] + stampSpacing / 2);
                    canvas.save();
                    canvas.rotate(distance, position[0], position[1]);
                    canvas.drawBitmap(stampBitmap, null, r, brushPaint);
                    canvas.restore();
                }
            } else {
                canvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
                canvas.drawPath(strokePath, brushPaint);
                if (neonMode) {
                    canvas.drawPath(strokePath, neonPaint);
                }
                // Negative coordinates mean no text position is set, as after commitText.
                if (textMode && textX >= 0 && textY >= 0) {
                    // blinking cursor
                    if (textContent.length() > 0) {
                        // Flips the cursor at most once every 500 ms; the delayed invalidate below
                        // keeps frames coming, so the cursor keeps blinking while text is shown.
                        if (System.currentTimeMillis() - lastBlinkTime > 500) {
                            cursorVisible = !cursorVisible;
                            lastBlinkTime = System.currentTimeMillis();
                        }
                        if (cursorVisible) {
                            // The cursor sits 2 px to the right of the text's measured right edge
                            // and spans from textSize above the baseline to 2 px below it.
                            brushPaint.getTextBounds(textContent, 0, textContent.length(), textBounds);
                            canvas.drawLine(textX + textBounds.right + 2, textY - textSize, textX + textBounds.right + 2, textY + 2, brushPaint);
                        }
                        postInvalidateDelayed(500);
                    } else {
                        // With no text yet, an L-shaped marker shows the insertion point: a
                        // vertical bar textSize tall and a line textSize wide along the baseline.
                        canvas.drawLine(textX, textY - textSize, textX, textY + 2, brushPaint);
                        canvas.drawLine(textX, textY + 2, textX + textSize, textY + 2, brushPaint);
                    }
                    canvas.drawText(textContent, textX, textY, brushPaint);
                }
            }
            canvas.restore();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (isInEditMode()) {
            return;
        }
        synchronized (canvasBitmap) {
            canvas.save();
            canvas.scale(zoomScale, zoomScale, focusX, focusY);
            canvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
            if (stampMode && stampBitmap != null && !stampBitmap.isRecycled()) {
                PathMeasure measure = new PathMeasure(strokePath, false);
                float[] position = new float[] {0, 0};
                RectF r = new RectF();
                for (float distance = 0; distance < measure.getLength(); distance += stampSpacing) {
                    measure.getPosTan(distance, position, null);
                    r.set(position[0] - stampSpacing / 2, position[1] - stampSpacing / 2,
                            position[0] + stampSpacing / 2, position[1] + stampSpacing / 2);
                    canvas.save();
                    canvas.rotate(distance, position[0], position[1]);
                    canvas.drawBitmap(stampBitmap, null, r, brushPaint);
                    canvas.restore();
                }
            } else {
                canvas.drawPath(strokePath, brushPaint);
                if (neonMode) {
                    canvas.drawPath(strokePath, neonPaint);
                }
                if (textMode && textX >= 0 && textY >= 0) {
                    // blinking cursor
                    if (textContent.length() > 0) {
                        if (System.currentTimeMillis() - lastBlinkTime > 500) {
                            cursorVisible = !cursorVisible;
                            lastBlinkTime = System.currentTimeMillis();
                        }
                        if (cursorVisible) {
                            brushPaint.getTextBounds(textContent, 0, textContent.length(), textBounds);
                            canvas.drawLine(textX + textBounds.right + 2, textY - textSize, textX + textBounds.right + 2, textY + 2, brushPaint);
                        }
                        postInvalidateDelayed(500);
                    } else {
                        canvas.drawLine(textX, textY - textSize, textX, textY + 2, brushPaint);
                        canvas.drawLine(textX, textY + 2, textX + textSize, textY + 2, brushPaint);
                    }
                    canvas.drawText(textContent, textX, textY, brushPaint);
                }
            }
            canvas.restore();
        }
    }

    public void setIsFloodFillMode(boolean isFloodFillMode) {
        this.floodFillMode = isFloodFillMode;
    }

    /**
     * Either value switches textMode off; true also arms textPending, so the next tap in
     * onTouchEvent places the cursor and turns textMode on.
     */
    public void setIsTextMode(boolean textMode) {
        if (textMode) {
            this.textPending = true;
            this.textMode = false;
        } else {
            this.textPending = false;
            this.textMode = false;
        }
    }

    /**
     * Fills the region around p on the current bitmap and records the fill point, color and canvas
     * size so redrawActions can repeat it. It then swaps in the filled image with loadBitmap.
     */
    private void floodFillAt(Point p, int color) {
        floodFiller = new FloodFill(canvasBitmap);
        floodFiller.setTolerance(40);
        floodFiller.setFillColor(color);
        floodFiller.fill(p.x, p.y);
        DrawingItem item = new DrawingItem(null, null, color, true, false, false, false);
        item.setFillPoint(p);
        item.setCanvasInfo(rotation, getWidth(), getHeight());
        ((DrawingActivity) context).addToHistory(item);
        loadBitmap(floodFiller.getImage(), false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (textPending) {
            // the next tap places the text cursor and starts text mode
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                ((DrawingActivity) getContext()).showKeyboard();
                // The cursor is placed in canvas coordinates, so it stays under the finger when
                // zoomed.
                float[] textPoint = toCanvasCoords(motionEvent.getX(), motionEvent.getY());
                textX = textPoint[0];
                textY = textPoint[1];
                textContent = "";
                textPending = false;
                textMode = true;
                // Rebuilds brushPaint now that textMode is true, which gives it the fill style
                // used for text.
                updateBrushPaint();
                postInvalidate();
            }
            return true;
        }
        // While text is being typed, touches are consumed without drawing.
        if (textMode) {
            return true;
        }
        // A disabled view only closes the activity's open panels when the finger lifts.
        if (!isEnabled()) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                ((DrawingActivity) getContext()).hideOpenPanels();
            }
            return true;
        }
        // Every event goes to the scale detector before drawing, so pinch zoom works alongside
        // strokes.
        scaleDetector.onTouchEvent(motionEvent);
        final int pointerCount = motionEvent.getPointerCount();
        // multiTouch stays set until UP or CANCEL. A stroke that a second finger joined is cleared
        // on move and never committed, except the rainbow parts already drawn.
        if (pointerCount > 1) {
            multiTouch = true;
        }
        // Only the pointer at index 0, read via getX and getY, is converted into canvas
        // coordinates.
        float[] touchedPoint = toCanvasCoords(motionEvent.getX(), motionEvent.getY());
        // The id of the pointer at getActionIndex is used by continueStroke to read that pointer's
        // velocity.
        int currentPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        touchX = touchedPoint[0];
        touchY = touchedPoint[1];

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("Drawing", "ACTION_DOWN");
                // Velocity tracking and stroke handling are wrapped separately, so an exception in
                // one is printed without stopping the other.
                try {
                    if(velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        velocityTracker.clear();
                    }
                    velocityTracker.addMovement(motionEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Flood fills happen on release, so in that mode DOWN starts no stroke.
                    if (!floodFillMode && !multiTouch) {
                        beginStroke(touchX, touchY);
                        invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d("Drawing", "ACTION_POINTER_DOWN");
                break;

            case MotionEvent.ACTION_POINTER_UP:
                Log.d("Drawing", "ACTION_POINTER_UP");
                break;

            case MotionEvent.ACTION_MOVE:
                try{
                    velocityTracker.addMovement(motionEvent);
                }  catch (Exception e) {
                    e.printStackTrace();
                }
                // While more than one finger is down, the live path is cleared instead of
                // extended.
                try {
                    if (!floodFillMode && !multiTouch) {
                        continueStroke(touchX, touchY, currentPointerId);
                    } else
                    if (multiTouch && strokePath != null && !strokePath.isEmpty()) {
                        strokePath.reset();
                    }
                    invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                Log.d("Drawing", "ACTION_CANCEL");
                try {
                    velocityTracker.recycle();
                    velocityTracker = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // a cancel finishes the stroke like an up event
            case MotionEvent.ACTION_UP:
                Log.d("Drawing", "ACTION_UP");
                // Without flood fill, a single-finger release commits the stroke. A multi-touch
                // release only saves any rainbow parts and releases the rotation lock taken in
                // beginStroke.
                if (!floodFillMode) {
                    try {
                        if (!multiTouch) {
                            endStroke();
                            resetDrawState();
                            invalidate();
                        } else {
                            // Rainbow parts are already on the bitmap, so they go to history.
                            if (rainbowAction != null) {
                                rainbowAction.setCanvasInfo(rotation, getWidth(), getHeight());
                                ((DrawingActivity) context).addToHistory(rainbowAction);
                                rainbowAction = null;
                            }
                            ((DrawingActivity) getContext()).unlockRotation();
                        }
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                if (!multiTouch) {
                    // The fill point is truncated to whole canvas pixels, and exceptions from the
                    // fill are swallowed.
                    try {
                        floodFillAt(new Point((int) touchX, (int) touchY), brushColor);
                        resetDrawState();
                     } catch (Exception e) {
                     }
                }
                // Cleared on every up or cancel, so the next gesture starts as single-touch.
                multiTouch = false;
                break;
        }
        return true;
    }

    private void resetDrawState() {
    }

    /**
     * Locks rotation for the whole stroke; endStroke or a multi-touch release unlocks it.
     */
    private void beginStroke(float x, float y) {
        ((DrawingActivity) getContext()).lockRotation();
        strokePath.reset();
        strokePath.moveTo(x, y);
        // The one-pixel diagonal makes a tap without movement still leave a dot.
        strokePath.lineTo(x + 1, y + 1);
        lastX = x;
        lastY = y;
        // segmentEnd marks where the next rainbow segment starts; it begins at the end of that
        // first tiny line.
        segmentEndX = lastX + 1;
        segmentEndY = lastY + 1;
        sumVelocityX = 0;
        sumVelocityY = 0;
        sampleCount = 0;
        // Rainbow strokes start from the current brush color at full saturation, and the first
        // part recorded is the tiny starting segment.
        if (rainbowMode) {
            float [] hsv = new float[3];
            Color.colorToHSV(brushPaint.getColor(), hsv);
            hsv[1] = 1;
            hsv[2] = 2;
            int color = Color.HSVToColor(hsv);
            brushPaint.setColor(color);
            rainbowAction = new DrawingItem(null, new Paint(brushPaint), brushColor, false, false, false, true);
            rainbowAction.addPart(new DrawingItem.AffineValues(x, y, x, y,
                    lastX + 1, lastY + 1, brushPaint.getColor()));
        }

    }

    /**
     * Adds the sample's velocity to the stroke totals. Once the finger has moved at least 2 px on
     * either axis from the last point, it extends the path with a quadratic curve that uses the
     * old point as control and ends at the midpoint: last (10, 10) and new (20, 14) give control
     * (10, 10) and end (15, 12).
     */
    private void continueStroke(float x, float y, int pointerId) {
        // Units of 1000 give velocities in pixels per second.
        velocityTracker.computeCurrentVelocity(1000);
        velocityX = velocityTracker.getXVelocity(pointerId);
        velocityY = velocityTracker.getYVelocity(pointerId);
        sumVelocityX += velocityX;
        sumVelocityY += velocityY;
        sampleCount++;
        final float dx = Math.abs(x - lastX);
        final float dy = Math.abs(y - lastY);
        int centerPointX;
        int centerPointY;
        if (dx >= 2 || dy >= 2) {
            // Each rainbow segment is drawn into the bitmap at once and recorded as a part, and
            // the path is reset first so it holds only the newest segment.
            if (rainbowMode) {
                // select new color
                strokePath.reset();
                float [] hsv = new float[3];
                Color.colorToHSV(brushPaint.getColor(), hsv);
                // The hue advances 20 degrees per segment and wraps, so 350 becomes 10.
                hsv[0] = (hsv[0] + 20) % 360;
                hsv[1] = 1;
                hsv[2] = 2;
                int color = Color.HSVToColor(hsv);
                brushPaint.setColor(color);

                // The int cast applies to the sum before halving, so the midpoint is in whole
                // pixels: 10.6 and 11.7 give 11.
                centerPointX = (int) (lastX + x) / 2;
                centerPointY = (int) (lastY + y) / 2;
                strokePath.moveTo(segmentEndX, segmentEndY);
                strokePath.quadTo(lastX, lastY, centerPointX, centerPointY);
                drawCanvas.drawPath(strokePath, brushPaint);
                if (rainbowAction!=null){
                    // do not allow null record
                    rainbowAction.addPart(new DrawingItem.AffineValues(segmentEndX, segmentEndY, lastX, lastY,
                            centerPointX, centerPointY, color));
                }
                // The next segment starts where this one ended, so the segments join into one
                // continuous line.
                segmentEndX = centerPointX;
                segmentEndY = centerPointY;
            } else {
                strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            }
            lastX = x;
            lastY = y;
            postInvalidate();
        }
    }

    /**
     * Inverts canvas.scale(zoomScale, zoomScale, focusX, focusY): the two lines reduce to focus -
     * (focus - screen) / zoom. With focusX 100 and zoom 2, a touch at x 160 maps to 130, which the
     * scale draws back at 100 + 30 * 2 = 160.
     */
    private float[] toCanvasCoords(float x, float y) {
        float newX = (focusX - x) / zoomScale;
        newX = getWidth() - newX - (getWidth() - focusX);
        float newY = (focusY - y) / zoomScale;
        newY = getHeight() - newY - (getHeight() - focusY);
        return new float[]{newX, newY};
    }

    /**
     * Finishes the stroke at the last touch point, draws it into the bitmap as stamps or as a
     * path, records a history item and releases the rotation lock.
     */
    private void endStroke() {
        // Average velocity over the move samples. With no samples the 0/0 division gives NaN, both
        // edge tests fail, and the line simply ends at the touch point.
        double velX = sumVelocityX / sampleCount;
        double velY = sumVelocityY / sampleCount;


        Log.d("Drawing", "Touch x: " + touchX + ", y: " + velY + ", w: " + getWidth());


        // near a side edge and moving towards it: extend the stroke by the average velocity
        if ((getWidth() - touchX < edgeThreshold && velX > 0)) {
            // The average velocity in pixels per second is added as an offset: with width 1000,
            // touch x 980 and averages 300 and -50, the line ends at (1280, y - 50), past the
            // edge.
            strokePath.lineTo(touchX + (float) velX, touchY + (float) velY);
        }else
        if (touchX < edgeThreshold && velX < 0) {
            strokePath.lineTo(touchX + (float) velX, touchY + (float) velY);
        }else {
            strokePath.lineTo(touchX, touchY);
        }
        // Stamp strokes are baked into the bitmap along the path and recorded with a copy of the
        // path and the spacing, so a replay can repeat them.
        if (stampMode && stampBitmap !=null && !stampBitmap.isRecycled()) {
            // draw stamp on canvas
            PathMeasure measure = new PathMeasure(strokePath, false);
            float[] position = new float[] {0, 0};
            RectF r = new RectF();
            for (float distance = 0; distance < measure.getLength(); distance += stampSpacing) {
                measure.getPosTan(distance, position, null);
                r.set(position[0] - stampSpacing / 2, position[1] - stampSpacing / 2,
                        position[0] + stampSpacing / 2, position[1] + stampSpacing / 2);
                drawCanvas.save();
                drawCanvas.rotate(distance, position[0], position[1]);
                drawCanvas.drawBitmap(stampBitmap, null, r, brushPaint);
                drawCanvas.restore();
            }
            final DrawingActivity drawingActivity = (DrawingActivity) context;
            DrawingItem item = new DrawingItem(stampBitmap, new Path(strokePath), (int) stampSpacing);
            item.setCanvasInfo(rotation, getWidth(), getHeight());
            drawingActivity.addToHistory(item);
        } else {
            // draw drawing on canvas
            drawCanvas.drawPath(strokePath, brushPaint);
            if (neonMode){
                drawCanvas.drawPath(strokePath,neonPaint);
            }

            final DrawingActivity drawingActivity = (DrawingActivity) context;
            // Rainbow parts were already drawn and recorded while moving, so the rainbowAction
            // record is saved instead of a path item.
            if (rainbowMode) {
                // in rainbow mode the record was filled on each drawing sample
                if (rainbowAction != null) {
                    rainbowAction.setCanvasInfo(rotation, getWidth(), getHeight());
                    drawingActivity.addToHistory(rainbowAction);
                    rainbowAction = null;
                }
            } else {
                // Copies of the path and paint are stored because strokePath is reset below and
                // brushPaint can be rebuilt later.
                DrawingItem item = new DrawingItem(new Path(strokePath), new Paint(brushPaint), 0, false, false, neonMode, false);
                item.setCanvasInfo(rotation, getWidth(), getHeight());
                drawingActivity.addToHistory(item);
            }
        }
        strokePath.reset();
        ((DrawingActivity) getContext()).unlockRotation();
    }


    /**
     * Pinch zoom: the focus follows the gesture and each scale factor multiplies into zoomScale,
     * which is clamped, so 3.5 times 1.3 gives 4 and 1.2 times 0.5 gives 1.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            zoomScale *= detector.getScaleFactor();
            // don't let the object get too small or too large
            zoomScale = Math.max(1f, Math.min(zoomScale, 4.0f));
            invalidate();
            return true;
        }
    }
}
