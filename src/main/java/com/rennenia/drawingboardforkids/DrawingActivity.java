/*
 * Runs a drawing board screen: it wires the layout's buttons and sliding panels to a DrawingView,
 * keeps an undo/redo history, and saves, shares or opens images through external storage. Tool
 * choices flow from onClick into setDrawingMode, selectEffect, selectEraserSize and
 * selectPencilColor, which clear the view's brush flags and then set its mode, width and colour.
 * Three panels (the mode palette, the colour palette and the effect list) slide by translationX,
 * close each other when one opens, and close on any touch of the board; the two palettes also
 * close on a timer. New items arrive through the public addToHistory, and undo and redo move
 * historyIndex through the static history list and ask the view to redraw. An
 * OrientationEventListener feeds rotationHandler, which copies the canvas into the static
 * savedBitmap before it requests a new orientation, and onConfigurationChanged rebuilds the views
 * from that copy.
 */
package com.rennenia.drawingboardforkids;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.util.AppSettings;
import com.rennenia.drawingboardforkids.history.DrawingItem;
import com.rennenia.drawingboardforkids.hooks.KeyboardListener;
import com.rennenia.drawingboardforkids.hooks.KeyboardPopup;
import com.rennenia.drawingboardforkids.views.DrawingView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An Activity for drawing an image, keeping its history and saving it as
 * a .jpg file on external storage. Layout is defined in
 * /res/layout/activity_drawing.xml file.
 */
public class DrawingActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener, KeyboardListener {

  /**
   * Request codes passed to requestPermissions; onRequestPermissionsResult matches each one so
   * that a grant reruns the save, the share or the open that asked for it.
   */
  private static final int REQ_WRITE_EXTERNAL_STORAGE = 9999;
  private static final int REQ_WRITE_EXTERNAL_STORAGE_SHARE = 9998;
  private static final int REQ_READ_EXTERNAL_STORAGE = 9997;

  /**
   * Drawing history.
   */
  public static ArrayList<DrawingItem> history = new ArrayList<DrawingItem>();

  /**
   * Index of current image displayed in drawing view.
   */
  public static int historyIndex;
  /**
   * Receives brush settings, typed text and history replays; every panel disables it while open,
   * so touches made around a panel don't draw on the board underneath.
   */
  private DrawingView drawingView;
  private Button undoButton;
  private Button redoButton;
  private Button musicButton;
  private View colorImage;
  private ArrayList<File> savedFiles = new ArrayList<File>();

  private ImageView modeImage;
  private View modePalette;
  /**
   * True while the mode panel sits at its offset translationX. hideModePalette clears it and
   * returns the panel to 0.
   */
  private boolean modePaletteShown;
  /**
   * Left-edge targets, in pixels, for the effect list; hideEffectList and showEffectList translate
   * the list by the difference between one of these and its layout leftMargin.
   */
  private int hiddenMargin;
  private int visibleMargin;
  private Button brushFloodFillButton;
  private Button brushTextButton;
  private EditText inputEditText;
  private Button eraserSize1Button, eraserSize2Button, eraserSize3Button;
  private RelativeLayout paletteLayout;
  private LinearLayout palettePickLayout;
  private ImageView paletteMenuButton;
  private Button greenPencilButton;
  private Button navyPencilButton;
  private Button bluePencilButton;
  private Button redPencilButton;
  private Button orangePencilButton;
  private Button yellowPencilButton;
  private Button blackPencilButton;
  private Button bordoPencilButton;
  private Button grayPencilButton;
  private Button brownPencilButton;
  private Button palettePencilButton;
  private ImageButton brushSizeMenuButton;
  private Button brushSize1Button;
  private Button brushSize2Button;
  private Button brushSize3Button;

  /**
   * True while the palette sits at its offset translationX. showPalette sets it and hidePalette
   * clears it.
   */
  private boolean paletteShown;

  /**
   * Last mode passed to setDrawingMode (0 fill, 1 to 3 brush sizes, 4 text, -1 none);
   * selectPencilColor reapplies it, so picking a colour returns the user to that tool. initViews
   * starts it at 1.
   */
  private int brushMode;

  /**
   * Each schedule call cancels the previous timer and makes a new one, so only the latest opening
   * of a panel can close it automatically; a cancelled Timer can't take new tasks, hence the fresh
   * instance.
   */
  private Timer paletteTimer;
  private Timer brushSizeTimer;
  /**
   * Holds the dialog that onRequestPermissionsResult builds when storage permission is denied.
   */
  private AlertDialog alertDialog;
  /**
   * Overlay shown while saving, sharing or picking an image; onResume also hides it, which covers
   * the share and pick paths that leave the activity without hiding it themselves.
   */
  private LinearLayout progressLayout;

  /**
   * Display rotation recorded when initViews restores savedBitmap; it is passed to the view
   * together with that copy.
   */
  private int lastRotation = 0;
  /**
   * undo and redo hold this lock around the change of historyIndex and the redraw from history.
   */
  private Object historyLock = new Object();

  private boolean effectListShown;
  private ImageView effectButton;
  private RecyclerView effectList;
  private EffectListAdapter effectAdapter;

  /**
   * Screen density from DisplayMetrics. Sizes in dp are multiplied by it, so at density 2.0 the 4,
   * 8 and 16 dp brush sizes become 8, 16 and 32 pixels.
   */
  private float density;

  private SharedPreferences sharedPreferences;
  private MusicPlayer musicPlayer;

  /**
   * Created on first use by undo or redo, and used to turn the history buttons back on 500 ms
   * later.
   */
  private Handler delayHandler;
  /**
   * Multiplier from the scale_factor fraction resource, applied to panel widths when sliding them
   * out; it stays 1 until initViews runs.
   */
  private float scaleFactor = 1;

  /**
   * Main-thread handler created in initViews; the timer tasks post through it because Timer runs
   * them on its own background thread.
   */
  private Handler uiHandler;

  /**
   * Slides the mode palette out by its layout width times scaleFactor, less 2 pixels (width 300
   * with factor 1.5 gives 448), after closing whichever other panel is open. It then starts the
   * auto-hide timer and disables drawing until hideModePalette runs. It returns at once when the
   * layout has no mode palette.
   */
  private void showModePalette() {
    if (modePalette == null) {
      return;
    }
    modePaletteShown = true;
    if (paletteShown) {
      hidePalette();
    }
    if (effectListShown) {
      hideEffectList();
    }
    ObjectAnimator animator = ObjectAnimator.ofFloat(modePalette, "translationX",
            modePalette.getLayoutParams().width * scaleFactor - 2);
    animator.setDuration(400);
    animator.start();

    scheduleBrushSizeHide();
    drawingView.setEnabled(false);
  }

  /**
   * Same pattern as showModePalette for the colour palette, but the offset comes from
   * palettePickLayout's width while paletteLayout is the view that moves.
   */
  private void showPalette() {
    paletteShown = true;
    if (modePaletteShown) {
      hideModePalette();
    }
    if (effectListShown) {
      hideEffectList();
    }
    ObjectAnimator animator = ObjectAnimator.ofFloat(paletteLayout, "translationX",
            scaleFactor * (palettePickLayout.getLayoutParams().width) - 2);
    animator.setDuration(400);
    animator.start();
    schedulePaletteHide();

    drawingView.setEnabled(false);
  }

