package com.elvotra.siju.Camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/** The in-app camera screen; its own issue builds the capture and the result it returns. */
public class CameraActivity extends AppCompatActivity {

    /**
     * Starts the camera for action (e.g. com.elvotra.siju.actions.profile_image). Capturing,
     * previewing and returning the picture to the caller's request is the camera issue's work.
     */
    public static void startCameraForAction(Activity activity, String action, boolean firstFlag, int themeColor,
                                            boolean lite, boolean secondFlag, boolean soundTakePicture, boolean lastFlag) {
    }

    /**
     * Opens the camera for a sale post's picture; the camera returns its paths to the post screen
     * as the "UPLOAD_MODEL" list on request 3.
     */
    public static void startCameraForPost(Context context, String action, boolean firstFlag, int themeColor,
                                          boolean lite, boolean secondFlag, boolean soundTakePicture, boolean lastFlag) {
        ((Activity) context).startActivityForResult(new Intent(context, CameraActivity.class).setAction(action), 3);
    }
}
