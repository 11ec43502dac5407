package com.rennenia.drawingboardforkids.history;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;

/**
 * Instructions state for the single change in the drawing board
 */
public class DrawingItem {

    private Paint paint;
    private Bitmap stampBitmap;
    private boolean floodFill;
    private boolean neon;
    private Path path;
    /**
     * Shared scratch matrix: every method that uses it resets it first, so nothing carries over
     * between calls.
     */
    private Matrix transform = new Matrix();
    /**
     * width and height are set only by setCanvasInfo and hold the rotated size that the getters
     * below rely on.
     */
    private int width, height, color;
    private Bitmap bitmap;
    private Point fillPoint;
    private int stampSize;
    private ArrayList<AffineValues> parts = new ArrayList<>();
    private String text;
    private float textX, textY;
    private boolean wholeBitmap;
    private boolean rainbow;
    private boolean stamp;
    private boolean textItem;

    /**
     * Constructor for the item of the history that wraps the drawing path
     *
     * @param path   Path that represents the shape or line
     * @param paint  Paint used to create the line
     * @param color  Color used to create the line
     * @param floodFill True for a flood fill, which keeps its fill point
     *               and color instead of a path
     * @param wholeBitmap True for an item that holds a whole bitmap
     * @param neon True for a neon line
     * @param rainbow True for a rainbow line, whose parts are
     *               transformed along with the rotation
     */
    public DrawingItem(Path path, Paint paint, int color, boolean floodFill, boolean wholeBitmap, boolean neon, boolean rainbow) {
        this.path = path;
        this.paint = paint;
        this.color = color;
        this.floodFill = floodFill;
        this.wholeBitmap = wholeBitmap;
        this.neon = neon;
        this.rainbow = rainbow;
    }

    /**
     * Constructor for the stamps drawn along a path
     *
     * @param stampBitmap Bitmap of the stamp
     * @param path        Path of the item
     * @param stampSize   Size of the stamps, also their spacing
     */
    public DrawingItem(Bitmap stampBitmap, Path path, int stampSize) {
        // Stamp items leave paint, color and every flag except stamp at their defaults.
        this.path = path;
        this.stampBitmap = stampBitmap;
        this.stampSize = stampSize;
        stamp = true;
    }

    /**
     * Constructor for the objects that represent the text item
     *
     * @param text  Text
     * @param paint Paint used to create the line
     * @param x     X origin coordinate
     * @param y     Y origin coordinate
     */
    public DrawingItem(String text, Paint paint, float x, float y) {
        // Text items keep path null, so getPath needs a shape item.
        this.paint = paint;
        this.text = text;
        this.textX = x;
        this.textY = y;
        textItem = true;
    }

    /**
     * Apply the rotation to the stored path, fillPoint, bitmap and parts
     *
     * @param rotation  Rotation mode, related with the rotation of the source bitmap
     * @param oldWidth  Source width
     * @param oldHeight Source height
     */
    public void setCanvasInfo(int rotation, int oldWidth, int oldHeight) {
        // Codes 0 to 3 are quarter turns; any other code keeps the identity matrix and the
        // previous width and height.
        transform.reset();
        switch (rotation) {
            case 0:
                width = oldWidth;
                height = oldHeight;
                break;

            case 1:
                // Android rotates (x, y) to (-y, x); adding oldHeight gives (oldHeight - y, x).
                // With 800x600, (800, 600) lands on (0, 800), so the result is 600x800.
                transform.setRotate(90, 0, 0);
                transform.postTranslate(oldHeight, 0);
                width = oldHeight;
                height = oldWidth;
                break;

            case 2:
                // Integer halves: for an odd width such as 801 the pivot is 400, so x maps to 800
                // - x.
                transform.setRotate(180, oldWidth / 2, oldHeight / 2);
                width = oldWidth;
                height = oldHeight;
                break;

            case 3:
                // (x, y) becomes (y, oldWidth - x); with 800x600, (0, 0) lands on (0, 800).
                transform.setRotate(-90, 0, 0);
                transform.postTranslate(0, oldWidth);
                width = oldHeight;
                height = oldWidth;
                break;
        }
        // Mutates the stored Path in place, which is the same object given to the constructor.
        if (path != null) {
            path.transform(transform);
        }
        if (fillPoint != null) {
            float[] orig = {fillPoint.x, fillPoint.y};
            float[] targ = new float[2];
            transform.mapPoints(targ, orig);
            // Mapped coordinates are truncated toward zero.
            fillPoint = new Point((int) targ[0], (int) targ[1]);
        }
        if (bitmap != null) {
            // createBitmap sizes the result to the mapped bounds, so the matrix's translation does
            // not offset the pixels; the field receives the new bitmap.
            bitmap = transformBitmap(bitmap, transform);
        }
        // Parts follow the rotation only for rainbow items; otherwise they keep their earlier
        // coordinates.
        if (rainbow && parts != null && parts.size() > 0) {
            for (AffineValues value : parts) {
                value.transform(transform);
            }
        }
    }

