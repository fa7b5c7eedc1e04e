/*
 * Runs a camera screen in four steps. onResume opens the back camera and attaches or restarts a
 * CameraPreview, and the capture button calls takePicture. onPictureTaken writes the JPEG and
 * hands its path to ImagePreviewActivity. onActivityResult turns the preview's "PATH_IMAGEN_FINAL"
 * list into this screen's "UPLOAD_MODEL" result. The Camera object is held only between onResume
 * and onPause, and the settings arrive as the THEME_COLOR, LITE and SOUND extras of the starting
 * intent.
 */
package com.elvotra.siju.Camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elvotra.siju.AppSettings;
import com.elvotra.siju.CameraUtils;
import com.elvotra.siju.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The in-app camera: shows the back camera's preview (CameraPreview), takes a picture into the
 * pictures folder (CameraUtils), opens it in ImagePreviewActivity, and when the picture is
 * applied returns its path to the screen that asked, as the "UPLOAD_MODEL" list on request 3.
 * A discarded picture returns to the camera for another one.
 */
public class CameraActivity extends AppCompatActivity {

    private static final String TAG = "CameraActivity";
    /**
     * Request code that the caller receives the result under; callers match it to pick up the
     * UPLOAD_MODEL list.
     */
    private static final int REQUEST_CAMERA = 3;
    /**
     * Only preview results carrying this request code are forwarded to the caller.
     */
    private static final int REQUEST_PREVIEW = 30;

    private Camera camera;
    private CameraPreview preview;
    private ImageButton captureButton;
    /**
     * JPEG quality handed to CameraPreview: 50 in data-saving mode, otherwise 90.
     */
    private int jpegQuality;
    private boolean soundTakePicture;

    /**
     * Opens the camera for action (e.g. com.elvotra.siju.actions.profile_image); the picture comes
     * back to activity's onActivityResult. themeColor tints the shutter button, lite (data saving)
     * takes lighter pictures, soundTakePicture plays the shutter sound.
     */
    public static void startCameraForAction(Activity activity, String action, boolean firstFlag, int themeColor,
                                            boolean lite, boolean secondFlag, boolean soundTakePicture, boolean lastFlag) {
        // The action stays on the intent and is later forwarded to ImagePreviewActivity along with
        // the picture's path.
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.setAction(action);
        intent.putExtra("THEME_COLOR", themeColor);
        intent.putExtra("LITE", lite);
        intent.putExtra("SOUND", soundTakePicture);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Opens the camera for a sale post's picture; the camera returns its paths to the post screen
     * as the "UPLOAD_MODEL" list on request 3.
     */
    public static void startCameraForPost(Context context, String action, boolean firstFlag, int themeColor,
                                          boolean lite, boolean secondFlag, boolean soundTakePicture, boolean lastFlag) {
        // context must be an Activity, because the cast throws ClassCastException for any other
        // context.
        startCameraForAction((Activity) context, action, firstFlag, themeColor, lite, secondFlag, soundTakePicture, lastFlag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_capture);
        // Data-saving mode takes smaller pictures.
        jpegQuality = getIntent().getBooleanExtra("LITE", false) ? 50 : 90;
        // The shutter sound defaults to on when the extra is missing.
        soundTakePicture = getIntent().getBooleanExtra("SOUND", true);
        captureButton = findViewById(R.id.btn_capture);
        // The tint falls back to the app's theme colour when no THEME_COLOR extra was passed.
        captureButton.setColorFilter(getIntent().getIntExtra("THEME_COLOR",
                AppSettings.getInstance(this).getThemeColor()), PorterDuff.Mode.SRC_IN);
        captureButton.setOnClickListener(this::onCaptureClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The camera is reopened on every resume because onPause releases it.
            camera = CameraUtils.openBackCamera();
        } catch (RuntimeException e) {
            Log.w(TAG, "camera not available", e);
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, R.string.error_loading_image, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Display orientation and shutter sound are applied to each newly opened Camera object.
        camera.setDisplayOrientation(CameraUtils.getCameraDisplayOrientation(this));
        camera.enableShutterSound(soundTakePicture);
        // The preview view is created and added to the layout once; later resumes hand it the new
        // Camera instead of adding a second view.
        if (preview == null) {
            preview = new CameraPreview(this, camera, jpegQuality);
            ((FrameLayout) findViewById(R.id.camera_preview)).addView(preview);
        } else {
            preview.restartPreview(camera, jpegQuality);
        }
        // Resuming after the image preview, for example after a discarded picture, makes the
        // button usable again for the next shot.
        captureButton.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera here is what forces onResume to open a new one.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void onCaptureClicked(View view) {
        // There is no camera between onPause and a successful onResume, so a tap in that window
        // does nothing.
        if (camera == null) {
            return;
        }
        // The button stays disabled until the picture is saved or fails, so a second tap cannot
        // call takePicture again on the same camera.
        captureButton.setEnabled(false);
        camera.takePicture(null, null, this::onPictureTaken);
    }

    /** Writes the JPEG to a new IMG_yyyyMMdd_HHmmss.jpg file and opens it in the preview. */
    private void onPictureTaken(byte[] data, Camera camera) {
        // A null file means no output location could be made, and it is handled exactly like a
        // failed write.
        File file = CameraUtils.createOutputFile(1);
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                Log.w(TAG, "picture not saved", e);
                // Nulling the file routes a write failure into the same error path as a missing
                // file.
                file = null;
            }
        }
        if (file == null) {
            Toast.makeText(this, R.string.image_saving_failed, Toast.LENGTH_SHORT).show();
            captureButton.setEnabled(true);
            // The Camera API stops the preview after takePicture, so it is restarted here before
            // another shot can be taken.
            camera.startPreview();
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        // The original intent's action is passed on, and the preview's result comes back to
        // onActivityResult below.
        ImagePreviewActivity.launchWithPaths(this, getIntent().getAction(), paths,
                AppSettings.getInstance(this).isDarkTheme());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled preview or an empty list leaves the camera open for another picture; only a
        // non-empty list finishes this screen.
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK && data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra("PATH_IMAGEN_FINAL");
            if (paths != null && !paths.isEmpty()) {
                Intent result = new Intent();
                result.putStringArrayListExtra("UPLOAD_MODEL", paths);
                setResult(RESULT_OK, result);
                finish();
            }
        }
    }
}