  /**
   * Pins the screen to portrait; rotationHandler later requests other orientations itself, based
   * on sensor readings.
   */
  private void lockPortrait() {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  /**
   * Looks up and wires every view of the layout just set, and reloads the state that outlives it.
   * It runs from onCreate and again from onConfigurationChanged after setContentView, so each
   * field that holds a view is replaced each time, while the static history and savedBitmap carry
   * the drawing across.
   */
  private void initViews() {

    scaleFactor = getResources().getFraction(R.fraction.scale_factor, 1, 1);

    hiddenMargin = getResources().getDimensionPixelSize(
            R.dimen.brush_effect_hidden_margin);
    visibleMargin = getResources().getDimensionPixelSize(
            R.dimen.brush_effect_visible_margin);

    // Mode 1 is the smallest brush, which matches the 4 dp brushWidth set further down.
    brushMode = 1;

    uiHandler = new Handler();
    this.musicPlayer = MusicPlayer.getInstance(this);
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    findViewById(R.id.homee_btn).setOnClickListener(this);

    musicButton = findViewById(R.id.music_btn);
    musicButton.setOnClickListener(this);

    undoButton = findViewById(R.id.undo_btn);
    undoButton.setOnClickListener(this);

    redoButton = findViewById(R.id.redo_btn);
    redoButton.setOnClickListener(this);

    findViewById(R.id.clear_btn).setOnClickListener(this);

    findViewById(R.id.save_btn).setOnClickListener(this);
    findViewById(R.id.share_btn).setOnClickListener(this);
    findViewById(R.id.open_btn).setOnClickListener(this);

    drawingView = findViewById(R.id.drawing_view);
    drawingView.setOnTouchListener(this);
    drawingView.requestFocus();

    // An AlphaAnimation from 0.5 to 0.5 with fillAfter holds a view at half opacity. This file
    // uses it to mark a button as disabled or selected, and a 1.0 to 1.0 animation to restore full
    // opacity.
    final AlphaAnimation buttonClick = new AlphaAnimation(0.5F, 0.5F);
    buttonClick.setFillAfter(true);
    undoButton.startAnimation(buttonClick);
    redoButton.startAnimation(buttonClick);
    // Both buttons start disabled; the history check further down turns them back on when a
    // drawing survived a configuration change.
    undoButton.setEnabled(false);
    redoButton.setEnabled(false);

    Typeface myTypeFace = Typeface.createFromAsset(getAssets(),
            "fonts/voguen.ttf");
    TextView modeTextView = findViewById(R.id.mode_tv);
    modeTextView.setTypeface(myTypeFace);

    TextView colorTextView = findViewById(R.id.color_tv);
    colorTextView.setTypeface(myTypeFace);

    colorImage = findViewById(R.id.color_img);
    colorImage.setBackgroundColor(Color.BLACK);
    colorImage.setOnClickListener(this);

    // The step labels are looked up only on tablet layouts, and even there they may be absent,
    // hence the null checks.
    if (getResources().getBoolean(R.bool.isTablet)) {
      TextView stepBackTextView = findViewById(R.id.step_back_tv);
      if (stepBackTextView != null) {
        stepBackTextView.setTypeface(myTypeFace);
      }

      TextView stepForwardTextView = findViewById(R.id.step_forward_tv);
      if (stepForwardTextView != null) {
        stepForwardTextView.setTypeface(myTypeFace);
      }
    }

    modeImage = findViewById(R.id.mode_img);
    modeImage.setImageResource(R.drawable.brush_img);
    modeImage.setOnClickListener(this);
    modeImage.setBackgroundColor(Color.TRANSPARENT);

    modePalette = findViewById(R.id.mode_palette);
    modePalette.setOnClickListener(this);

    effectList = findViewById(R.id.effect_list);
    // A premium request sets skipMusicPause so the music keeps playing while PremiumActivity
    // opens; picking an effect passes the chosen drawable id to selectEffect.
    effectList.setAdapter(effectAdapter = new EffectListAdapter(this) {
      @Override
      void onPremiumRequested() {
        skipMusicPause = true;
        startActivity(new Intent(DrawingActivity.this, PremiumActivity.class));
        hideEffectList();
      }

      @Override
      void onEffectSelected(int effect) {
        selectEffect(effect);
      }
    });
    effectButton = findViewById(R.id.effect_button);
    effectButton.setOnClickListener(this);

    // The music button shows the "music" preference, which counts as on when it was never set.
    if (sharedPreferences.getBoolean("music", true)) {
      musicButton.setBackgroundResource(R.drawable.music_on);
    } else {
      musicButton.setBackgroundResource(R.drawable.music_off);
    }

    findViewById(R.id.eraser_brush_size_0_btn).setOnClickListener(this);

    brushTextButton = findViewById(R.id.brush_text_btn);
    brushTextButton.setOnClickListener(this);

    inputEditText = findViewById(R.id.inputEditText);
    // The drawing view is registered as the field's TextWatcher, so each edit of this hidden field
    // reaches it as the text to place.
    inputEditText.addTextChangedListener(drawingView);
    inputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done commits the pending text to the canvas and empties the field; any other editor
        // action returns false and gets the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          drawingView.commitText();
          inputEditText.setText("");
          hideKeyboard();
          return true;
        }
        return false;
      }
    });

    eraserSize1Button = findViewById(R.id.eraser_brush_size_1_btn);
    eraserSize1Button.setOnClickListener(this);
    eraserSize2Button = findViewById(R.id.eraser_brush_size_2_btn);
    eraserSize2Button.setOnClickListener(this);
    eraserSize3Button = findViewById(R.id.eraser_brush_size_3_btn);
    eraserSize3Button.setOnClickListener(this);

    paletteLayout = findViewById(R.id.palette_layout);

    paletteMenuButton = findViewById(R.id.palette_menu_btn);
    paletteMenuButton.setOnClickListener(this);

    palettePickLayout = findViewById(R.id.palette_pick_layout);
    palettePickLayout.setOnClickListener(this);

    greenPencilButton = findViewById(R.id.pencil_green_btn);
    greenPencilButton.setOnClickListener(this);

    navyPencilButton = findViewById(R.id.pencil_navy_btn);
    navyPencilButton.setOnClickListener(this);

    bluePencilButton = findViewById(R.id.pencil_blue_btn);
    bluePencilButton.setOnClickListener(this);

    redPencilButton = findViewById(R.id.pencil_red_btn);
    redPencilButton.setOnClickListener(this);

    orangePencilButton = findViewById(R.id.pencil_orange_btn);
    orangePencilButton.setOnClickListener(this);

    yellowPencilButton = findViewById(R.id.pencil_yellow_btn);
    yellowPencilButton.setOnClickListener(this);

    blackPencilButton = findViewById(R.id.pencil_black_btn);
    blackPencilButton.setOnClickListener(this);

    bordoPencilButton = findViewById(R.id.pencil_bordo_btn);
    bordoPencilButton.setOnClickListener(this);

    grayPencilButton = findViewById(R.id.pencil_gray_btn);
    grayPencilButton.setOnClickListener(this);

    brownPencilButton = findViewById(R.id.pencil_brown_btn);
    brownPencilButton.setOnClickListener(this);

    palettePencilButton = findViewById(R.id.pencil_palette_btn);
    palettePencilButton.setOnClickListener(this);

    brushSizeMenuButton = findViewById(R.id.brush_size_menu_btn);
    brushSizeMenuButton.setOnClickListener(this);

    brushFloodFillButton = findViewById(R.id.brush_flood_fill_btn);
    brushFloodFillButton.setOnClickListener(this);

    findViewById(R.id.brush_size_0_btn).setOnClickListener(this);

    brushSize1Button = findViewById(R.id.brush_size_1_btn);
    brushSize1Button.setOnClickListener(this);
    brushSize2Button = findViewById(R.id.brush_size_2_btn);
    brushSize2Button.setOnClickListener(this);
    brushSize3Button = findViewById(R.id.brush_size_3_btn);
    brushSize3Button.setOnClickListener(this);

    // At start the smallest brush and the black pencil are marked as selected.
    brushSize1Button.startAnimation(buttonClick);
    blackPencilButton.startAnimation(buttonClick);

    progressLayout = findViewById(R.id.progress_layout);

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    density = displayMetrics.density;

    // The view needs the density for its own sizing; its default brush width of 4 dp matches mode
    // 1.
    drawingView.density = density;
    drawingView.brushWidth = (int) (4 * density);

    // Restores the button states from the surviving history: undo when there is an entry at or
    // before index 1, redo when entries lie past the index. For example, 5 entries at index 2
    // enable both.
    if (history != null && history.size() > 0) {
      setUndoEnabled(historyIndex > 0);
      setRedoEnabled(historyIndex < history.size() - 1);
    }
    // When a copy taken before a rotation exists, it goes to the view together with the display's
    // current rotation, so the drawing reappears in the new layout.
    if (savedBitmap != null) {
      lastRotation = getWindowManager().getDefaultDisplay().getRotation();
      drawingView.setRotationSource(savedBitmap, lastRotation);
    }

    // Navy, rgb(55, 81, 163), the same as pencil 2, replaces the black set above as the starting
    // colour and is pushed into the brush paint.
    navyPencilButton.startAnimation(buttonClick);
    drawingView.brushColor = Color.rgb(55, 81, 163);
    colorImage.setBackgroundColor(drawingView.brushColor);
    drawingView.updateBrushPaint();
  }

  /**
   * Moves one step forward in history and redraws. Both buttons go off at once and the delayed
   * runnable turns them on again 500 ms later, which absorbs quick repeated taps; redo then stays
   * off if the index reached the last entry. With 4 entries at index 2, redo moves to 3, and after
   * the delay redo stays disabled because 3 is not below 3.
   */
  private void redo() {
    if (delayHandler == null) {
      delayHandler = new Handler();
    }
    setRedoEnabled(false);
    setUndoEnabled(false);
    delayHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!undoButton.isEnabled()) {
          setUndoEnabled(true);
        }
        if (history != null && history.size() > 0) {
          setRedoEnabled(historyIndex < history.size() - 1);
        }
      }
    }, 500);
    // A failed redraw is logged and dropped; the index has already moved forward by then.
    synchronized (historyLock) {
      historyIndex++;
      try {

        drawingView.redrawActions(history, historyIndex);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes the board to a JPEG off the main thread and reports the result in a toast.
   * saveImageToFile gets false, so it shows no toasts from the worker thread. Exceptions and
   * OutOfMemoryError both end as a null result, which onPostExecute shows as an error, and the
   * progress overlay stays up from onPreExecute to onPostExecute.
   */
  private class SaveImageTask extends AsyncTask<Void, Void, File> {

    @Override
    protected File doInBackground(Void... params) {
      File outputFile = null;
      try {
        outputFile = saveImageToFile(false);
      } catch (Exception e) {
      } catch (OutOfMemoryError o) {
      }
      return outputFile;
    }

    @Override
    protected void onPostExecute(File result) {
      super.onPostExecute(result);
      hideProgress();
      if (result == null) {
        Toast.makeText(
                DrawingActivity.this,
                DrawingActivity.this.getString(R.string.error_saving_image),
                Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(
                DrawingActivity.this,
                DrawingActivity.this.getString(R.string.image_saved) + " "
                        + result.getPath(), Toast.LENGTH_LONG).show();
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showProgress();
    }
  }

  /**
   * Saves at once when write permission is held; otherwise it requests the permission, and
   * onRequestPermissionsResult starts the same task once it is granted.
   */
  private void saveImage() {
    if (ContextCompat.checkSelfPermission(DrawingActivity.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      new SaveImageTask().execute();
    } else {
      ActivityCompat.requestPermissions(DrawingActivity.this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              REQ_WRITE_EXTERNAL_STORAGE);
    }
  }

  /**
   * Tablets keep the mode palette open for 5 seconds and other devices for 4, counted from the
   * latest opening; nothing is scheduled when there is no mode palette.
   */
  private void scheduleBrushSizeHide() {
    if (modePalette == null) {
      return;
    }
    if (brushSizeTimer != null) {
      brushSizeTimer.cancel();
    }
    brushSizeTimer = new Timer();
    if (getResources().getBoolean(R.bool.isTablet)) {
      brushSizeTimer.schedule(new HideModePaletteTask(), 5000);
    } else {
      brushSizeTimer.schedule(new HideModePaletteTask(), 4000);
    }
  }

  /**
   * Same timing as scheduleBrushSizeHide, applied to the colour palette.
   */
  private void schedulePaletteHide() {
    if (paletteTimer != null) {
      paletteTimer.cancel();
    }
    paletteTimer = new Timer();
    if (getResources().getBoolean(R.bool.isTablet)) {
      paletteTimer.schedule(new HidePaletteTask(), 5000);
    } else {
      paletteTimer.schedule(new HidePaletteTask(), 4000);
    }
  }


    // share image
  private class ShareImageTask extends AsyncTask<Void, Void, File> {

      /**
       * Context used for FileProvider; shareImage and onRequestPermissionsResult pass the activity
       * itself.
       */
      Context context;

      public ShareImageTask(Context c) {
          this.context = c;
      }

      /**
       * As in SaveImageTask, the file is written without toasts, and any exception or
       * OutOfMemoryError yields null.
       */
      @Override
    protected File doInBackground(Void... params) {
      File outputFile = null;
      try {
        outputFile = saveImageToFile(false);
      } catch (Exception e) {
      } catch (OutOfMemoryError o) {
      }
      return outputFile;
    }

    @Override
    protected void onPostExecute(File result) {
      super.onPostExecute(result);
      // On success the file is offered through a chooser as image/jpeg, using a FileProvider
      // content URI; the read grant flag lets the receiving app open that URI. The overlay stays
      // up while the chooser is shown and is hidden here only on failure; onResume hides it when
      // the user returns.
      if (result != null) {

          // The authority is the package name plus ".com.rennenia.provider" and has to match the
          // provider authority declared for this app, or getUriForFile throws.
          Uri uri = FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".com.rennenia.provider", result);

          try {

              Intent shareIntent = new Intent();
              shareIntent.setAction(Intent.ACTION_SEND);
              shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

              shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_image_title));
              shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_image_description));
              shareIntent.setType("image/jpeg");

              shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

              startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.how_do_you_want_to_share)));
          } catch (Exception ex) {
              ex.printStackTrace();
              hideProgress();
          }
      } else {
          hideProgress();
        Toast.makeText(
                DrawingActivity.this,
                DrawingActivity.this.getString(R.string.error_saving_image),
                Toast.LENGTH_LONG).show();
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showProgress();
    }
  }

  /**
   * Runs on the Timer thread, so it only checks paletteShown there and posts the actual hide to
   * the main thread through uiHandler; if the palette was closed in the meantime, nothing happens.
   */
  private class HidePaletteTask extends TimerTask {

    @Override
    public void run() {
      if (paletteShown) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            hidePalette();
          }
        });
      }
    }

  }

  /**
   * Same as HidePaletteTask, for the mode palette and modePaletteShown.
   */
  private class HideModePaletteTask extends TimerTask {

    @Override
    public void run() {
      if (modePaletteShown) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            hideModePalette();
          }
        });
      }
    }

  }

  /**
   * Same permission flow as saveImage, with its own request code so that a grant resumes sharing
   * rather than saving.
   */
  private void shareImage() {
      if(ContextCompat.checkSelfPermission(DrawingActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
              PackageManager.PERMISSION_GRANTED){
          new ShareImageTask(DrawingActivity.this).execute();
      } else {
          ActivityCompat.requestPermissions(DrawingActivity.this,  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQ_WRITE_EXTERNAL_STORAGE_SHARE);
      }
  }

  /**
   * Asks for confirmation in a dialog with no title and no window background. Yes empties the
   * canvas, the shared history and savedFiles, swallowing any failure of the clears, and turns
   * both history buttons off.
   */
  private void showClearDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_clear);
    Typeface myTypeFace = Typeface.createFromAsset(getAssets(),
            "fonts/voguen.ttf");
    TextView title = dialog.findViewById(R.id.dialog_clear_title);
    title.setTypeface(myTypeFace);
    Button yesButton = dialog.findViewById(R.id.dialog_clear_yes_btn);
    yesButton.setTypeface(myTypeFace);
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        drawingView.clearCanvas();
        drawingView.invalidate();
        try {
          history.clear();
          savedFiles.clear();
        } catch (Exception e) {
        }
        if (undoButton.isEnabled()) {
          setUndoEnabled(false);
        }
        if (redoButton.isEnabled()) {
          setRedoEnabled(false);
        }
      }
    });
    Button noButton = dialog.findViewById(R.id.dialog_clear_no_btn);
    noButton.setTypeface(myTypeFace);
    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Closes the palette and opens a colour picker dialog showing the current brush colour both as
   * the selection and as the old centre colour for comparison. OK applies the picked colour,
   * returns the view to brush mode, marks the palette button as the chosen pencil in place of any
   * fixed colour, and rebuilds the paint.
   */
  private void showColorPicker() {
    hidePalette();
    final Dialog dialog = new Dialog(this);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_color_picker);
    final ColorPicker colorPicker = dialog.findViewById(R.id.color_picker);
    colorPicker.setShowOldCenterColor(true);
    colorPicker.setOldCenterColor(drawingView.brushColor);
    colorPicker.setColor(drawingView.brushColor);
    SVBar svBar = dialog.findViewById(R.id.color_saturation_bar);
    colorPicker.addSVBar(svBar);
    Button pickColorButton = dialog.findViewById(R.id.color_ok_btn);
    pickColorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawingView.brushColor = colorPicker.getColor();
        colorImage.setBackgroundColor(drawingView.brushColor);
        drawingView.setBrushMode();
        final AlphaAnimation buttonClick = new AlphaAnimation(0.5F, 0.5F);
        buttonClick.setFillAfter(true);
        final AlphaAnimation buttonClick1 = new AlphaAnimation(1.0F, 1.0F);
        buttonClick.setFillAfter(true);
        greenPencilButton.startAnimation(buttonClick1);
        navyPencilButton.startAnimation(buttonClick1);
        bluePencilButton.startAnimation(buttonClick1);
        redPencilButton.startAnimation(buttonClick1);
        orangePencilButton.startAnimation(buttonClick1);
        yellowPencilButton.startAnimation(buttonClick1);
        blackPencilButton.startAnimation(buttonClick1);
        bordoPencilButton.startAnimation(buttonClick1);
        grayPencilButton.startAnimation(buttonClick1);
        brownPencilButton.startAnimation(buttonClick1);
        palettePencilButton.startAnimation(buttonClick);
        drawingView.updateBrushPaint();
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  private void showProgress() {
    if (progressLayout != null) {
      progressLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Confirms leaving. Yes sets skipMusicPause so the following onPause leaves the music playing,
   * then finishes the activity; the home button and Back both lead here.
   */
  private void showQuitDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_quit);
    Typeface myTypeFace = Typeface.createFromAsset(getAssets(),
            "fonts/voguen.ttf");
    TextView title = dialog.findViewById(R.id.dialog_menu_title);
    title.setTypeface(myTypeFace);
    Button yesButton = dialog.findViewById(R.id.dialog_menu_yes_btn);
    yesButton.setTypeface(myTypeFace);
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        skipMusicPause = true;
        dialog.dismiss();
        finish();
      }
    });
    Button noButton = dialog.findViewById(R.id.dialog_menu_no_btn);
    noButton.setTypeface(myTypeFace);
    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Steps back one entry. When the index reaches -1 everything is undone: undo is disabled and the
   * canvas is cleared instead of replayed. Redo is enabled, since at least one entry now lies
   * ahead. The 500 ms lockout works as in redo, and the delayed runnable turns undo back on only
   * while the index is above -1. Going from index 0 to -1 clears the canvas, leaves undo off and
   * turns redo on.
   */
  private void undo() {
    if (delayHandler == null) {
      delayHandler = new Handler();
    }
    setRedoEnabled(false);
    setUndoEnabled(false);
    delayHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!undoButton.isEnabled() && historyIndex > -1) {
          setUndoEnabled(true);
        }
        if (history != null && history.size() > 0) {
          setRedoEnabled(historyIndex < history.size() - 1);
        }
      }
    }, 500);
    synchronized (historyLock) {
      historyIndex--;
      if (historyIndex <= -1) {
        Log.d("Drawing", "Should clear canvas");
        setUndoEnabled(false);
        drawingView.clearCanvas();
      } else {
        try {
          drawingView.redrawActions(history, historyIndex);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (!redoButton.isEnabled()) {
        setRedoEnabled(true);
      }
    }
  }

  /**
   * Reads the KeepScreenOn setting, off when unset, on every resume and adds or clears the window
   * flag, so a change made on another screen takes effect on return.
   */
  private void applyKeepScreenOn() {
    if (AppSettings.getPreferences(this).getBoolean(
            "KeepScreenOn", false)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Turns the canvas copy according to the display rotation before the switch, and returns null
   * for a null bitmap or a negative rotation. ROTATION_90 turns it by 90 degrees and ROTATION_270
   * by -90 degrees; ROTATION_0 and any unlisted value return the input bitmap itself.
   */
  private Bitmap rotateBitmapForOrientation(int currentRotation, Bitmap bitmap) {
    if (bitmap == null || currentRotation < 0) {
      return null;
    }
    switch (currentRotation) {
      case Surface.ROTATION_0:
        Log.d("Rotation", "Drawing Activity: Rotating bitmab by 0");
        break;
      case Surface.ROTATION_90:
        bitmap = rotateBitmap(bitmap, 90);
        Log.d("Rotation", "Drawing Activity: Rotating bitmab by 90");
        break;
      case Surface.ROTATION_180:
        bitmap = rotateBitmap(bitmap, 0);
        Log.d("Rotation", "Drawing Activity: Rotating bitmab by 0");
        break;
      case Surface.ROTATION_270:
        bitmap = rotateBitmap(bitmap, -90);
        Log.d("Rotation", "Drawing Activity: Rotating bitmab by -90");
        break;
      default:
        break;
    }
    return bitmap;
  }

  /**
   * Returns a new bitmap, rotated by degree through a matrix with filtering; createBitmap sizes
   * the result to the rotated bounds, so 90 degrees swaps width and height.
   */
  public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
    Matrix mat = new Matrix();
    mat.postRotate(degree);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
            bitmap.getHeight(), mat, true);
  }

  /**
   * Draws the view into a new ARGB_8888 bitmap of its current size, painting the view's
   * background, or plain white, first so the capture is opaque before JPEG compression, which
   * keeps no alpha. A view that has not been laid out has zero size, and createBitmap rejects zero
   * dimensions.
   */
  private Bitmap captureView(View view) {
    Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
            Bitmap.Config.ARGB_8888);
    Canvas screenShotCanvas = new Canvas(b);
    Drawable background = view.getBackground();
    if (background != null) {
      background.draw(screenShotCanvas);
    } else {
      screenShotCanvas.drawColor(Color.WHITE);
    }
    view.draw(screenShotCanvas);
    return b;
  }

  /**
   * Writes the board as a quality 90 JPEG into a folder named after the app under Pictures on
   * external storage, creating the folder when needed. File names carry the time to the second, so
   * two saves within the same second map to the same file. With addGalleryFlags true it also shows
   * toasts, which needs a thread with a looper; both tasks pass false. It returns null when the
   * write fails.
   */
  private File saveImageToFile(boolean addGalleryFlags) {

    String time = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss")
            .format(new Date());
    String fileName = "pic_" + time + ".jpg";

    File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
            + File.separator + Environment.DIRECTORY_PICTURES + File.separator
            + getString(R.string.app_name));
    mediaStorageDir.mkdirs();
    File outputFile = new File(mediaStorageDir, fileName);

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(outputFile);
      Bitmap b = captureView(drawingView);

      b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
      fos.flush();
      fos.close();
      if (addGalleryFlags) {
        Toast.makeText(
                this,
                getString(R.string.image_saved) + " " + outputFile.getPath(),
                Toast.LENGTH_LONG).show();
      }
    } catch (Exception e) {
      if (addGalleryFlags) {
        Toast.makeText(this,
                getString(R.string.error_saving_image), Toast.LENGTH_LONG)
                .show();
      }
      e.printStackTrace();
      return null;
    } finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (Exception e) {
      }
    }
    // Asks the media scanner to pick up the saved file. A failure here does not undo the
    // save; the file is still returned.
    try {
      Intent mediaScanIntent;
      // KitKat and later ask for a scan of the single file; older versions broadcast a
      // media-mounted intent for the whole Pictures folder.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

        mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile));
      } else {
        mediaScanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.parse("file://" + Environment.getExternalStorageDirectory()
                        + File.separator + Environment.DIRECTORY_PICTURES));
      }
      sendBroadcast(mediaScanIntent);
    } catch (Exception e) {
    }
    return outputFile;
  }

  /**
   * Reads only the image bounds first, then decodes with inSampleSize set to the longest side
   * divided by the target width. A 4000 by 3000 photo for a 1000 pixel view gives 4 and decodes at
   * 1000 by 750; the decoder rounds the value down to a power of two and treats values below 1 as
   * 1.
   */
  private Bitmap decodeSampledBitmap(String path, int requiredWidth) {

    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    bitmapOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, bitmapOptions);

    int outHeight = bitmapOptions.outHeight;
    int outWidth = bitmapOptions.outWidth;
    int longestSide = outHeight > outWidth
            ? outHeight
            : outWidth;

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = longestSide / requiredWidth;
    return BitmapFactory.decodeFile(path, options);
  }

  /**
   * Changes the enabled state and the look together: enabled shows at full opacity, disabled is
   * held at half opacity by a fill-after animation.
   */
  private void setRedoEnabled(boolean enabled) {
    final AlphaAnimation buttonClick;
    if (enabled) {
      redoButton.setEnabled(true);
      buttonClick = new AlphaAnimation(1.0F, 1.0F);
    } else {
      redoButton.setEnabled(false);
      buttonClick = new AlphaAnimation(0.5F, 0.5F);
    }
    buttonClick.setFillAfter(true);
    redoButton.startAnimation(buttonClick);
  }

  /**
   * Same as setRedoEnabled, for the undo button.
   */
  private void setUndoEnabled(boolean enabled) {
    final AlphaAnimation buttonClick;
    if (enabled) {
      undoButton.setEnabled(true);
      buttonClick = new AlphaAnimation(1.0F, 1.0F);
    } else {
      undoButton.setEnabled(false);
      buttonClick = new AlphaAnimation(0.5F, 0.5F);
    }
    buttonClick.setFillAfter(true);
    undoButton.startAnimation(buttonClick);
  }

  /**
   * First commits any pending text and clears every special flag (fill, neon, rainbow, text and
   * stamp), restores the brush icons and shows all tool buttons at full opacity; then it applies
   * the mode. Mode 0 is flood fill, modes 1 to 3 set brush widths of 4, 8 and 16 dp, and mode 4
   * enters text with width 1. Any other value, such as the -1 used by selectEffect and
   * selectEraserSize, leaves only the cleared state. It ends by rebuilding the paint and closing
   * the mode palette.
   */
  private void setDrawingMode(int mode) {
    resetTextMode();
    brushMode = mode;
    modeImage.setImageResource(R.drawable.brush_img);
    modeImage.setBackgroundColor(Color.TRANSPARENT);
    brushSizeMenuButton.setImageResource(R.drawable.brush_img);
    drawingView.setIsFloodFillMode(false);
    drawingView.setIsPaintNeon(false);
    drawingView.setIsPaintRainbow(false);
    drawingView.setIsTextMode(false);
    drawingView.setStampBitmap(null, false, 10);
    drawingView.setBrushMode();
    final AlphaAnimation buttonClick = new AlphaAnimation(0.5F, 0.5F);
    buttonClick.setFillAfter(true);
    final AlphaAnimation buttonClick1 = new AlphaAnimation(1.0F, 1.0F);
    buttonClick.setFillAfter(true);
    brushFloodFillButton.startAnimation(buttonClick1);
    brushTextButton.startAnimation(buttonClick1);
    brushSize1Button.startAnimation(buttonClick1);
    brushSize2Button.startAnimation(buttonClick1);
    brushSize3Button.startAnimation(buttonClick1);
    eraserSize1Button.startAnimation(buttonClick1);
    eraserSize2Button.startAnimation(buttonClick1);
    eraserSize3Button.startAnimation(buttonClick1);
    switch (mode) {
      case 0:
        modeImage.setImageResource(R.drawable.bucket_img);
        brushSizeMenuButton.setImageResource(R.drawable.bucket_img);
        brushFloodFillButton.startAnimation(buttonClick);
        drawingView.setIsFloodFillMode(true);
        break;
      case 1:
        brushSize1Button.startAnimation(buttonClick);
        drawingView.brushWidth = (int) (density * 4);
        break;
      case 2:
        brushSize2Button.startAnimation(buttonClick);
        drawingView.brushWidth = (int) (density * 8);
        break;
      case 3:
        brushSize3Button.startAnimation(buttonClick);
        drawingView.brushWidth = (int) (density * 16);
        break;
      case  4:
        modeImage.setImageResource(R.drawable.ico_text);
        brushSizeMenuButton.setImageResource(R.drawable.ico_text);
        brushTextButton.setAnimation(buttonClick);
        drawingView.setIsTextMode(true);
        drawingView.brushWidth = 1;
        break;
      default:
        break;
    }
    drawingView.updateBrushPaint();
    hideModePalette();
  }

    // selecting effect
  private void selectEffect(int resId) {
    // Resets to no mode, then makes the given drawable the active tool. The neon and rainbow
    // hearts turn on those paint effects at 8 dp; any other drawable id becomes a stamp, decoded
    // from resources at brush_stamp_size. The mode and effect buttons show the chosen drawable,
    // and the list closes.
    setDrawingMode(-1);
    modeImage.setImageResource(resId);
    switch (resId) {
      case R.drawable.heart_neon:
        drawingView.brushWidth = (int) (density * 8);
        drawingView.setIsPaintNeon(true);
        break;
      case R.drawable.heart_rainbow:
        drawingView.brushWidth = (int) (density * 8);
        drawingView.setIsPaintRainbow(true);
        break;
      default: {
        int stampSize = getResources().getDimensionPixelSize(R.dimen.brush_stamp_size);
        Bitmap loadedBitmap = BitmapFactory.decodeResource(getResources(), resId);
        drawingView.setStampBitmap(loadedBitmap, true, stampSize);
        break;
      }
    }
    effectButton.setImageResource(resId);
    modeImage.setBackgroundResource(R.drawable.ic_box_unselect);
    modeImage.setImageResource(resId);
    drawingView.updateBrushPaint();
    hideEffectList();
  }

  /**
   * Clears other tools through setDrawingMode(-1), puts the view in eraser mode and sets
   * eraserWidth to 4, 8 or 16 dp for sizes 1 to 3; any other size keeps the previous eraser width.
   * createWhitePaint is then called in place of updateBrushPaint.
   */
  private void selectEraserSize(int eraserSize) {
    setDrawingMode(-1);
    drawingView.setIsFloodFillMode(false);
    drawingView.setIsPaintNeon(false);
    drawingView.setIsPaintRainbow(false);
    drawingView.setEraserMode();
    final AlphaAnimation buttonClick = new AlphaAnimation(0.5F, 0.5F);
    buttonClick.setFillAfter(true);
    final AlphaAnimation buttonClick1 = new AlphaAnimation(1.0F, 1.0F);
    buttonClick.setFillAfter(true);
    brushFloodFillButton.startAnimation(buttonClick1);
    brushSize1Button.startAnimation(buttonClick1);
    brushSize2Button.startAnimation(buttonClick1);
    brushSize3Button.startAnimation(buttonClick1);
    eraserSize1Button.startAnimation(buttonClick1);
    eraserSize2Button.startAnimation(buttonClick1);
    eraserSize3Button.startAnimation(buttonClick1);
    modeImage.setImageResource(R.drawable.eraser_solo_btn);
    modeImage.setBackgroundColor(Color.TRANSPARENT);
    brushSizeMenuButton.setImageResource(R.drawable.eraser_solo_btn);
    switch (eraserSize) {
      case 1:
        eraserSize1Button.startAnimation(buttonClick);
        drawingView.eraserWidth = (int) (density * 4);
        break;
      case 2:
        eraserSize2Button.startAnimation(buttonClick);
        drawingView.eraserWidth = (int) (density * 8);
        break;
      case 3:
        eraserSize3Button.startAnimation(buttonClick);
        drawingView.eraserWidth = (int) (density * 16);
        break;
      default:
        break;
    }
    drawingView.createWhitePaint();
    hideModePalette();
  }

  /**
   * Applies one of ten fixed colours, 1 green through 10 brown, and marks its button. Unless neon
   * is active, the view returns to brush mode and setDrawingMode reapplies brushMode, which drops
   * the eraser, a stamp or rainbow; with neon on, only the colour changes. Values outside 1 to 10
   * keep the current colour but still refresh the paint and close the palette.
   */
  private void selectPencilColor(int color) {
    if (!drawingView.isNeon()) {
      drawingView.setBrushMode();
      setDrawingMode(brushMode);
    }
    final AlphaAnimation buttonClick = new AlphaAnimation(0.5F, 0.5F);
    buttonClick.setFillAfter(true);
    final AlphaAnimation buttonClick1 = new AlphaAnimation(1.0F, 1.0F);
    buttonClick.setFillAfter(true);
    greenPencilButton.startAnimation(buttonClick1);
    navyPencilButton.startAnimation(buttonClick1);
    bluePencilButton.startAnimation(buttonClick1);
    redPencilButton.startAnimation(buttonClick1);
    orangePencilButton.startAnimation(buttonClick1);
    yellowPencilButton.startAnimation(buttonClick1);
    blackPencilButton.startAnimation(buttonClick1);
    bordoPencilButton.startAnimation(buttonClick1);
    grayPencilButton.startAnimation(buttonClick1);
    brownPencilButton.startAnimation(buttonClick1);
    palettePencilButton.startAnimation(buttonClick1);

    eraserSize1Button.startAnimation(buttonClick1);
    eraserSize2Button.startAnimation(buttonClick1);
    eraserSize3Button.startAnimation(buttonClick1);
    switch (color) {
      case 1:
        greenPencilButton.startAnimation(buttonClick);
        drawingView.brushColor = Color.rgb(140, 198, 63);
        break;
      case 2:
        navyPencilButton.startAnimation(buttonClick);
        drawingView.brushColor = Color.rgb(55, 81, 163);
        break;
      case 3:
        bluePencilButton.startAnimation(buttonClick);
        drawingView.brushColor = Color.rgb(84, 197, 204);
        break;
      case 4:
        redPencilButton.startAnimation(buttonClick);
        drawingView.brushColor = Color.rgb(236, 32, 39);
        break;
      case 5:
        orangePencilButton.startAnimation(buttonClick);
        drawingView.brushColor = Color.rgb(251, 169, 61);
        break;
      case 6:
        yellowPencilButton.startAnimation(buttonClick);
        drawingView.brushColor = Color.rgb(240, 234, 32);
        break;
      case 7:
        blackPencilButton.startAnimation(buttonClick);
        drawingView.brushColor = Color.BLACK;
        break;
      case 8:
        bordoPencilButton.startAnimation(buttonClick);
        drawingView.brushColor = Color.rgb(179, 70, 37);
        break;
      case 9:
        grayPencilButton.startAnimation(buttonClick);
        drawingView.brushColor = Color.rgb(104, 104, 104);
        break;
      case 10:
        brownPencilButton.startAnimation(buttonClick);
        drawingView.brushColor = Color.rgb(54, 34, 17);
        break;
      default:
        break;
    }
    colorImage.setBackgroundColor(drawingView.brushColor);
    drawingView.updateBrushPaint();
    hidePalette();
  }

  /**
   * Commits whatever text is pending, empties the input, hides the keyboard and leaves text mode;
   * setDrawingMode runs this first, so unfinished text is placed on the canvas before any switch.
   */
  private void resetTextMode() {
    drawingView.commitText();
    inputEditText.setText("");
    hideKeyboard();
    drawingView.setIsTextMode(false);
  }

  /**
   * Requests read permission when it is missing; otherwise it launches the gallery picker with
   * request code 1, which onActivityResult handles. The overlay shown here is hidden by onResume
   * on return; if starting the picker throws, the catch hides the overlay and shows a toast
   * instead.
   */
  private void openImage() {
    try {
      if (ContextCompat.checkSelfPermission(
              DrawingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(DrawingActivity.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                REQ_READ_EXTERNAL_STORAGE);
      } else {
        showProgress();
        pickStartTime = System.currentTimeMillis();
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, 1);
      }
    } catch (Exception e) {
      e.printStackTrace();
      hideProgress();
      Toast.makeText(this, "No application to open request",
              Toast.LENGTH_LONG).show();
    }
    Log.d("Drawing",
            "Time: " + (System.currentTimeMillis() - pickStartTime));
  }

  /**
   * Time at which openImage started the picker; it is used only for the log line.
   */
  private long pickStartTime;

  /**
   * Translates the list so that its left edge lands on hiddenMargin; with a leftMargin of 40 and a
   * hiddenMargin of -400, dx is -440. Drawing is turned back on.
   */
  private void hideEffectList() {
    effectListShown = false;
    float dx = hiddenMargin
            - ((RelativeLayout.LayoutParams) (effectList.getLayoutParams())).leftMargin;
    ObjectAnimator animator = ObjectAnimator.ofFloat(effectList, "translationX", dx);
    animator.setDuration(400);
    animator.start();
    drawingView.setEnabled(true);
  }

  private void hideProgress() {
    if (progressLayout != null) {
      progressLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Returns the mode palette to translationX 0, its laid-out position. The timer is left running,
   * and its task then finds the flag false and does nothing.
   */
  private void hideModePalette() {
    if (modePalette == null) {
      return;
    }
    modePaletteShown = false;
    ObjectAnimator animator = ObjectAnimator.ofFloat(modePalette, "translationX", 0);
    animator.setDuration(400);
    animator.start();

    drawingView.setEnabled(true);
  }

  /**
   * Returns the colour palette to its laid-out position and turns drawing back on; a pending
   * auto-hide then finds paletteShown false and does nothing.
   */
  private void hidePalette() {
    paletteShown = false;
    ObjectAnimator animator = ObjectAnimator.ofFloat(paletteLayout, "translationX", 0);
    animator.setDuration(400);
    animator.start();
    drawingView.setEnabled(true);
  }

  /**
   * Closes the other panels and slides the list to visibleMargin, computing the offset the same
   * way as hideEffectList; drawing stays off until the list hides. Unlike the palettes, the list
   * has no auto-hide timer.
   */
  private void showEffectList() {
    effectListShown = true;
    if (paletteShown) {
      hidePalette();
    }
    if (modePaletteShown) {
      hideModePalette();
    }
    float dx = visibleMargin
            - ((RelativeLayout.LayoutParams) (effectList.getLayoutParams())).leftMargin;
    ObjectAnimator animator = ObjectAnimator.ofFloat(effectList, "translationX", dx);
    animator.setDuration(400);
    animator.start();
    drawingView.setEnabled(false);
  }

  @Override
  protected boolean shouldHideSystemBars() {
    return true;
  }

  /**
   * Scales an image to fit the drawing view and centres it on a white
   * canvas of the given size.
   *
   * @param newHeight
   *          the drawing view's height.
   * @param newWidth
   *          the drawing view's width.
   */
  public Bitmap fitBitmapToSize(Bitmap imageBitmap, int newHeight, int newWidth) {
    // Images wider than tall are turned 90 degrees so they stand upright, and are scaled so the
    // turned image fits the view. For a 1000 by 1600 view and a 1200 by 900 photo, the proportion
    // 0.75 exceeds 0.625, so the photo scales to 1334 by 1000 and turns to 1000 by 1334. A 1600 by
    // 800 photo takes the other branch: it scales to 1600 by 800 and turns to 800 by 1600.
    final boolean isHorizontalImage = (imageBitmap.getHeight() < imageBitmap
            .getWidth());
    final float imageProportion = (float) imageBitmap.getHeight()
            / (float) imageBitmap.getWidth();
    final float viewportProportion = (float) newWidth / newHeight;
    Bitmap fittedBitmap;
    if (isHorizontalImage) {
      int scaledWidth;
      int scaledHeight;
      if (imageProportion > viewportProportion) {
        scaledWidth = (int) Math.ceil(newWidth / imageProportion);
        scaledHeight = newWidth;
      } else {
        scaledWidth = newHeight;
        scaledHeight = (int) Math.ceil(newHeight * imageProportion);
      }
      float scaleWidth = ((float) scaledWidth) / imageBitmap.getWidth();
      float scaleHeight = ((float) scaledHeight) / imageBitmap.getHeight();
      Matrix mtx = new Matrix();
      mtx.preScale(scaleWidth, scaleHeight);
      mtx.postRotate(90);
      fittedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0,
              imageBitmap.getWidth(), imageBitmap.getHeight(), mtx, true);
    } else {
      // Portrait and square images are only scaled to the view width, keeping their proportion; a
      // tall image can come out taller than the view, and centring then trims its top and bottom
      // evenly.
      float scale = (float) newWidth / imageBitmap.getWidth();
      fittedBitmap = Bitmap
              .createScaledBitmap(imageBitmap, newWidth,
                      Math.round(imageBitmap.getHeight() * scale), true);
    }
    // The source is recycled once a new bitmap exists, so callers must not use the bitmap they
    // passed in afterwards.
    if (fittedBitmap != imageBitmap) {
      imageBitmap.recycle();
    }
    return centerBitmapOnCanvas(fittedBitmap, newHeight, newWidth);
  }

  @Override
  public void onKeyboardHeightChanged(int height, int orientation) {
    // When the keyboard opens in text mode and the text line sits lower than the room the keyboard
    // leaves, the whole drawing view slides up by the overlap plus two text sizes. When the
    // keyboard closes, or outside text mode, the view slides back and any pending text is
    // committed.
    if (height > 0 && drawingView.textMode) {
      // Keyboard 800, bottom bar 200, view 1600: spare height is 1000. textY 1200 with text size
      // 40 gives keyboardOffsetY -(200 + 80) = -280.
      int drawingHeight = height
              - findViewById(R.id.bottom_layout).getHeight();
      int spareHeight = drawingView.getHeight() - drawingHeight;
      if (drawingView.textY > spareHeight) {
        drawingView.keyboardOffsetY = -((int) (drawingView.textY - spareHeight) + getResources()
                .getDimensionPixelSize(R.dimen.brush_text_size) * 2);
        ObjectAnimator animator = ObjectAnimator.ofFloat(drawingView, "translationY", drawingView.keyboardOffsetY);
        animator.setDuration(100);
        animator.start();
        Log.d("TRANSLATION", "Y: " + drawingView.keyboardOffsetY);
      }
    } else {
      if (drawingView.keyboardOffsetY != 0) {
        drawingView.keyboardOffsetY = 0;
        ObjectAnimator animator = ObjectAnimator.ofFloat(drawingView, "translationY", 0);
        animator.setDuration(100);
        animator.start();
      }
      if (drawingView.textMode) {
        drawingView.commitText();
        inputEditText.setText("");
      }
    }

  }

  /**
   * Adds a drawing action to history.
   *
   * @param drawingItem
   *            the drawing action to add.
   * @see DrawingItem
   */
  public void addToHistory(DrawingItem drawingItem) {
    // Drops every entry after historyIndex, so drawing after some undos discards the redo branch,
    // then appends the item and points historyIndex at it. With 5 entries at index 2, entries 4
    // and 3 go, the item becomes entry 3 and the index becomes 3. Exceptions from the removals are
    // swallowed. Undo turns on and redo turns off.
    int size = history.size();
    // Dropping entries after the current index
    for (int i = history.size(); i >= historyIndex + 1; i--) {
      try {
        history.remove(i);
      } catch (Exception e) {
      }
    }
    try {
      history.subList(historyIndex + 1, size).clear();
    } catch (Exception e) {
    }
    history.add(drawingItem);
    historyIndex = history.size() - 1;
    if (!undoButton.isEnabled()) {
      setUndoEnabled(true);
    }
    if (redoButton.isEnabled()) {
      setRedoEnabled(false);
    }
  }

  /**
   * Returns a new white bitmap of the given width and height with the image drawn centred. A 1000
   * by 1334 image on a 1000 by 1600 canvas gets left 0 and top 133; an image larger than the
   * canvas gets negative offsets and loses its edges.
   */
  Bitmap centerBitmapOnCanvas(Bitmap smallBmp, int height, int width) {
    Bitmap result = Bitmap.createBitmap(width, height, smallBmp.getConfig());
    Canvas bitmapCanvas = new Canvas(result);
    bitmapCanvas.drawColor(Color.WHITE);
    int left = (width - smallBmp.getWidth()) / 2;
    int top = (height - smallBmp.getHeight()) / 2;
    Rect sourceRect = new Rect(0, 0, smallBmp.getWidth(), smallBmp.getHeight());
    Rect destinationRect = new Rect(sourceRect);
    destinationRect.offset(left, top);
    bitmapCanvas.drawBitmap(smallBmp, sourceRect, destinationRect, null);
    return result;
  }

  /**
   * Public so other code can close the keyboard; hiding it needs a window token, which is taken
   * from the focused view.
   */
  public void hideKeyboard() {
    // Check if no view has focus:
    View view = this.getCurrentFocus();
    if (view != null) {
      InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    super.onActivityResult(requestCode, resultCode, intent);
    // Code 1 is the image pick started by openImage. The picked content URI is resolved to a file
    // path through the DATA column, decoded at roughly the view width, fitted to the view and
    // loaded into it. Any exception on the way ends in a generic error toast.
    if (requestCode == 1) {
      if (resultCode == RESULT_OK && intent != null) {
        try {
          Uri dataUri = intent.getData();
          String[] filePathColumn = {MediaStore.Images.Media.DATA};
          Cursor cursor = getContentResolver().query(dataUri,
                  filePathColumn, null, null, null);
          String path;
          try {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            path = cursor.getString(columnIndex);
          } finally {
            cursor.close();
          }
          Bitmap selectedBitmap = decodeSampledBitmap(path,
                  drawingView.getWidth());
          selectedBitmap = fitBitmapToSize(selectedBitmap,
                  drawingView.getHeight(), drawingView.getWidth());
          drawingView.loadBitmap(selectedBitmap, true);
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(
                  this,
                  getString(R.string.something_went_wrong),
                  Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
      // Back asks for confirmation instead of finishing at once.
      showQuitDialog();
  }

  /**
   * Routes every registered button. Brush size 0 and eraser size 0 share the size 1 handlers,
   * mode_img and the size menu both toggle the mode palette, and palette_menu_btn and color_img
   * both toggle the colour palette. Tapping the background of an open panel closes it.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.music_btn: {
        // The toggle writes the preference with a synchronous commit before it starts or stops the
        // player, so onPause and onResume read the new value.
        if (sharedPreferences.getBoolean("music", true)) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("music", false);
          editor.commit();
          musicButton.setBackgroundResource(R.drawable.music_off);
          musicPlayer.stop();
        } else {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("music", true);
          editor.commit();
          musicButton.setBackgroundResource(R.drawable.music_on);
          musicPlayer.start();
        }
        break;
      }
      case R.id.redo_btn:
        redo();
        break;
      case R.id.undo_btn:
        undo();
        break;
      case R.id.effect_button: {
        if (!effectListShown) {
          showEffectList();
        }
        break;
      }
      case R.id.clear_btn:
        showClearDialog();
        break;
      case R.id.homee_btn:
        showQuitDialog();
        break;
      case R.id.mode_palette:
        hideModePalette();
        break;
      case R.id.eraser_brush_size_1_btn:
      case R.id.eraser_brush_size_0_btn: {
        selectEraserSize(1);
        break;
      }
      case R.id.eraser_brush_size_2_btn:
        selectEraserSize(2);
        break;
      case R.id.eraser_brush_size_3_btn:
        selectEraserSize(3);
        break;
      case R.id.brush_text_btn:
        setDrawingMode(4);
        break;
      case R.id.brush_size_menu_btn:
      case R.id.mode_img:
        if (!modePaletteShown) {
          showModePalette();
        } else {
          hideModePalette();
        }
        break;
      case R.id.brush_flood_fill_btn:
        setDrawingMode(0);
        break;
      case R.id.brush_size_0_btn:
      case R.id.brush_size_1_btn:
        setDrawingMode(1);
        break;
      case R.id.brush_size_2_btn:
        setDrawingMode(2);
        break;
      case R.id.brush_size_3_btn:
        setDrawingMode(3);
        break;
      case R.id.pencil_green_btn:
        selectPencilColor(1);
        break;
      case R.id.pencil_navy_btn:
        selectPencilColor(2);
        break;
      case R.id.pencil_blue_btn:
        selectPencilColor(3);
        break;
      case R.id.pencil_red_btn:
        selectPencilColor(4);
        break;
      case R.id.pencil_orange_btn:
        selectPencilColor(5);
        break;
      case R.id.pencil_yellow_btn:
        selectPencilColor(6);
        break;
      case R.id.pencil_black_btn:
        selectPencilColor(7);
        break;
      case R.id.pencil_bordo_btn:
        selectPencilColor(8);
        break;
      case R.id.pencil_gray_btn:
        selectPencilColor(9);
        break;
      case R.id.pencil_brown_btn:
        selectPencilColor(10);
        break;
      case R.id.pencil_palette_btn:
        showColorPicker();
        break;
      case R.id.palette_pick_layout:
        hidePalette();
        break;
      case R.id.palette_menu_btn:
      case R.id.color_img:
        if (!paletteShown) {
          showPalette();
        } else {
          hidePalette();
        }
        break;
      case R.id.save_btn:
        saveImage();
        break;
      case R.id.share_btn:
        shareImage();
        break;
      case R.id.open_btn:
        openImage();
        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.d("Rotation", "Config Changes");
    setContentView(R.layout.activity_drawing);
    initViews();
  }

  @SuppressLint("MissingSuperCall")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, 884);
    setContentView(R.layout.activity_drawing);
    Log.d("Drawing", "Drawing activity on create");

    // Created before initViews; it reports keyboard height changes to the listener that onResume
    // sets.
    keyboardPopup = new KeyboardPopup(this);
    initViews();
    lockPortrait();
    orientationListener = new OrientationEventListener(this) {
      @Override
      public void onOrientationChanged(int angle) {
        if (angle != ORIENTATION_UNKNOWN) {
          // The added 45 rounds the angle to the nearest quarter turn: 350 gives 395 / 90 = 4, and
          // 4 % 4 = 0, so ROTATION_0; 200 gives 245 / 90 = 2, so ROTATION_180.
          rotationHandler.obtainMessage(1010, (4 - (angle + 45) / 90 % 4) % 4, 0).sendToTarget();
        }
      }
    };
    orientationListener.enable();
    // Posted to the view's queue so that it runs after drawingView is attached to the window.
    drawingView.post(new Runnable() {
      @Override
      public void run() {
        keyboardPopup.show();
      }
    });
    // Keep the soft keyboard hidden when the window gets focus
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  KeyboardPopup keyboardPopup;

  /**
   * Re-orients the board: see the constructor.
   */
  private Handler rotationHandler;

  /**
   * Sends the handler the Surface rotation nearest to the device's angle while the screen is
   * alive. The screen turns against the device, so an angle of 90 is ROTATION_270.
   */
  private OrientationEventListener orientationListener;

  /**
   * Closes the keyboard popup and stops the orientation events that drive rotationHandler.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    keyboardPopup.hide();
    orientationListener.disable();
  }

  /**
   * Pauses the music unless an in-app navigation set skipMusicPause; the flag is used up here, so
   * the next pause behaves normally. The keyboard listener is detached until onResume.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (sharedPreferences.getBoolean("music", true)) {
      if (skipMusicPause) {
        skipMusicPause = false;
      } else {
        musicPlayer.pause();
      }
    }
    keyboardPopup.setListener(null);
  }

  /**
   * On a grant, reruns the action that matches the request code. When any of the three is denied,
   * a dialog explains that storage is needed and offers to open the app's system settings page.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode) {
        case REQ_WRITE_EXTERNAL_STORAGE:
          new SaveImageTask().execute();
          break;
        case REQ_WRITE_EXTERNAL_STORAGE_SHARE:
          new ShareImageTask(this).execute();
          break;
        case REQ_READ_EXTERNAL_STORAGE:
          openImage();
          break;
      }
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(
              DrawingActivity.this);
      builder.setMessage(R.string.app_requires_external_storage);
      builder.setPositiveButton(R.string.applib_sidemenu_settings_button,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  Intent intent = new Intent();
                  intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  intent.setData(Uri.fromParts("package", getPackageName(), null));
                  startActivity(intent);
                  dialog.dismiss();
                }
              });
      builder.setNegativeButton(R.string.dialog_cancel,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              });
      alertDialog = builder.create();
      alertDialog.show();
    }
  }

  /**
   * Resumes the music if it is on and not playing, reapplies keep-screen-on, reattaches the
   * keyboard listener and refreshes the effect items. Premium shows the text button and a
   * full-width effect list; otherwise the list is four items wide, so an effect_item_size of 60 px
   * gives 240. The overlay left by a save, share or pick is cleared.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (sharedPreferences.getBoolean("music", true)) {
      try {
        if (musicPlayer != null && !musicPlayer.isPlaying()) {
          musicPlayer.resume();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    applyKeepScreenOn();

    keyboardPopup.setListener(this);
    effectAdapter.refreshItems();
    if (AppSettings.isPremium(this)) {
      brushTextButton.setVisibility(View.VISIBLE);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              effectList.getLayoutParams());
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      effectList.setLayoutParams(params);
      effectList.setBackgroundResource(R.drawable.ico_box_long);
    } else {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              effectList.getLayoutParams());
      params.width =  this.getResources().getDimensionPixelSize(R.dimen.effect_item_size) * 4;
      effectList.setLayoutParams(params);
      effectList.setBackgroundResource(R.drawable.pathbrush_box);
    }

    hideSystemBars();

    hideProgress();
  }

  /**
   * Set before opening another screen of the app or finishing, so the next onPause leaves the
   * music running; that onPause clears it.
   */
  private boolean skipMusicPause;

  /**
   * Closes every open panel. It returns true when a panel was open, so that touch is consumed and
   * draws nothing; otherwise false lets the drawing view handle the touch.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean panelWasOpen = false;
    if (paletteShown || modePaletteShown || effectListShown) {
      panelWasOpen = true;
    }
    if (paletteShown) {
      hidePalette();
    }
    if (modePaletteShown) {
      hideModePalette();
    }
    if (effectListShown) {
      hideEffectList();
    }
    return panelWasOpen;
  }

  /**
   * Public form of the closing done in onTouch, without reporting whether a panel was open.
   */
  public void hideOpenPanels() {
    if (paletteShown) {
      hidePalette();
    }
    if (modePaletteShown) {
      hideModePalette();
    }
    if (effectListShown) {
      hideEffectList();
    }
  }

    /**
     * Read by rotationHandler; while it is true, orientation events change nothing. It is volatile
     * so a write from another thread is seen by the handler, and lockRotation and unlockRotation
     * set it.
     */
    private volatile boolean rotationLocked = false;

    public void lockRotation() {
        Log.d("LOCK","Rotation Locked");
        rotationLocked = true;
    }

    /**
     * Focuses the hidden input field and opens the keyboard on it; typed characters then reach the
     * drawing view through its TextWatcher.
     */
    public void showKeyboard() {
        inputEditText.requestFocus();
        inputEditText.setFocusableInTouchMode(true);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(inputEditText, 0);
    }

    public void unlockRotation() {
        Log.d("LOCK","Rotation Unocked");
        rotationLocked = false;
    }

    /**
     * The handler built here binds to the looper of the thread that constructs the activity, which
     * is the main thread. Messages whose what is 1010 carry the target Surface rotation in arg1.
     */
    public DrawingActivity() {
        rotationHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Display display = getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();

                if (!rotationLocked) {
                    if (msg.what == 1010) {
                        final int arg = msg.arg1;
                        // Only a target that differs from the display's current rotation acts, and
                        // ROTATION_180 requests plain portrait rather than reverse portrait.
                        if (rotation != arg) {
                            int orientationRequest;
                            switch (arg) {
                                case Surface.ROTATION_0:
                                    orientationRequest = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                    break;
                                case Surface.ROTATION_90:
                                    orientationRequest = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                    break;
                                case Surface.ROTATION_180:
                                    orientationRequest = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                    break;
                                case Surface.ROTATION_270:
                                    orientationRequest = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                                    break;
                                default:
                                    // 10 marks an unknown rotation
                                    orientationRequest = 10;
                                    break;
                            }
                            if (orientationRequest != 10) {
                                // Before the new orientation is requested, the canvas is copied
                                // into the static savedBitmap, turned for the current rotation,
                                // for initViews to restore after the configuration change. When
                                // the target and current rotations add up to an even number, as
                                // for 0 to 2 or 1 to 3, the view also gets the copy directly, with
                                // the target rotation.
                                savedBitmap = rotateBitmapForOrientation(rotation, drawingView.getCurrentBitmap());
                                if ((msg.arg1 + rotation) % 2 == 0) {
                                    drawingView.setRotatedBitmap(savedBitmap,
                                            msg.arg1);
                                }
                                Log.d("Rotation", "rotating from " + rotation + " to " + msg.arg1);
                                DrawingActivity.this.setRequestedOrientation(orientationRequest);
                            }
                       }
                    }
                }
            }
        };
    }

  /**
   * Canvas copy kept across the configuration change. It is static so it outlives the view that
   * drew it, and initViews hands it to the new view.
   */
  public static Bitmap savedBitmap;

}
