/*
 * Drives DrawingActivity end to end under Robolectric. Each test opens the screen through
 * Screens.openDrawing, touches the board through the Screens helpers and clicks views by id. It
 * then checks pixels of the board's current bitmap, the static DrawingActivity.history list and
 * historyIndex, dialogs, toasts or started intents. The click helper follows each click with
 * idle(600), so panel slides and posted work are finished before a test reads state.
 */
package com.rennenia.drawingboardforkids;

import static com.rennenia.drawingboardforkids.Screens.idle;
import static com.rennenia.drawingboardforkids.Screens.inked;
import static com.rennenia.drawingboardforkids.Screens.near;
import static com.rennenia.drawingboardforkids.Screens.pinch;
import static com.rennenia.drawingboardforkids.Screens.stroke;
import static com.rennenia.drawingboardforkids.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.rennenia.applib.util.AppSettings;
import com.rennenia.drawingboardforkids.views.DrawingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Jobs 12-26: the drawing screen, opened from the main screen's draw button.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    /**
     * NAVY is what a stroke is checked against when no colour has been picked; RED is what the red
     * pencil button is checked against.
     */
    private static final int NAVY = Color.rgb(55, 81, 163);
    private static final int RED = Color.rgb(236, 32, 39);

    private ActivityController<DrawingActivity> controller;
    private DrawingActivity activity;
    private DrawingView board;

    /**
     * The controller is kept so that a test can later drive a configuration change on the same
     * activity.
     */
    private void open() {
        controller = Screens.openDrawing();
        activity = controller.get();
        board = activity.findViewById(R.id.drawing_view);
    }

    /**
     * Premium is stored before the activity is created, which is what makes the text button
     * visible in the text tests.
     */
    private void openAsPremium() {
        AppSettings.setPremium(RuntimeEnvironment.getApplication(), true);
        open();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(600);
    }

    private int pixel(int x, int y) {
        return board.getCurrentBitmap().getPixel(x, y);
    }

    /**
     * Scrolling first binds the row, because findViewHolderForAdapterPosition returns null for a
     * position that has no bound holder.
     */
    private void selectEffect(int position) {
        click(R.id.effect_button);
        RecyclerView list = activity.findViewById(R.id.effect_list);
        list.scrollToPosition(position);
        idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.effect_img).performClick();
        idle(600);
    }

    /**
     * AsyncTask work then runs on the calling thread, so a saved file or shared URI exists as soon
     * as the click returns.
     */
    private void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void strokeDrawsInTheBrushColourAndBrushSizesWidenIt() {
        open();
        // One stroke from x 20 to 100 at y 40 must ink the middle in navy and add exactly one
        // history item.
        stroke(board, 20, 40, 60, 40, 100, 40);
        assertTrue(near(pixel(60, 40), NAVY));
        assertEquals(1, DrawingActivity.history.size());

        int[] sizes = {R.id.brush_size_1_btn, R.id.brush_size_2_btn, R.id.brush_size_3_btn};
        int[] widths = new int[3];
        for (int i = 0; i < 3; i++) {
            click(R.id.mode_img);
            click(sizes[i]);
            // Rows 100, 180 and 260 sit 80 apart, so each 60-pixel measuring window (for example
            // 70 to 130 for the first) holds only its own stroke.
            int y = 100 + 80 * i;
            stroke(board, 20, y, 60, y, 100, y);
            widths[i] = inked(board.getCurrentBitmap(), 60, y - 30, y + 30);
        }
        // The smallest brush must give at least 4 inked pixels across, and each size up must be
        // strictly wider.
        assertTrue(widths[0] >= 4 && widths[0] < widths[1] && widths[1] < widths[2]);
    }

    @Test
    public void pencilAndColourPickerSetTheBrushColour() {
        open();
        click(R.id.palette_menu_btn);
        click(R.id.pencil_red_btn);
        stroke(board, 20, 40, 60, 40, 100, 40);
        assertTrue(near(pixel(60, 40), RED));

        click(R.id.palette_menu_btn);
        click(R.id.pencil_palette_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPicker picker = dialog.findViewById(R.id.color_picker);
        picker.setColor(Color.rgb(0, 160, 0));
        // The colour compared later is the one the picker reports, not the one requested.
        int picked = picker.getColor();
        dialog.findViewById(R.id.color_ok_btn).performClick();
        assertEquals(picked, board.brushColor);
        stroke(board, 20, 100, 60, 100, 100, 100);
        assertTrue(near(pixel(60, 100), picked));
    }

    @Test
    public void eraserPaintsWhite() {
        open();
        stroke(board, 20, 40, 60, 40, 100, 40);
        click(R.id.mode_img);
        click(R.id.eraser_brush_size_3_btn);
        // The eraser stroke runs from 10 to 110, past both ends of the line from 20 to 100, and
        // column 60 must have no ink left between rows 20 and 60.
        stroke(board, 10, 40, 60, 40, 110, 40);
        assertEquals(0, inked(board.getCurrentBitmap(), 60, 20, 60));
    }

    @Test
    public void bucketFillsTheClosedAreaOnly() {
        open();
        // One closed stroke traces the square from 40 to 140 and ends where it began, at (40, 40).
        stroke(board, 40, 40, 90, 40, 140, 40, 140, 90, 140, 140, 90, 140, 40, 140, 40, 90, 40, 40);
        click(R.id.mode_img);
        click(R.id.brush_flood_fill_btn);
        click(R.id.palette_menu_btn);
        click(R.id.pencil_red_btn);
        // The tap inside the square must colour its inside, while (200, 250) outside must stay
        // white; the stroke and the fill make two history items.
        tap(board, 90, 90);
        assertTrue(near(pixel(90, 90), RED));
        assertTrue(near(pixel(60, 60), RED));
        assertTrue(near(pixel(200, 250), Color.WHITE));
        assertEquals(2, DrawingActivity.history.size());
    }

    @Test
    public void textToolWritesTypedTextOnDone() {
        openAsPremium();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brush_text_btn).getVisibility());
        click(R.id.mode_img);
        click(R.id.brush_text_btn);
        // The tap point is where the text is placed.
        tap(board, 40, 100);
        EditText input = activity.findViewById(R.id.inputEditText);
        input.setText("Hi");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Hi", DrawingActivity.history.get(DrawingActivity.history.size() - 1).getText());
        int ink = 0;
        // Ink is counted over columns 40 to 69 and rows 80 to 102, that is from 20 above to 2
        // below the tapped y, and more than 20 pixels are required.
        for (int x = 40; x < 70; x++) {
            ink += inked(board.getCurrentBitmap(), x, 80, 102);
        }
        assertTrue(ink > 20);
    }

    @Test
    public void onAZoomedBoardTextIsPlacedWhereADotIsDrawn() {
        openAsPremium();
        // After the pinch, a tap is drawn at a place that differs from its screen position.
        pinch(board);
        tap(board, 250, 100);
        // The centre of all non-white pixels is where the tapped dot landed in bitmap pixels; sumX
        // / n is integer division.
        int sumX = 0, sumY = 0, n = 0;
        for (int x = 0; x < board.getWidth(); x++) {
            for (int y = 0; y < board.getHeight(); y++) {
                if (!near(pixel(x, y), Color.WHITE)) {
                    sumX += x;
                    sumY += y;
                    n++;
                }
            }
        }
        // The dot must land more than 20 pixels away from x = 250, which shows the pinch really
        // changed the mapping.
        assertTrue(n > 0 && Math.abs(sumX / n - 250) > 20);
        click(R.id.mode_img);
        click(R.id.brush_text_btn);
        tap(board, 250, 100);
        // The text tool must map the same tap to the same bitmap point as the dot, within 3
        // pixels.
        assertEquals(sumX / n, board.textX, 3);
        assertEquals(sumY / n, board.textY, 3);
    }

    @Test
    public void aPinchDuringARainbowStrokeKeepsTheDrawnPartsInHistory() {
        open();
        // Position 1 in the effect list is the rainbow effect, as the history check below
        // confirms.
        selectEffect(1);
        pinch(board);
        // Ink in column 60 between rows 140 and 160, and a single rainbow history item, show that
        // the part drawn before the pinch became a zoom is kept.
        assertTrue(inked(board.getCurrentBitmap(), 60, 140, 160) > 0);
        assertEquals(1, DrawingActivity.history.size());
        assertTrue(DrawingActivity.history.get(0).isRainbow());
    }

    @Test
    public void effectsDrawAndALockedStampOpensPremium() {
        open();
        // Position 0 must switch neonMode on and leave more than 8 inked pixels in column 60
        // between rows 20 and 60.
        selectEffect(0);
        stroke(board, 20, 40, 60, 40, 100, 40);
        assertTrue(board.neonMode);
        assertTrue(inked(board.getCurrentBitmap(), 60, 20, 60) > 8);

        selectEffect(1);
        stroke(board, 20, 100, 40, 100, 60, 100, 80, 100, 100, 100, 120, 100, 140, 100, 160, 100);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Sampling every fourth pixel along the rainbow line must find more than three distinct
        // non-white colours.
        for (int x = 20; x < 160; x += 4) {
            if (!near(pixel(x, 100), Color.WHITE)) {
                colours.add(pixel(x, 100));
            }
        }
        assertTrue(colours.size() > 3);

        selectEffect(2);
        stroke(board, 20, 200, 60, 200, 100, 200, 140, 200);
        int flower = 0;
        // More than 100 pink pixels in the band from row 170 to 230 must come from the stamp at
        // position 2; with the two strokes above, that makes three history items.
        for (int x = 0; x < 180; x++) {
            for (int y = 170; y < 230; y++) {
                flower += near(pixel(x, y), Color.rgb(236, 64, 122)) ? 1 : 0;
            }
        }
        assertTrue(flower > 100);
        assertEquals(3, DrawingActivity.history.size());

        click(R.id.effect_button);
        RecyclerView list = activity.findViewById(R.id.effect_list);
        list.scrollToPosition(4);
        idle(100);
        View locked = list.findViewHolderForAdapterPosition(4).itemView;
        // Position 4 shows its lock overlay, and tapping it starts PremiumActivity instead of
        // selecting the effect.
        assertEquals(View.VISIBLE, locked.findViewById(R.id.effect_disabled).getVisibility());
        locked.findViewById(R.id.effect_img).performClick();
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void undoAndRedoReplayStrokesAndFills() {
        open();
        stroke(board, 20, 40, 60, 40, 100, 40);
        stroke(board, 20, 100, 60, 100, 100, 100);
        click(R.id.undo_btn);
        // Undo must remove only the newest stroke and enable redo; redo must paint it again.
        assertTrue(near(pixel(60, 100), Color.WHITE));
        assertTrue(near(pixel(60, 40), NAVY));
        assertTrue(activity.findViewById(R.id.redo_btn).isEnabled());
        click(R.id.redo_btn);
        assertTrue(near(pixel(60, 100), NAVY));

        click(R.id.mode_img);
        click(R.id.brush_flood_fill_btn);
        // A fill tapped on the empty board turns the white background navy, and undo and redo must
        // remove and restore it without touching the strokes.
        tap(board, 200, 300);
        assertTrue(near(pixel(200, 300), NAVY));
        click(R.id.undo_btn);
        assertTrue(near(pixel(200, 300), Color.WHITE));
        assertTrue(near(pixel(60, 100), NAVY));
        click(R.id.redo_btn);
        assertTrue(near(pixel(200, 300), NAVY));
    }

    @Test
    public void aNewStepAfterUndoDropsTheUndoneSteps() {
        open();
        stroke(board, 20, 40, 60, 40, 100, 40);
        stroke(board, 20, 100, 60, 100, 100, 100);
        stroke(board, 20, 160, 60, 160, 100, 160);
        // Two undos leave historyIndex at 0. The fourth stroke then replaces the two undone items,
        // which gives size 2 and index 1 and disables redo.
        click(R.id.undo_btn);
        click(R.id.undo_btn);
        stroke(board, 20, 220, 60, 220, 100, 220);
        assertEquals(2, DrawingActivity.history.size());
        assertEquals(1, DrawingActivity.historyIndex);
        assertFalse(activity.findViewById(R.id.redo_btn).isEnabled());

        click(R.id.undo_btn);
        click(R.id.undo_btn);
        // Undoing both items leaves historyIndex at -1 with undo disabled and a blank board. A new
        // stroke then clears the list, which gives size 1 and index 0.
        assertEquals(-1, DrawingActivity.historyIndex);
        assertFalse(activity.findViewById(R.id.undo_btn).isEnabled());
        assertTrue(near(pixel(60, 40), Color.WHITE));
        stroke(board, 20, 280, 60, 280, 100, 280);
        assertEquals(1, DrawingActivity.history.size());
        assertEquals(0, DrawingActivity.historyIndex);
    }

    @Test
    public void clearAsksFirst() {
        open();
        stroke(board, 20, 40, 60, 40, 100, 40);
        click(R.id.clear_btn);
        // Answering no must keep the stroke and its history item; answering yes empties the
        // history, whitens the board and disables undo.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_clear_no_btn).performClick();
        assertEquals(1, DrawingActivity.history.size());
        assertTrue(near(pixel(60, 40), NAVY));

        click(R.id.clear_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_clear_yes_btn).performClick();
        assertEquals(0, DrawingActivity.history.size());
        assertTrue(near(pixel(60, 40), Color.WHITE));
        assertFalse(activity.findViewById(R.id.undo_btn).isEnabled());
    }

    @Test
    public void saveWritesTheDrawingAsJpeg() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        runTasksAtOnce();
        open();
        stroke(board, 20, 40, 60, 40, 100, 40);
        click(R.id.save_btn);
        // The file is expected in the app-named folder under the public Pictures directory, as the
        // only file there, named pic_ something .jpg.
        File folder = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/" + activity.getString(R.string.app_name));
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("pic_.*\\.jpg"));
        // The toast must end with the saved file's path.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(saved[0].getPath()));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // JPEG is lossy, so the stroke counts either as a near-navy centre pixel or as at least 4
        // inked pixels in rows 36 to 44.
        assertTrue(near(picture.getPixel(60, 40), NAVY) || inked(picture, 60, 36, 44) >= 4);
        assertTrue(near(picture.getPixel(200, 250), Color.WHITE));
    }

    @Test
    public void saveWithoutPermissionAsksAndARefusalShowsSettingsAndCancel() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        click(R.id.save_btn);
        // The request code is read back so that the refusal can be fed to the same handler the
        // activity registered.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After a refusal, the latest dialog must be showing, with a settings button as positive
        // and cancel as negative.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.applib_sidemenu_settings_button),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.dialog_cancel),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void shareOffersTheSavedJpegThroughTheFileProvider() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        runTasksAtOnce();
        open();
        stroke(board, 20, 40, 60, 40, 100, 40);
        click(R.id.share_btn);
        // Share must start a chooser that wraps a send intent of type image/jpeg.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content URI under this authority, and reading it must decode to a
        // bitmap.
        assertEquals("com.rennenia.drawingboardforkids.com.rennenia.provider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    /** The gallery: one picture, found by its path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the activity queries the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI gets the same row. Because the row has a single value, it fits only a
            // projection with one column, and that column holds the path.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives null, delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void openFitsAPickedPictureOnTheBoardAndUndoRedoReplayIt() throws Exception {
        File file = File.createTempFile("picked", ".png");
        // A 200 by 100 all-red PNG is written to a temporary file, and Gallery serves its path.
        Bitmap red = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = file.getPath();
        // The provider is registered under the authority "media", which the picked URI below
        // points to.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
        click(R.id.open_btn);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked result is answered with a content URI under that authority.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        idle(0);
        // The picture must be fitted so that the board's centre is red, as one history item that
        // undo and redo remove and restore.
        int cx = board.getWidth() / 2, cy = board.getHeight() / 2;
        assertTrue(near(pixel(cx, cy), RED));
        assertEquals(1, DrawingActivity.history.size());
        click(R.id.undo_btn);
        assertTrue(near(pixel(cx, cy), Color.WHITE));
        click(R.id.redo_btn);
        assertTrue(near(pixel(cx, cy), RED));
    }

    @Test
    public void homeAndBackAskBeforeLeaving() {
        open();
        click(R.id.homee_btn);
        // No must keep the activity open; yes from the back key must finish it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_no_btn).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_yes_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void panelsSlideOneAtATimeAndATouchOnlyClosesThem() throws Exception {
        open();
        View modes = activity.findViewById(R.id.mode_palette);
        View palette = activity.findViewById(R.id.palette_layout);
        View effects = activity.findViewById(R.id.effect_list);
        // The effects panel's starting offset is kept to check that it slides back later.
        float effectsHidden = effects.getTranslationX();
        click(R.id.mode_img);
        // An open mode panel sits at its width minus 2, and opening the palette slides the mode
        // panel back to 0.
        assertEquals(modes.getWidth() - 2, modes.getTranslationX(), 1);
        click(R.id.palette_menu_btn);
        assertEquals(0, modes.getTranslationX(), 0);
        assertEquals(activity.findViewById(R.id.palette_pick_layout).getWidth() - 2, palette.getTranslationX(), 1);
        click(R.id.effect_button);
        assertEquals(0, palette.getTranslationX(), 0);
        // An open effects panel sits at 0, and opening it returns the palette to 0.
        assertEquals(0, effects.getTranslationX(), 0);

        // A stroke while a panel is open must only close the panel: no ink and no history item.
        stroke(board, 20, 40, 60, 40, 100, 40);
        idle(600);
        assertEquals(effectsHidden, effects.getTranslationX(), 0);
        assertEquals(0, DrawingActivity.history.size());
        assertTrue(near(pixel(60, 40), Color.WHITE));

        click(R.id.mode_img);
        // A real 4.3-second wait followed by idle must be enough for the mode panel to close by
        // itself.
        Thread.sleep(4300);
        idle(600);
        assertEquals(0, modes.getTranslationX(), 0);
    }

    @Test
    public void keyboardMovesTheBoardAboveTextTypedLowAndBack() {
        openAsPremium();
        click(R.id.mode_img);
        click(R.id.brush_text_btn);
        // Text is placed low, at y = 300, before a 200-pixel keyboard opens.
        tap(board, 40, 300);
        activity.onKeyboardHeightChanged(200, Configuration.ORIENTATION_PORTRAIT);
        idle(300);
        assertTrue(board.getTranslationY() < 0);
        // The board must shift up, so the text row ends above the keyboard's top edge, measured as
        // 200 minus the bottom bar's height up from the board's bottom.
        assertTrue(300 + board.getTranslationY() < board.getHeight() - (200 - activity.findViewById(R.id.bottom_layout).getHeight()));
        activity.onKeyboardHeightChanged(0, Configuration.ORIENTATION_PORTRAIT);
        idle(300);
        // When the keyboard height drops to 0, the board must return to its resting place.
        assertEquals(0, board.getTranslationY(), 0);
    }

    @Test
    public void turningTheDeviceReorientsTheBoardAndKeepsThePicture() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        open();
        // Right side up while a finger is still down: the board stays as it is.
        long t = SystemClock.uptimeMillis();
        // The finger stays down while the tilt arrives, so the requested orientation must stay
        // portrait.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 50, 0));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0, 0}).setTimestamp(1).build());
        idle(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150, 50, 0));
        // A pinch, which starts as a stroke, leaves the board free to turn.
        pinch(board);

        // With no finger down after the pinch, the next tilt must request landscape.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0.5f, 0}).setTimestamp(2).build());
        idle(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Rotating the display and adding the land qualifier before configurationChange makes the
        // activity rebuild with a new board view.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(0);
        DrawingView turned = activity.findViewById(R.id.drawing_view);
        // A different view instance shows that the board was recreated rather than reused.
        assertTrue(turned != board);
        // The line from (50, 50) to (150, 50) now runs down at x = 50.
        assertTrue(near(turned.getCurrentBitmap().getPixel(50, 320 - 100), NAVY));
        // The point checked above is where the stroke's middle, x = 100, lands on the turned
        // board. History still holds only the stroke, so the plain pinch added no item.
        assertEquals(1, DrawingActivity.history.size());
    }
}
