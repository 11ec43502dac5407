/*
 * Each helper call builds a fresh 30x30 picture, runs one red fill from a given point with a given
 * tolerance and reads back single pixels. The black column at x = 10 splits the picture into a
 * left part (x 0..9) and a right part (x 11..29), and a fill must stay on its own side. The grey
 * patch has every channel 30 below white, so whether it turns red depends on the tolerance.
 */
package com.rennenia.drawingboardforkids;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bucket's rules: the fill stops at lines, reaches the picture's edges and takes in colours
 * within the tolerance.
 */
@RunWith(RobolectricTestRunner.class)
public class FloodFillTest {

    /** A white 30x30 picture with a black wall at x = 10 and a light grey patch at 20..25. */
    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 30; y++) {
            bitmap.setPixel(10, y, Color.BLACK);
        }
        // The patch lies wholly in the right part, so a fill from (15, 15) reaches it only through
        // the tolerance check, never by crossing the wall.
        for (int x = 20; x < 26; x++) {
            for (int y = 20; y < 26; y++) {
                bitmap.setPixel(x, y, Color.rgb(225, 225, 225));
            }
        }
        return bitmap;
    }

    private static Bitmap fill(int tolerance, int x, int y) {
        // A new picture each time, so no fill sees pixels changed by an earlier test.
        FloodFill fill = new FloodFill(picture());
        fill.setTolerance(tolerance);
        fill.setFillColor(Color.RED);
        fill.fill(x, y);
        return fill.getImage();
    }

    @Test
    public void fillStopsAtLinesAndReachesTheEdges() {
        Bitmap filled = fill(40, 15, 15);
        // Four corners of the right part plus the start point: the fill must run to all four
        // picture edges, not just around the seed.
        for (int[] p : new int[][]{{11, 0}, {29, 0}, {29, 29}, {11, 29}, {15, 15}}) {
            assertEquals(Color.RED, filled.getPixel(p[0], p[1]));
        }
        assertEquals(Color.BLACK, filled.getPixel(10, 15));
        assertEquals(Color.WHITE, filled.getPixel(9, 15));
        assertEquals(Color.WHITE, filled.getPixel(0, 0));

        // A seed on the left side must fill down to (9, 29) and still leave the right side
        // untouched.
        Bitmap left = fill(40, 0, 0);
        assertEquals(Color.RED, left.getPixel(9, 29));
        assertEquals(Color.WHITE, left.getPixel(11, 0));
    }

    @Test
    public void aSecondFillOnTheSameObjectMatchesTheColourAtItsOwnPoint() {
        FloodFill fill = new FloodFill(picture());
        fill.setTolerance(40);
        fill.setFillColor(Color.RED);
        fill.fill(15, 15);
        fill.setFillColor(Color.BLUE);
        // The second seed lies on the black wall, so it must match black rather than the red of
        // the first fill; the wall turns blue and the white left part stays white.
        fill.fill(10, 15);
        assertEquals(Color.BLUE, fill.getImage().getPixel(10, 0));
        assertEquals(Color.WHITE, fill.getImage().getPixel(0, 0));
    }

    @Test
    public void toleranceDecidesWhetherNearColoursJoinTheFill() {
        assertEquals(Color.RED, fill(40, 15, 15).getPixel(22, 22));
        Bitmap strict = fill(10, 15, 15);
        assertEquals(Color.RED, strict.getPixel(15, 15));
        assertEquals(Color.RED, strict.getPixel(27, 22));
        // The patch keeps a red channel within 8 of 225, so with tolerance 10 it is not painted,
        // while (27, 22) past it is still reached around it.
        assertEquals(225, Color.red(strict.getPixel(22, 22)), 8);
    }
}