    /**
     * Get the transformed bitmap of drawing
     *
     * @param rotation  Rotation mode, related with the rotation of the source bitmap
     * @param newWidth  Target width
     * @param newHeight Target height
     */
    public Bitmap getBitmap(int rotation, int newWidth, int newHeight) {
        // Each case inverts the same code in setCanvasInfo, using the rotated width and height
        // stored there; requires a bitmap set via setBitmap.
        transform.reset();
        switch (rotation) {
            case 1:
                transform.setRotate(-90, 0, 0);
                // Undoes case 1: after setCanvasInfo(1, 800, 600) width is 600, and (600, 0) maps
                // back to (0, 0).
                transform.postTranslate(0, width);
                break;

            case 2:
                transform.setRotate(180, width / 2, height / 2);
                break;

            case 3:
                transform.setRotate(90, 0, 0);
                // height + (newWidth - height) equals newWidth, so the inverse is exact only when
                // newWidth is the width before rotation.
                transform.postTranslate(height + (newWidth - height), 0);
                break;
        }
        return transformBitmap(bitmap, transform);
    }

    /**
     * Add the part of the drawing
     *
     * @param part Part of the drawing as three points
     */
    public void addPart(AffineValues part) {
        parts.add(part);
    }

    /**
     * Get the transformed coordinates of the part of drawing in format
     * of three points, or null if there is no part with that index
     *
     * @param index Index of the part from one of the parts
     */
    public AffineValues getPart(int rotation, int newWidth, int newHeight, int index) {
        // Only an index at or past the part count yields null; a transformed copy is returned and
        // the stored part is not modified.
        if (parts != null && parts.size() > index) {
            transform.reset();
            switch (rotation) {
                case 0:
                    break;

                case 1:
                    transform.setRotate(-90, 0, 0);
                    transform.postTranslate(0, width);
                    break;

                case 2:
                    transform.setRotate(180, width / 2, height / 2);
                    break;

                case 3:
                    transform.setRotate(90, 0, 0);
                    transform.postTranslate(height + (newWidth - height), 0);
                    break;
            }
            return new AffineValues(parts.get(index), transform);
        }
        return null;
    }

    public int getPartCount() {
        return parts == null ? 0 : parts.size();
    }

    public Paint getPaint() {
        return paint;
    }

    public int getFillColor() {
        return color;
    }

    /**
     * Get the transformed copy of the drawing board's path - the line
     * drawn by the user
     *
     * @param rotation  Rotation mode, related with the rotation of the source bitmap
     * @param newWidth  Target width
     * @param newHeight Target height
     */
    public Path getPath(int rotation, int newWidth, int newHeight) {
        transform.reset();
        switch (rotation) {
            case 1:
                transform.setRotate(-90, 0, 0);
                transform.postTranslate(0, width);
                break;

            case 2:
                transform.setRotate(180, width / 2, height / 2);
                break;

            case 3:
                transform.setRotate(90, 0, 0);
                transform.postTranslate(height + (newWidth - height), 0);
                break;
        }
        Path p = new Path();
        // Writes into a new Path so the stored path is not changed; requires a non-null path.
        path.transform(transform, p);
        return p;
    }

