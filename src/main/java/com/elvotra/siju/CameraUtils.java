/*
 * Opens device cameras through the legacy android.hardware.Camera API, computes the preview
 * rotation for the current display and builds output file paths for photos and videos. The open
 * methods record the chosen camera in the static cameraId and frontCamera fields.
 * getCameraDisplayOrientation later reads cameraId, so it should run after one of the open
 * methods.
 */
package com.elvotra.siju;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUtils {
    public static int previewWidthLow = 1024;
    public static int previewHeightLow = 768;
    public static int previewWidthHigh = 1600;
    public static int previewHeightHigh = 1200;
    public static boolean frontCamera  = false;
    /**
     * Index passed to Camera.getCameraInfo when computing orientation; openDefaultCamera sets it
     * to 0, openCameraFacing sets it to the matching index and leaves it unchanged when nothing
     * matches.
     */
    public static int cameraId = 0;
    public static final Integer videoWidth = 640;
    public static final Integer videoHeight = 480;

    public static int getCameraDisplayOrientation(AppCompatActivity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera with sensor orientation 270 and the display rotated 90: (270 + 90) %
            // 360 = 0, then (360 - 0) % 360 = 0; the outer % 360 stops a zero sum from becoming
            // 360.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 before the modulo keeps the result non-negative: orientation 90 with the
            // display at 270 gives (90 - 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public static Camera openDefaultCamera() {
        frontCamera = false;
        cameraId = 0;
        return Camera.open();
    }

    // type: 1 = imagen, 2 = vídeo
    public static File createOutputFile(int type) {
        File mediaFile = null;
        // Returns null when external storage is not mounted, so callers must handle a null File;
        // only a path is built, nothing is created on disk.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            // SDCard is not mounted
            Log.d("Enviroment", "false");

            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.US).format(new Date());

        // Type 1 gives IMG_<timestamp>.jpg under the images path, type 2 gives
        // MOV_<timestamp>_.mp4 under the videos path, and any other type returns null.
        if (type == 1) {
            mediaFile = new File(StorageUtils.getImagesPath()+File.separator + "IMG_"
                    + timeStamp + ".jpg");

        } else if (type == 2) {
            String postFix = "_";
            String prefix = "MOV_";
            mediaFile = new File(StorageUtils.getVideosPath()+File.separator + prefix + timeStamp + postFix + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    //Devuelve la cámara trasera
    public static Camera openBackCamera() {
        frontCamera = false;
        return openCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    // Solicitar cámara de frente o de espaldas
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static Camera openCameraFacing(int facing) {
        // Opens the first camera whose facing matches and stores its index in cameraId; returns
        // null when no camera matches.
        int numCams = Camera.getNumberOfCameras();
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        // Check each camera to find the one provides what we're looking for
        for (int i = 0; i < numCams; i++) {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == facing) {
                cameraId = i;
                return Camera.open(i);
            }
        }

        return null;
    }

    public static Camera openFrontCamera() {
        frontCamera = true;
        return openCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static boolean isSamsung() {
        return "samsung".equals(Build.MANUFACTURER.toLowerCase());
    }
}
