package com.rennenia.drawingboardforkids;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Scanline flood fill: each filled span is queued, then the rows above and below it are scanned
 * for matching pixels that start new spans.
 */
public class FloodFill {
    /** The image to fill */
    protected Bitmap bitmap = null;
    /** The array of pixels for the image */
    protected int[] pixels;
    /** A boolean value for each pixel, so we don't process a pixel twice */
    protected boolean[] visited;
    /** A queue of segments left to fill */
    protected Queue<FillSegment> queue;
    /** The seed color to choose pixels that match (or don't match) */
    protected int[] seedColor;
    /**
     * The tolerance for each color. So R, G and B values that differ by this
     * amount will still be considered equal.
     */
    protected int[] tolerance;
    /** The width and height of the bitmap */
    protected int width = 0, height = 0;
    /** The color to fill in with */
    protected int fillColor;

    /**
     * Constructs a new FloodFill object. The exposed methods to use are
     * setFillColor(), setTolerance() and fill().
     */
    public FloodFill(Bitmap image) {
        tolerance = new int[] { 0, 0, 0 };
        seedColor = new int[] { 0, 0, 0 };
        fillColor = 0;
        pixels = null;
        loadBitmap(image);
    }

    /**
     * Returns the bitmap for this FloodFill object
     * @return the bitmap
     */
    public Bitmap getImage() {
        return bitmap;
    }

    /**
     * An inner class that represents a segment of the image to be processed,
     * used to keep a queue of segments to process
     */
    protected class FillSegment {
        public int startX, endX; // start and end of the segment
        public int row; // the y position of the segment

        public FillSegment(int startX, int endX, int row) {
            this.startX = startX;
            this.endX = endX;
            this.row = row;
        }
    }

    /** Fills in a horizontal span of pixels */
    protected void fillSpan(int startX, int y) {
        // Pixels are stored row by row, so (x, y) is at width * y + x. For example, width 100, x 5
        // and y 2 give 205.
        int start = width * y + startX;
        int x = startX;
        do {
            pixels[start] = fillColor;
            visited[start] = true;
            x--;
            start--;
        } while (x >= 0 && !visited[start] && matchesSeed(start));
        int spanStart = x + 1; // went one pixel too far, add 1 back
        int end = width * y + startX;
        do {
            pixels[end] = fillColor;
            visited[end] = true;
            startX++;
            end++;
        } while (startX < width && !visited[end] && matchesSeed(end));
        startX--; // went one pixel too far, subtract 1
        // The whole span is queued so the rows above and below it are scanned later.
        FillSegment nextRow = new FillSegment(spanStart, startX, y);
        queue.offer(nextRow);
    }

    /**
     * Replaces all the pixels in the bitmap, used to change the image being
     * filled.
     * 
     * @param image
     */
    public void loadBitmap(Bitmap image) {
        width = image.getWidth();
        height = image.getHeight();
        // Drawn onto an RGB_565 copy, so colours are quantised and alpha is dropped. The caller's
        // bitmap is left unchanged; results come from getImage.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(image, 0, 0, null);
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Returns whether the seed color matches the pixel value at the specified
     * offset
     * 
     * @param offset
     *            the index of the pixel to check
     * @return whether the color is similar to the seed color
     */
    protected boolean matchesSeed(int offset) {
        int red = (pixels[offset] >>> 16) & 0xFF;
        int green = (pixels[offset] >>> 8) & 0xFF;
        int blue = pixels[offset] & 0xFF;
        // Each channel must lie within seed ± tolerance. For example, seed red 100 with tolerance
        // 10 accepts 90 to 110.
        if (red >= seedColor[0] - tolerance[0] && red <= seedColor[0] + tolerance[0]
                && green >= seedColor[1] - tolerance[1] && green <= seedColor[1]
                        + tolerance[1] && blue >= seedColor[2] - tolerance[2]
                && blue <= seedColor[2] + tolerance[2]) {
            return true;
        } else {
            return false;
        }
    }

    /** Resets this flood-fill object to its initial state */
    protected void resetState() {
        // Called at the start of every fill, so each fill begins with no visited pixels, an
        // empty queue and no seed color.
        visited = new boolean[pixels.length];
        queue = new LinkedList<FillSegment>();
        seedColor = new int[] { 0, 0, 0 };
    }

    /** Set the color to fill with */
    public void setFillColor(int color) {
        fillColor = color;
    }

    /**
     * Fill from the pixel location. Each fill sets the seed color to the color
     * at the start point and floods the area with pixel values similar to it.
     */
    public void fill(int x, int y) {
        resetState();
        // if the seed color has not been set, set it to the seed location
        if (seedColor[0] == 0) {
            int color = pixels[width * y + x];
            seedColor[0] = (color >> 16) & 0xFF;
            seedColor[1] = (color >> 8) & 0xFF;
            seedColor[2] = color & 0xFF;
        }
        // fill with the seed
        fillSpan(x, y);
        while (queue.size() > 0) {
            // queue is created, lets fill the queue
            FillSegment toFill = queue.remove();
            int abovePixelOffset, belowPixelOffset;
            // calculate the offsets
            abovePixelOffset = width * (toFill.row - 1) + toFill.startX;
            belowPixelOffset = width * (toFill.row + 1) + toFill.startX;
            int aboveY = toFill.row - 1, belowY = toFill.row + 1;
            // The above and below offsets advance in step with x2.
            for (int x2 = toFill.startX; x2 <= toFill.endX; x2++, abovePixelOffset++, belowPixelOffset++) {
                // if the process is below the first row check the pixel above,
                // if it matches the seed and hasn't been visited fill the row
                // above
                if (toFill.row > 0 && !visited[abovePixelOffset]
                        && matchesSeed(abovePixelOffset)) {
                    fillSpan(x2, aboveY);
                }
                // if the fill is above the last row, do the same for the row
                // below
                if (toFill.row < height - 1 && !visited[belowPixelOffset]
                        && matchesSeed(belowPixelOffset)) {
                    fillSpan(x2, belowY);
                }
            }
        }
        // write the filled pixels back into the bitmap
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Sets the tolerance for each of the red, green and blue channels, often
     * values differ a little in photos, this fuzzy logic can help the fill and
     * knock out that "outline" look associated.
     * @param tolerance the tolerance to set
     */
    public void setTolerance(int tolerance) {
        // The same tolerance applies to red, green and blue.
        this.tolerance = new int[] { tolerance, tolerance, tolerance };
    }
}
