/*
 * Loads a photo, finds the faces in it and lets the user tune each face with sliders and apply a
 * photo filter before saving or sharing the result. A picture arrives from the launching intent,
 * the camera, the gallery or Facebook and goes through onImageFileSelected or onImageSelected.
 * Face detection and bitmap setup run on a worker thread, and finishNewImageUI then builds the
 * face thumbnails and tap targets. Every edit calls onFaceChanged, which starts faceProcessQueue;
 * the queue's start callback fills it and its finish callback shows modedBitmap. bitmapLock guards
 * originalBitmap and modedBitmap between the loader thread, the queue and save or share.
 */
package com.selverel.mfcamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.flurry.android.FlurryAgent;
import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.ShareUtils;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.thread.OperationQueue;
import com.selverel.libs.utils.CPUInfo;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.widget.BannerImage;
import com.selverel.libs.widget.BarButton;
import com.selverel.libs.widget.BarMenu;
import com.selverel.libs.widget.SeekBarEx;
import com.selverel.math.MFRect;
import com.selverel.mfcamera.data.FaceOp;
import com.selverel.utils.AdmobUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FaceDetectorUtils;
import com.selverel.utils.Flurry;
import com.selverel.utils.GalleryUtils;
import com.selverel.widgets.BitmapView;
import com.selverel.widgets.ScrollZoomView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class EnhanceActivity extends Flurry.Activity implements BarMenu.BarMenuClicked, FacebookHelper.OnGoalStatusListener,  OperationQueue.OperationStatus {

    /**
     * Static, so the phone info event in onResume is sent once per process rather than once per
     * activity instance.
     */
    static boolean SENT_ARCH = false;

    /**
     * Passed to BitmapUtils.saveToPictures as the prefix of every saved picture.
     */
    public final static String IMAGE_PREFIX = "MFCamera_";
    public final static String TAG = "EnhanceActivity";

    PhotoFiltersManager photoFilters;
    BitmapView mainBitmapView;
    BitmapView faceBitmapView;
    BitmapView faceSelectView;

    enum StateEnum { Main, Filters, Adjust};
    /**
     * Used as the item ids given to barMenu.addItem; barPressed casts the id back to this type.
     */
    enum BottomBarEnum { Camera, SelveRel, Filters, Save, Share};

    /**
     * Read by fillQueue, onFaceChanged and onBackPressed; only showState writes it.
     */
    StateEnum state;

    ViewGroup adjustLayout;
    ViewGroup sliderGroup;
    BarMenu barMenu;
    ImageButton compareBtn;
    ProgressBar progressBar;

    FaceOpFromSeekMod seekListener;

    /**
     * Target of all processing; each queue run first redraws originalBitmap into it and then
     * applies the face and filter steps on top.
     */
    Bitmap modedBitmap;
    /**
     * Mutable RGBA copy of the loaded picture, never drawn on; it is the starting point of every
     * run and the "before" image for the compare buttons.
     */
    Bitmap originalBitmap;

    /**
     * True only after a queue run finishes without being canceled, and false again for each new
     * picture; it decides whether the compare buttons and the adjust view show modedBitmap or the
     * original.
     */
    boolean modAvailable = false;

    /**
     * File of the last save; onFaceChanged clears it, so Save writes a new file only after a
     * change, and Share can reuse an existing file.
     */
    File outputSaved = null;

    PhoneCameraHelper phoneCameraHelper = null;

    ClickableDrawable faceClicker;
    /**
     * Held by the loader thread while the bitmaps are swapped and by the queue from its first
     * operation to its last; save and share wait for it in doWithBitmapLock.
     */
    ReentrantLock bitmapLock = new ReentrantLock();

    /**
     * Set when the activity was started with a picture; on a load failure the activity then
     * finishes instead of asking for another picture, and finishNewImageUI clears it once a
     * picture is shown.
     */
    boolean autoClose = false;

    JNIHelper jniHelper;

    UpdateProgress updateProgress = new UpdateProgress();

    /**
     * True when the last run redrew only the current face, which leaves the other faces' edits out
     * of modedBitmap until a full run.
     */
    boolean fullUpdateOnMain = false;
    /**
     * Makes the next fillQueue process all faces even in Adjust state; fillQueue clears it again.
     */
    boolean forceFullUpdate = false;

    FaceOp []faces;
    FaceOp curFace;

    /**
     * Keeps the pan and zoom of mainBitmapView and faceSelectView the same, so the tap boxes stay
     * over the faces.
     */
    SynchMatrixListener matrixListener = new SynchMatrixListener();

    OperationQueue faceProcessQueue = new OperationQueue();

    /**
     * Non-null while the picture source dialog is open; askGetBitmap refuses to open a second one.
     */
    Dialog askBitmapDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any picture is decoded, so every decode in this activity uses this size
        // limit.
        PhoneCameraHelper.defaultMaxPicSize = 1500;

        // screen size
        {
            // Diagonal in pixels divided by DeviceInfo.ppc(); for 480x800 the diagonal is about
            // 933, and with a ppc of 60 that gives about 15.5, which is under 17 and locks
            // portrait.
            float x = DeviceInfo.getScreenWidth(), y = DeviceInfo.getScreenHeight();
            float s = (float)(Math.sqrt(x*x+y*y)/DeviceInfo.ppc());
            Log.d(TAG,"screen size = " + s);
            if (s < 17) // force portrait on small devices
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Initialized before anything calls loaderShow or loaderDismiss on it.
        jniHelper =  JNIHelper.init(this);

        setContentView(R.layout.activity_enhance);

        barMenu = (BarMenu) findViewById(R.id.barMenu);

        mainBitmapView = (BitmapView) findViewById(R.id.mainBitmapView);

        GalleryUtils gallery = null;

        // A picture handed in by the launching intent means failures should close the activity
        // rather than prompt.
        if (GalleryUtils.getMainUri(getIntent()) != null)
            this.autoClose = true;

        if (getIntent() != null) {
            // Built here but started only near the end of onCreate, because its callback reaches
            // the views, sliders and filters set up in between.
            gallery = new GalleryUtils(this, getIntent(), new GalleryUtils.OnFileObtainedListener() {
                public void OnFileObtained(String fileName) {
                    onImageFileSelected(fileName);
                }
            });
            gallery.showToast = false;
        }

        Drawable []bg = new Drawable[2];
        bg[0] = getResources().getDrawable(R.drawable.bar_bg);
        bg[1] = getResources().getDrawable(R.drawable.bar_bg_sel);

        SeparatorDrawable d = new SeparatorDrawable(bg[0], bg[1], 5);
        barMenu.setBackgroundDrawable(d);

        barMenu.setTextSize(12f);

        // showState highlights items by index through setSelectedItem, so changing this order
        // changes which item is shown as selected.
        barMenu.addItem(R.drawable.bar_camera, "Camera", BottomBarEnum.Camera);
        barMenu.addItem(R.drawable.bar_happy, "SelveRel", BottomBarEnum.SelveRel);
        barMenu.addItem(R.drawable.bar_page, "Filter" , BottomBarEnum.Filters);
        barMenu.addItem(R.drawable.bar_save, "Save", BottomBarEnum.Save);
        barMenu.addItem(R.drawable.bar_share, "Share", BottomBarEnum.Share);
        ViewGroup.LayoutParams params = barMenu.getLayoutParams();
        // Bar height is 1.2 times DeviceInfo.ppc().
        params.height = (int)(DeviceInfo.ppc()*1.2f);
        barMenu.setLayoutParams(params);
        barMenu.rowReady();
        barMenu.delegate = this;

        adjustLayout = (ViewGroup) findViewById(R.id.adjustLayout);
        faceBitmapView = (BitmapView) findViewById(R.id.faceBitmapView);

        ViewGroup seekList = (ViewGroup) findViewById(R.id.sliders);

        // Created before the sliders because makeSeekBar registers it on each one; curFace is
        // still null here, so slider changes are ignored until a face is selected.
        this.seekListener = new FaceOpFromSeekMod();
        seekListener.faceOp = curFace;
        seekListener.activity  = this;

        SeekBar seek;
        // Each slider carries its FaceOp.Params as its tag, which updateSliders and updateValue
        // read back.
        seek = this.makeSeekBar("Brightness", FaceOp.Params.brightness);
        seekList.addView(seek);

        seek = this.makeSeekBar("Contrast", FaceOp.Params.contrast);
        seekList.addView(seek);
        
        seek = this.makeSeekBar("Red Eye Reduction", FaceOp.Params.redEye);
        seekList.addView(seek);

        seek = this.makeSeekBar("Facelift", FaceOp.Params.faceLift);
        seekList.addView(seek);

        seek = this.makeSeekBar("Nose job", FaceOp.Params.noseJob);
        seekList.addView(seek);

        seek = this.makeSeekBar("Weightloss", FaceOp.Params.weightloss);
        seekList.addView(seek);

        seek = this.makeSeekBar("Smile correction", FaceOp.Params.smileCorrection);
        seekList.addView(seek);

        this.sliderGroup = seekList;

        // Must exist before showState runs below, since showState toggles photoFilters.scroller.
        photoFilters = new PhotoFiltersManager(this);
        photoFilters.onCreate();

        faceSelectView = (BitmapView) findViewById(R.id.faceSelectView);

        matrixListener.add(mainBitmapView);
        matrixListener.add(faceSelectView);

        faceSelectView.autoFitMethod = 3;
        mainBitmapView.autoFitMethod = 3;

        // Started only now that every view and photoFilters exist, because a loaded file goes
        // straight into onImageSelected.
        if (gallery != null)
            gallery.start();

        AdmobUtils.setupAd(this, R.id.adview);

        ImageButton closeBtn = (ImageButton) findViewById(R.id.adjustCloseBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In Adjust this returns to Main; if the last run covered only the current face, a
                // full run then restores the other faces' edits.
                onBackPressed();
                if (fullUpdateOnMain)
                    onFaceChanged();
            }
        });
        closeBtn.setBackgroundDrawable(new ButtonDrawable());


        findViewById(R.id.adjustCompareBtn).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Press shows the original; release shows the processed picture only if a run has
                // finished, so without one the original stays visible.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
                    faceBitmapView.changeBitmap(originalBitmap);

                else if (modAvailable && motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
                     faceBitmapView.changeBitmap(modedBitmap);
                // Forwarded so the button still gets its own pressed handling even though this
                // listener consumes the event.
                view.onTouchEvent(motionEvent);

                return true;
            }
        });

        // TODO  use android selectable thingy
        compareBtn = (ImageButton) findViewById(R.id.compareBtn);
        // Alpha 100 marks the button idle and 255 marks it held down, as the touch handler below
        // switches it.
        compareBtn.getDrawable().setAlpha(100);
        compareBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mainBitmapView.changeBitmap(originalBitmap);
                    compareBtn.getDrawable().setAlpha(255);
                }
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP ) {
                    mainBitmapView.changeBitmap( modedBitmap);
                    compareBtn.getDrawable().setAlpha(100);
                }

                return true;
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setIndeterminate(false);
        // Its max is set to 1000 in onFaceChanged, matching the scaling in onProgressChanged.
        progressBar.setProgressDrawable(new SimpleProgressDrawable());
        progressBar.setBackgroundDrawable(null);


        showState(StateEnum.Main);

        // A failed Facebook goal reopens the picture dialog when nothing is loaded yet; see
        // onGoalStatusChanged.
        FacebookHelper.getShared().addOnGoalStatusListener(this);

        updateProgress.progress = progressBar;

    }

    protected void onResume() {
        super.onResume();
        // Sends the CPU architecture and installer package as one "phoneinfo" event; a null
        // installer is stored as the text "(null)".
        if (!SENT_ARCH) {
            String arch = CPUInfo.getArchitecture();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("cpu", arch);
            String installer = AppKeys.getInstallerPackageName();
            if (installer == null)
                installer = "(null)";
            map.put("installer", installer);
            FlurryAgent.onEvent("phoneinfo", map);
            SENT_ARCH = true;
        }

    }

    /**
     * Called from onStartedRunning to build the operations of one run in order: take the lock and
     * redraw the original, process the faces, apply the chosen filter, then release the lock.
     * Throws if operations are still queued, so the queue has to be empty when a run starts.
     */
    public void fillQueue() {
        if (faceProcessQueue.size() !=0 )
            throw new RuntimeException("Queue must be 0 instead its "+faceProcessQueue.size());

        final Canvas canvas = new Canvas(modedBitmap);

        // Also drawn right away, so modedBitmap already holds the plain original before the
        // queue's first operation runs.
        canvas.drawBitmap(this.originalBitmap, 0, 0, null);

        Runnable run = new Runnable() {
            public void run() {
            // The lock is taken in the first operation and released only by the last one, so image
            // loading and save or share wait for the whole run rather than a single step.
            bitmapLock.lock();
            canvas.drawBitmap(originalBitmap, 0, 0, null);
            }
        };

        faceProcessQueue.addOperation(run, 0.2, true);


        // In Adjust only the current face is redrawn, and because the canvas was just reset to the
        // original, the other faces' edits are missing from modedBitmap until a later full run;
        // onFaceChanged records this in fullUpdateOnMain.
        if (state.equals(StateEnum.Adjust) && curFace != null && forceFullUpdate ==false )
            curFace.addToQueue(faceProcessQueue, canvas, modedBitmap);
        else {
            for (int i = 0; i < faces.length; i++)
                faces[i].addToQueue(faceProcessQueue, canvas, modedBitmap);
        }

        // filterSelected of 0 means no filter, as set in finishNewImageUI and onClearAllBtn; the
        // filter then works in place on modedBitmap, which is both its input and its output.
        if (photoFilters.filterSelected > 0) {
            run = new Runnable() {
                public void run() {
                    photoFilters.doFilter(photoFilters.filterSelected, false);
                }
            };

            faceProcessQueue.addOperation(run, 6.0);
        }

        run = new Runnable() {
            public void run() {
            bitmapLock.unlock();
            }
        };

        faceProcessQueue.addOperation(run, 0.1, true);

        faceProcessQueue.addStatusListener(this);

        // Reset so the full run is done only once per request.
        forceFullUpdate = false;
    }

    /**
     * Single entry point for reprocessing, used by the sliders, Apply All, Clear All, filter
     * selection, the adjust close button and doWithBitmapLock. The work itself happens in the
     * queue callbacks below.
     */
    public void onFaceChanged() {
        progressBar.setMax(1000);

        faceBitmapView.freezeDisplay();

        findViewById(R.id.minorWait).setVisibility(View.VISIBLE);

        // Any edit makes the last saved file stale, so the next Save or Share writes a new one.
        this.outputSaved = null;

        faceProcessQueue.addStatusListener(this);

        faceProcessQueue.runInBackground();

        // Records whether this run is a partial, current-face-only run, so that closing Adjust or
        // saving can force a full one.
        if (state.equals(StateEnum.Adjust)  && forceFullUpdate == false) {
            fullUpdateOnMain = true;
        }
        else
            fullUpdateOnMain = false;


    }

    public SeekBarEx makeSeekBar(String name, FaceOp.Params id) {
        SeekBarEx seek = new SeekBarEx(this, null);
        // Slider values span 0 to 1, the same range FaceOp.setParam receives and updateSliders
        // reads back.
        seek.setValueRange(0,1);
        SeekBarDrawable drawable = new SeekBarDrawable(this);
        drawable.setText(name);
        seek.setProgressDrawable(drawable);
        seek.setPadding(0,0,0,0);

        seek.setThumb(new EmptyDrawable());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Gap of 0.02 times ppc, but at least 2 pixels; with a ppc of 60 it rounds to 1 and is
        // raised to 2.
        int margin = (int) Math.round(DeviceInfo.ppc()*.02);
        if (margin < 2) margin = 2;

        params.topMargin = margin;
        params.bottomMargin = margin;
        params.rightMargin = 0;
        params.leftMargin = 0;
        seek.setLayoutParams(params);


        seek.setTag(id);
        seek.setDelegate(seekListener);

        return seek;
    }


    public void autoCloseOrAskGetBitmap()
    {
        autoCloseOrAskGetBitmap(null);

    }

    /**
     * Always does its work on the UI thread, reposting itself when called from elsewhere. After
     * the optional toast, an autoClose launch finishes the activity, and otherwise the picker
     * opens only if no picture is shown, so a failed reload keeps the current picture.
     */
    public void autoCloseOrAskGetBitmap(final String message)
    {
        if (ThreadUtils.isUIThread() == false) {
            ThreadUtils.getMainHandler().post(new Runnable() { public void run() {
                autoCloseOrAskGetBitmap(message);
            }});
        }
        else {
            if (message != null)
                DialogUtils.makeToast(message);
            if (autoClose)
                finish();
            else if (mainBitmapView.getDrawable() == null)
                askGetBitmap();

        }

    }

    public void onImageFileSelected(final String fileName) {
        if (fileName == null ) {
            autoCloseOrAskGetBitmap("Could not load image");

        } else {

            Bitmap bmp = null;
            String errorMessage = "Could not load picture";
            // File-not-found and I/O failures leave bmp null and keep the generic message; only
            // running out of memory changes the message.
            try {

                bmp = PhoneCameraHelper.decodeFileForIP(fileName);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } catch (OutOfMemoryError e) {
                errorMessage = "Not enough memory to load picture in high res";
            }
            if (bmp != null)
                onImageSelected(bmp);
            else {
                autoCloseOrAskGetBitmap(errorMessage);
            }

        }

    }

    /**
     * Runs on the UI thread, reposting itself when needed. An alert shows an OK dialog and defers
     * the follow-up until it is dismissed; otherwise the message becomes a toast with the same
     * follow-up at once.
     */
    public void showError(final String message, final boolean alert, final boolean autoClose)
    {
        if (ThreadUtils.isUIThread() == false) {
            ThreadUtils.getMainHandler().post(new Runnable() { public void run() {
                showError(message, alert, autoClose);
            }});
        }

        else {
            if (alert) {
                Dialog dialog = DialogUtils.showOk(this, message);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        autoCloseOrAskGetBitmap();
                    }
                });
            }
            else
                autoCloseOrAskGetBitmap(message);

        }
    }

    public void onImageSelected(final Bitmap bitmap) {

        // Called on the UI thread, it shows the loader and reruns itself on a new thread; the
        // heavy work below runs only off the UI thread.
        if (ThreadUtils.isUIThread()) {
            jniHelper.loaderShow();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    onImageSelected(bitmap);

                }
            });
            t.setName("onImageSelected");
            t.start();
        } else {

            // Held until the new bitmaps and faces are in place, so a queue run or a save can't
            // touch bitmaps that are being replaced.
            this.bitmapLock.lock();
            Bitmap bmp = bitmap;

            MFRect []faceBoxes = null;

            boolean facesPoorQuality = false;

            try {
                bmp = BitmapUtils.makeMutableRGBA(bmp);
                faceBoxes = FaceDetectorUtils.findAllFaces(bmp);
            } catch (OutOfMemoryError e) {
                bitmapLock.unlock();
                jniHelper.loaderDismiss();

                autoCloseOrAskGetBitmap("Not enough memory for picture");
                return;
            }

            if (faceBoxes != null) {
                int  countGood = 0;
                // Faces under 400 square pixels are dropped; for boxes of 30x30 (900) and 15x25
                // (375) only the first stays, and if none stay the picture is rejected as poor
                // quality rather than as faceless.
                float minArea = 20 * 20;

                for (int i = 0; i < faceBoxes.length; i++) {
                    float area = faceBoxes[i].width * faceBoxes[i].height;
                    if (area >= minArea) {
                        countGood++;
                    }
                }
                if (countGood == 0) {
                    faceBoxes = null;
                    facesPoorQuality = true;
                } else if (countGood != faceBoxes.length) {
                    MFRect[] filteredFaces = new MFRect[countGood];
                    int j = 0;

                    for (int i = 0; i < faceBoxes.length; i++) {
                        float area = faceBoxes[i].width * faceBoxes[i].height;
                        if (area >= minArea) {
                            filteredFaces[j] = faceBoxes[i];
                            j++;

                        }
                    }
                    faceBoxes = filteredFaces;
                }

            }

            // The converted bitmap is not kept when no usable face exists.
            if (faceBoxes == null) {
                bmp.recycle();
                bmp = null;
            }


            if (faceBoxes == null) {

                bitmapLock.unlock();
                jniHelper.loaderDismiss();

                if (facesPoorQuality)
                    showError("There are no faces with enough pixels", true, autoClose);
                else
                    showError("No faces have been found", false, autoClose);

            } else {
                // Before the old bitmaps are recycled, the UI thread must clear both views so
                // nothing draws a recycled bitmap. awaitUninterruptibly releases bitmapLock while
                // waiting, which lets the posted runnable lock it; because the runnable can't lock
                // until this thread waits, its signal can't be missed.
                final Condition cond = bitmapLock.newCondition();

                runOnUiThread(new Runnable() {
                    public void run() {
                        EnhanceActivity.this.bitmapLock.lock();
                        faceBitmapView.setDrawable(null);
                        mainBitmapView.setDrawable(null);
                        cond.signal();
                        EnhanceActivity.this.bitmapLock.unlock();
                    }
                });

                cond.awaitUninterruptibly();


                if (originalBitmap != null) {
                    originalBitmap.recycle();
                    originalBitmap = null;
                }

                if (modedBitmap != null) {
                    modedBitmap.recycle();
                    modedBitmap = null;
                }

                originalBitmap = bmp;

                // No processed result exists for the new picture until a queue run finishes.
                modAvailable = false;

                try {
                    modedBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888); // note the argb_8888
                }catch(OutOfMemoryError e) {
                    // The old picture is already released, so nothing is shown and another
                    // picture is asked for.
                    originalBitmap = null;
                    bmp.recycle();
                    bitmapLock.unlock();
                    jniHelper.loaderDismiss();

                    autoCloseOrAskGetBitmap("Not enough memory for picture");
                    return;
                }
                Native.copyPixels(originalBitmap, modedBitmap);

                // Sorts by box centre x, so faces, thumbnails and tap boxes run left to right;
                // Arrays.sort on objects is stable, so faces with equal centres keep detection
                // order.
                Arrays.sort(faceBoxes, (new Comparator<MFRect>() {
                    public int compare(MFRect box, MFRect box1) {
                        if (box.centerx() > box1.centerx())
                            return 1;

                        if (box.centerx() < box1.centerx())
                            return -1;

                        return 0;
                    }

                }
                ));
                // A FaceOp is built for each remaining box from the same converted bitmap that
                // becomes originalBitmap.
                faces = new FaceOp[faceBoxes.length];

                for (int i = 0; i < faces.length; i++) {
                    faces[i] = new FaceOp();
                    faces[i].set(bmp, faceBoxes[i]);
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        finishNewImageUI();
                    }
                });

                bitmapLock.unlock();

            }
        }
    }

    /**
     * Runs on the UI thread once onImageSelected has set the bitmaps and faces; it resets the
     * filter, rebuilds the thumbnails and tap boxes, shows Main and dismisses the loader that
     * onImageSelected showed.
     */
    public void finishNewImageUI() {

        mainBitmapView.setBitmap(originalBitmap);
        faceBitmapView.setDrawable(null);


        // Filters read and write modedBitmap in place, and choosing one starts a full reprocess
        // through onFaceChanged.
        photoFilters.input = modedBitmap;
        photoFilters.output = modedBitmap;
        photoFilters.filterSelected = 0;
        photoFilters.delegate = new PhotoFiltersManager.PhotoFiltersDelegate() {
            public void onFilterSelected(PhotoFiltersManager which)
            {
                onFaceChanged();
            }
            public void onFiltersComplete(PhotoFiltersManager which)
            {}
        };

        DialogUtils.makeToast("Found " + faces.length + " faces");

        setupFaces();

        showState(StateEnum.Main);

        faceClicker = new ClickableDrawable();
        // Sized to the main view's content so the boxes map onto the picture under the shared
        // matrix.
        faceClicker.setIntrinsic(mainBitmapView.getContentWidth(), mainBitmapView.getContentHeight());

        faceSelectView.setDrawable(faceClicker);

        // Boxes are added in faces order, so the index passed to the click listener is a valid
        // index into faces.
        for (int i = 0; i < faces.length; i++)
            faceClicker.addBox(faces[i].getFaceRectF());

        faceSelectView.setOnTouchEventListener(faceClicker);

        faceClicker.setOnClickListener(new ClickableDrawable.OnClickListener() {
            public void onClick(ClickableDrawable clickable, int x) {
                selectedFace(x);
            }
        });

        faceClicker.glow(2000);

        // Once a picture is shown, later failures ask for another picture instead of closing the
        // activity.
        this.autoClose = false;

        jniHelper.loaderDismiss();

    }

    public void onApplyAllBtn( View v)
    {
        // Sets four shape parameters to the middle of their 0 to 1 range and leaves brightness,
        // contrast and red eye as they are. updateSliders moves the sliders without triggering
        // reprocessing, and onFaceChanged then runs once.
        curFace.faceLift = 0.5;
        curFace.weightloss = 0.5;
        curFace.noseJob = 0.5;
        curFace.smileCorrection = 0.5;
        updateSliders();

        onFaceChanged();

    }

    public void onClearAllBtn (View v)
    {
        // Clears the current face and the filter; selectedFace then refreshes the sliders and the
        // face rectangle.
        curFace.reset();

        photoFilters.filterSelected = 0;

        onFaceChanged();

        this.selectedFace(getSelectedFaceIndex());
    }

    public void setupFaces()
    {
        ViewGroup facesLayout =(ViewGroup) findViewById(R.id.facesLayout);

        facesLayout.removeAllViews();

        for (int i = 0; i < faces.length; i++) {
            Bitmap bmp =faces[i].getBitmap();

            BannerImage imageView = new BannerImage(this);

            Drawable dr = new BitmapDrawable(getResources(), bmp);
            dr = ButtonDrawable.layerOnTop(dr);

            imageView.setImageDrawable(dr);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            facesLayout.addView(imageView);

            imageView.setClickable(true);
            // A final copy of the loop index is needed for the anonymous listener to capture.
            final int face_N = i;
            imageView.setOnClickListener( new View.OnClickListener() {
                public void onClick(View view) {
                    selectedFace(face_N);
                }
            });
        }

    }

    public int getSelectedFaceIndex()
    {
        for (int i = 0; i < faces.length; i++)
            if (curFace == faces[i])
                return i;
        // -1 when curFace is not one of the current faces, for example when no face has been
        // selected.
        return -1;
    }


    public void selectedFace(int i)
    {
        // Switches to Adjust first, then points the sliders and the face view at faces[i].
        showState(StateEnum.Adjust);
        curFace = faces[i];
        seekListener.faceOp = curFace;
        faceBitmapView.showRect(curFace.getFaceRectF());
        updateSliders();


    }

    public void updateSliders()
    {
        // note that this shouln't cause a reprocess since we set the delegate with ignore to avoid it
        seekListener.ignore = true;
        for (int i = 0;  i < sliderGroup.getChildCount(); i++)
        {
            View v = sliderGroup.getChildAt(i);
            if (v instanceof SeekBar)
            {
                SeekBar seek = (SeekBar) v;

                FaceOp.Params param = (FaceOp.Params) seek.getTag();
                double val = curFace.getParam(param);
                // Maps the 0 to 1 parameter onto the slider's integer range; with a max of 100, a
                // value of 0.5 gives 50.
                seek.setProgress( (int)Math.round( seek.getMax()*val) );

            }
        }
        seekListener.ignore = false;
    }

    public void _showMain()
    {
        adjustLayout.setVisibility(View.INVISIBLE);

        mainBitmapView.setVisibility(View.VISIBLE);
        faceSelectView.setVisibility(View.VISIBLE);
        compareBtn.setVisibility(View.VISIBLE);
        findViewById(R.id.selectAFace).setVisibility(View.VISIBLE);
    }

    public void _showAdjust()
    {
        adjustLayout.setVisibility(View.VISIBLE);

        mainBitmapView.setVisibility(View.INVISIBLE);
        faceSelectView.setVisibility(View.INVISIBLE);

        findViewById(R.id.selectAFace).setVisibility(View.INVISIBLE);

        // Shows the processed picture only when a run has finished for the current image.
        if (modAvailable)
            faceBitmapView.setBitmap(modedBitmap);
        else
            faceBitmapView.setBitmap(originalBitmap);
    }

    public void onBackPressed()
    {
        // Back from Filters or Adjust returns to Main; from Main it leaves at once when nothing is
        // loaded or the activity was opened with a picture, and otherwise asks for confirmation.
        if (this.state != StateEnum.Main)
            showState(StateEnum.Main);
        else if (mainBitmapView.getBitmap() == null || autoClose)
            super.onBackPressed();
        else {
            DialogUtils.askExit(this);
        }
    }

    public void showState(StateEnum which)
    {
        switch (which)
        {
            case Main:
                _showMain();
                findViewById(R.id.facesScroll).setVisibility(View.VISIBLE);
                photoFilters.scroller.setVisibility(View.GONE);
                this.barMenu.setSelectedItem(2);
                break;
            case Filters:
                _showMain();
                adjustLayout.setVisibility(View.INVISIBLE);
                mainBitmapView.setVisibility(View.VISIBLE);
                faceSelectView.setVisibility(View.VISIBLE);

                findViewById(R.id.facesScroll).setVisibility(View.GONE);
                photoFilters.scroller.setVisibility(View.VISIBLE);
                this.barMenu.setSelectedItem(3);
                break;

            case Adjust:
                _showAdjust();
                findViewById(R.id.facesScroll).setVisibility(View.GONE);
                photoFilters.scroller.setVisibility(View.GONE);
                compareBtn.setVisibility(View.GONE);
                this.barMenu.setSelectedItem(2);

                break;
        }

        // Stored after the views change; fillQueue and onFaceChanged use it to choose between
        // partial and full runs.
        state = which;
    }

    public void askGetBitmap() {

        if (ThreadUtils.isUIThread() == false) {
            this.runOnUiThread(new Runnable() { public void run() {
                EnhanceActivity.this.askGetBitmap();
            }});
        }
        else {
            // Throws if a picker is already open, so callers get at most one dialog at a time.
            if (this.askBitmapDialog != null) {
               throw new RuntimeException("askbitmapdialog already showing");
            }
            else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Choose a picture containing faces");

                String[] list = new String[]{"Camera", "Gallery", "Facebook"};
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        askBitmapDialog = null;

                        // Item indexes follow the list above: 0 camera, 1 gallery, 2 Facebook.
                        if (which == 0)
                            doFromCamera();
                        else if (which == 1)
                            doFromGallery();
                        else if (which == 2)
                            doFacebook();
                    }
                });

                // With no picture loaded, cancelling closes the activity, and touching outside is
                // disabled so only an explicit cancel does that.
                if (mainBitmapView.getBitmap() == null) {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            EnhanceActivity.this.finish();
                        }
                    });
                }

                AlertDialog dialog = builder.create();

                if (mainBitmapView.getBitmap() == null)
                    dialog.setCanceledOnTouchOutside(false);

                this.askBitmapDialog = dialog;

                askBitmapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    EnhanceActivity.this.askBitmapDialog = null;
                }
            });


            dialog.show();
        }
        }
    }

    public void doFromGallery() { GalleryUtils.startGalleryIntent(this); }

    public void doFromCamera() {

        // Kept in a field because onActivityResult asks this same helper for the captured bitmap.
        if (this.phoneCameraHelper == null)
            this.phoneCameraHelper = new PhoneCameraHelper();


        phoneCameraHelper.takePhoto(this);
    }

    public void doFacebook() {
        FacebookHelper.getPicture(this);
    }

    public void saveSafely() {
        doWithBitmapLock(new Runnable() {
        public  void run()
        {
            // Saves only when there is no file from after the last change; the callback records
            // the file for Share to reuse.
            if (outputSaved == null)
                BitmapUtils.saveToPictures(EnhanceActivity.this, modedBitmap, IMAGE_PREFIX, new BitmapUtils.OnSaveCompleteListener() {
                    public void onSaveComplete(File saved) {
                        outputSaved = saved;
                    }

                });
            }
        });
    }

    /**
     * Runs the action on the UI thread while holding bitmapLock, after any queue run has finished.
     * A pending partial run is first turned into a full one so the saved picture has every face's
     * edits. If the queue is busy or the lock is taken, a worker thread waits and then retries the
     * whole method on the UI thread.
     */
    public void doWithBitmapLock(final Runnable run) {
        if (fullUpdateOnMain) {
            forceFullUpdate = true;
            onFaceChanged(); // this will enqueue operations
        }

        // Short-circuit order matters: tryLock is tried only when the queue is idle, and when it
        // succeeds the lock must be released after the action.
        if (faceProcessQueue.isRunning() ||  bitmapLock.tryLock() == false) {
             jniHelper.loaderShow();
             Thread t = new Thread(new Runnable() {

                public void run() {
                    // Locking and unlocking blocks until the current holder is done; the loop
                    // repeats every 200 ms while the queue reports it is running.
                    while (faceProcessQueue.isRunning()) {

                        // wait for the queue to release the lock before polling again
                        bitmapLock.lock();
                        bitmapLock.unlock();

                        try{ Thread.sleep(200); } catch (InterruptedException e) {};
                    }
                    EnhanceActivity.this.runOnUiThread(new Runnable( ) {
                        public void run() {
                            EnhanceActivity.this.jniHelper.loaderDismiss();
                            EnhanceActivity.this.doWithBitmapLock(run);
                        }
                    }
                    );
                }
            });
            t.start();
        }
        else {
            run.run();
            bitmapLock.unlock(); // we got the lock just for the save
        }
   }

    public void shareSafely() {
        doWithBitmapLock(new Runnable() {
        public void run()
        {
            // Shares the file from the last save if it is still current; otherwise saves first and
            // shares from the save callback.
            if (outputSaved != null)
                ShareUtils.shareImage(EnhanceActivity.this, outputSaved);
            else {
                BitmapUtils.saveToPictures(EnhanceActivity.this, modedBitmap, IMAGE_PREFIX, new BitmapUtils.OnSaveCompleteListener() {
                    public void onSaveComplete(File saved)
                    {
                    outputSaved = saved;
                    ShareUtils.shareImage(EnhanceActivity.this, outputSaved);

                    }
                });
            }
            }
        });
    }

    public void barPressed(BarMenu barMenu, BarButton button, Object id) {
        BottomBarEnum which = (BottomBarEnum)id;

        switch (which) {
            case Save: saveSafely(); break;
            case Camera: askGetBitmap(); break;
            case Share: shareSafely(); break;
            case SelveRel: showState(StateEnum.Main); break;
            case Filters: showState(StateEnum.Filters); break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The camera helper is asked first; Facebook handling and the gallery and cancel cases are
        // tried only when it returns no bitmap.
        Bitmap bmp = null;
        if (phoneCameraHelper != null)
            bmp =  phoneCameraHelper.getBitmap(this, requestCode, resultCode);

        if (bmp!= null)
            onImageSelected(bmp);
        else {
            boolean r = FacebookHelper.onActivityResult(this, requestCode, resultCode, data);

            // The branches below run only when FacebookHelper.onActivityResult returned false.
            if (r ==false) {
                if (resultCode == RESULT_CANCELED)
                {
                    if (this.mainBitmapView.getBitmap() == null)
                        askGetBitmap();
                }
                else if (requestCode == GalleryUtils.REQUEST_GALLERY) {
                    GalleryUtils gallery = new GalleryUtils(this, data, new GalleryUtils.OnFileObtainedListener() {
                        public void OnFileObtained(String fileName) {
                            onImageFileSelected(fileName);
                        }
                    });

                    gallery.start();
                }
                else if (requestCode ==  FacebookHelper.REQUEST_PHOTO_PICKER) {
                    String filePath = data.getDataString();
                    onImageFileSelected(filePath); // can be null; onImageFileSelected handles that case
                }

            }
        }
    }

    // OnGoalStatusListener impl
    public void onGoalStatusChanged(FacebookHelper.GoalsEnum goal, FacebookHelper.StatusEnum status)
    {
        // A failure of any goal while no picture is loaded reopens the picker, so the user is not
        // left with an empty screen.
        if (status.equals(FacebookHelper.StatusEnum.failed) && this.mainBitmapView.getBitmap() == null) {
            askGetBitmap();
        }
    }


    ///////////////////////////////// operation queue status
    public void onProgressChanged(OperationQueue queue, double complete)
    {
        // Scales the 0 to 1 completion onto the bar's 1000 steps; 0.4567 becomes 457.
        updateProgress.setValue((int)Math.round(complete*1000));

    }

    public void onFinishedRunning(OperationQueue queue, boolean canceled)
    {
        findViewById(R.id.minorWait).setVisibility(View.GONE);
        // A canceled run leaves the views and modAvailable as they were; only a completed run
        // shows modedBitmap.
        if (canceled ==false) {
            mainBitmapView.changeBitmap(modedBitmap);
            faceBitmapView.changeBitmap(modedBitmap);
            modAvailable = true;
        }

        updateProgress.hide(true);
    }

    public void onStartedRunning(OperationQueue queue)
    {
        // Each run is filled when it starts, so it reflects the face parameters and filter at that
        // moment.
        fillQueue();
        findViewById(R.id.minorWait).setVisibility(View.VISIBLE);
        this.updateProgress.setValue(0);
        this.updateProgress.hide(false);
    }

    /**
     * Bridges the sliders to the selected FaceOp; every change goes straight into the face and
     * starts a reprocess.
     */
    static class FaceOpFromSeekMod implements SeekBarEx.OnSeekBarExChangeListener
    {
        FaceOp faceOp;
        EnhanceActivity activity;
        boolean ignore = false;

        public void onStartTrackingTouch(SeekBarEx seekBar) {}
        public void onStopTrackingTouch(SeekBarEx seekBar) {}

        public void onSeekChanged(SeekBarEx seekBarEx, double i, boolean fromUser) {
            updateValue(seekBarEx);

        }

        public void updateValue(SeekBarEx seekBar)
        {

            // faceOp is null until a face is selected, and ignore is set while updateSliders moves
            // the sliders, so neither case reprocesses.
            if (this.faceOp == null || ignore)
                return;

            FaceOp.Params which = (FaceOp.Params) seekBar.getTag();
            double value = seekBar.getValue();

            this.faceOp.setParam(which, value);

            activity.onFaceChanged();

        }
    }

    /**
     * Copies any pan or zoom change on one registered view to all the others. Views are held
     * weakly so this listener does not keep them alive.
     */
    static class SynchMatrixListener implements ScrollZoomView.OnMatrixChangedListener
    {
        ArrayList< WeakReference<ScrollZoomView> > viewList = new ArrayList< WeakReference<ScrollZoomView> >();


        public void onMatrixChanged(ScrollZoomView who, Matrix matrix) {

            int N = viewList.size();
            for (int i =0; i < N; i++)
            {
                ScrollZoomView view = viewList.get(i).get();
                if (view==null)
                {
                    // A cleared reference is removed, and i and N are both stepped back so the
                    // next entry is not skipped; with [A, cleared, B], removal at index 1 leaves B
                    // at index 1, which is visited next.
                    viewList.remove(i);
                    i--;
                    N--;
                    continue;
                }
                else
                {
                    if (view != who)
                        view.setInnerTransformMatrix(matrix);
                }
            }
        }

        public void add(ScrollZoomView v)
        {
            WeakReference<ScrollZoomView> ref = new WeakReference< ScrollZoomView>(v);
            viewList.add(ref);
            // Each added view reports its matrix changes here, so any of them can lead the others.
            v.setOnMatrixChangedListener(this);

        }
    };
}