    /**
     * Get the original point that defines the lines' position on the
     * board
     *
     * @param rotation  Rotation mode, related with the rotation of the source bitmap
     * @param newWidth  Target width
     * @param newHeight Target height
     */
    public Point getFillPoint(int rotation, int newWidth, int newHeight) {
        transform.reset();
        switch (rotation) {
            case 1:
                transform.setRotate(-90, 0, 0);
                transform.postTranslate(0, width);
                break;

            case 2:
                transform.setRotate(180, width / 2, height / 2);
                break;

            case 3:
                transform.setRotate(90, 0, 0);
                transform.postTranslate(height + (newWidth - height), 0);
                break;
        }
        // Requires setFillPoint to have been called; the result is truncated to whole pixels.
        float[] orig = {fillPoint.x, fillPoint.y};
        float[] targ = new float[2];
        transform.mapPoints(targ, orig);
        return new Point((int) targ[0], (int) targ[1]);
    }

    /**
     * Set the point that defines the lines' position on the
     * board
     *
     * @param newOrigin Point defining the position of the
     *                  origin of the path
     */
    public void setFillPoint(Point newOrigin) {
        fillPoint = newOrigin;
    }

    /**
     * Set the transformed bitmap of the drawing
     *
     * @param newBitmap Transformed bitmap of drawing's paths
     */
    public void setBitmap(Bitmap newBitmap) {
        bitmap = newBitmap;
    }

    public int getStampSize() {
        return stampSize;
    }

    public Bitmap getStampBitmap() {
        return stampBitmap;
    }

    public String getText() {
        return text;
    }

    public float getTextX() {
        return textX;
    }

    public float getTextY() {
        return textY;
    }

    public boolean isBitmap() {
        return wholeBitmap;
    }

    public boolean isFloodFill() {
        return floodFill;
    }

    public boolean isNeon() {
        return neon;
    }

    public boolean isRainbow() {
        return rainbow;
    }

    public boolean isStamp() {
        return stamp;
    }

    public boolean isText() {
        return textItem;
    }

    /**
     * Create a transformed copy of the bitmap
     *
     * @param source    Source bitmap to be transformed
     * @param transform Transformation matrix to apply
     */
    private static Bitmap transformBitmap(Bitmap source, Matrix transform) {
        // filter set to true requests bilinear filtering of the mapped pixels.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), transform, true);
    }

    /**
     * 2D coordinates of three points that can be transformed
     * with a Matrix
     */
    public static class AffineValues {

        private float x0, y0;
        private float x1, y1;
        private float x2, y2;
        /**
         * The colour travels unchanged through copies and transforms.
         */
        private int color;

        /**
         * Constructor for the triplet of points
         *
         * @param x0, y0 first point
         * @param x1, y1 second point
         * @param x2, y2 third point
         * @param color  Colour of the part
         */
        public AffineValues(float x0, float y0, float x1, float y1, float x2, float y2, int color) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.color = color;
        }

        /**
         * Copy the triplet of points and transform them
         * using given matrix
         *
         * @param model     points triplet to copy
         * @param transform Transformation matrix
         */
        public AffineValues(AffineValues model, Matrix transform) {
            // The model is left untouched; only this copy is mapped.
            this.x0 = model.x0;
            this.y0 = model.y0;
            this.x1 = model.x1;
            this.y1 = model.y1;
            this.x2 = model.x2;
            this.y2 = model.y2;
            this.color = model.color;
            transform(transform);
        }

        /**
         * Transform the points using given Matrix
         *
         * @param transform Transformation matrix
         */
        public void transform(Matrix transform) {
            // All three points are mapped in one call, packed as x0, y0, x1, y1, x2, y2.
            float[] source = new float[]{this.x0, this.y0, this.x1, this.y1, this.x2, this.y2};
            float[] target = new float[6];
            transform.mapPoints(target, source);
            x0 = target[0];
            y0 = target[1];
            x1 = target[2];
            y1 = target[3];
            x2 = target[4];
            y2 = target[5];
        }

        public float getX0() {
            return x0;
        }

        public float getY0() {
            return y0;
        }

        public float getX1() {
            return x1;
        }

        public float getY1() {
            return y1;
        }

        public float getX2() {
            return x2;
        }

        public float getY2() {
            return y2;
        }

        public int getColor() {
            return color;
        }
    }

}
