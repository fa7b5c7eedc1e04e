package com.elvotra.siju.Camera;

import android.app.Activity;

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
}
