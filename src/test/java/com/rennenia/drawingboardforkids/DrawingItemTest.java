/*
 * Checks that a DrawingItem given a canvas rotation and board size hands its content back in the
 * frame it was drawn in. Each test builds an item, calls setCanvasInfo with a rotation and size,
 * then reads the content through a getter that takes the same rotation and size. The round trip
 * must give back the original coordinates, colour or pixels, so setCanvasInfo and the getters have
 * to use the same turn in opposite directions.
 */
package com.rennenia.drawingboardforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.rennenia.drawingboardforkids.history.DrawingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A history item turns with the board and turns back to where it was drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingItemTest {

    /**
     * Turns a path into its bounding box so that two paths can be compared as RectF values.
     */
    private static RectF bounds(Path path) {
        RectF r = new RectF();
        path.computeBounds(r, true);
        return r;
    }

    @Test
    public void pathAndFillPointTurnAndTurnBackForEachRotation() {
        // Rotations 1 to 3 are each tried. With rotation 0 nothing turns, so the assertNotEquals
        // below could not hold.
        for (int rotation = 1; rotation <= 3; rotation++) {
            Path path = new Path();
            path.moveTo(100, 50);
            path.lineTo(300, 200);
            DrawingItem item = new DrawingItem(path, new Paint(), 0, true, false, false, false);
            item.setFillPoint(new Point(100, 50));
            item.setCanvasInfo(rotation, 800, 600);
            // setCanvasInfo must turn the passed path object itself, so its box no longer matches
            // the drawn one.
            assertNotEquals(new RectF(100, 50, 300, 200), bounds(path));
            assertEquals(new RectF(100, 50, 300, 200), bounds(item.getPath(rotation, 800, 600)));
            Point point = item.getFillPoint(rotation, 800, 600);
            // The one-pixel tolerance allows for rounding after two turns.
            assertEquals(100, point.x, 1);
            assertEquals(50, point.y, 1);
        }
    }

    @Test
    public void rainbowPartsTurnBackAndKeepTheirColour() {
        DrawingItem item = new DrawingItem(null, new Paint(), 0, false, false, false, true);
        // Only the first, second, fifth and sixth values are checked below; they come back as X0,
        // Y0, X2 and Y2.
        item.addPart(new DrawingItem.AffineValues(10, 20, 30, 40, 50, 60, Color.MAGENTA));
        item.setCanvasInfo(1, 800, 600);
        DrawingItem.AffineValues part = item.getPart(1, 800, 600, 0);
        assertEquals(10, part.getX0(), 0.01);
        assertEquals(20, part.getY0(), 0.01);
        assertEquals(50, part.getX2(), 0.01);
        assertEquals(60, part.getY2(), 0.01);
        assertEquals(Color.MAGENTA, part.getColor());
        // Asking for an index past the single part must give null rather than throw.
        assertNull(item.getPart(1, 800, 600, 1));
    }

    @Test
    public void loadedPictureTurnsBack() {
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        // A single red pixel away from the centre marks the picture, so a turn back that is wrong
        // or mirrored would move it off (5, 5).
        picture.setPixel(5, 5, Color.RED);
        DrawingItem item = new DrawingItem(null, null, 0, false, true, false, false);
        item.setBitmap(picture);
        item.setCanvasInfo(1, 80, 60);
        Bitmap back = item.getBitmap(1, 80, 60);
        assertEquals(80, back.getWidth());
        assertEquals(60, back.getHeight());
        assertEquals(Color.RED, back.getPixel(5, 5));
    }
}
