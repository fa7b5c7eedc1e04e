/*
 * Drives the picture flow end to end under Robolectric. The post screen's first picture slot
 * starts the camera for a result, the camera's capture button starts the preview for a result, and
 * the preview's apply (or crop, then apply) produces a result. That result is handed back by hand
 * with receiveResult at each hop. Each started intent is taken from the shadow of the activity
 * that started it and used to build the next activity, so the steps must run in this order. The
 * @Before method gives every test a back-facing camera, mounted external storage and a saved
 * account.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.elvotra.siju.Camera.CameraActivity;
import com.elvotra.siju.Camera.ImagePreviewActivity;
import com.elvotra.siju.Post.PostCreateActivity;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/** The camera: a picture taken, previewed, cropped and applied goes back to the screen that asked for it. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Registers camera id 0 as back-facing in ShadowCamera and reports external storage as
     * mounted, so the capture step has a camera and a storage state to work with.
     */
    @Before
    public void backCameraAndAccount() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppSettings.saveEmailPassword("ana@nauta.cu", "");
        // Runs after the save so the AppSettings singleton reads the account just stored.
        AppSettings.getInstance(SijuApplication.getInstance()).updateAccount(SijuApplication.getInstance());
    }

    @Test
    public void aPictureTakenAndAppliedReachesThePostScreen() {
        // setup() drives the activity through create, start and resume, so its views exist before
        // the picture row's first child is tapped.
        PostCreateActivity post = Robolectric.buildActivity(PostCreateActivity.class, new Intent()).setup().get();
        ((ViewGroup) post.findViewById(R.id.ll_pictures)).getChildAt(0).performClick();
        // Robolectric records activities started for a result instead of launching them. This
        // takes the latest record, whose intent is reused below both to build the camera and to
        // route its result back.
        ShadowActivity.IntentForResult toCamera = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup().get();
        camera.findViewById(R.id.btn_capture).performClick();
        ShadowActivity.IntentForResult toPreview = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(ImagePreviewActivity.class.getName(), toPreview.intent.getComponent().getClassName());
        // The captured path arrives as the first entry of the IMAGE_PATH string list. Its file
        // name must be IMG_, eight digits, an underscore, six digits and .jpg, and the file must
        // already be on disk.
        String taken = toPreview.intent.getStringArrayListExtra("IMAGE_PATH").get(0);
        assertTrue(new File(taken).getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(taken).exists());

        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, toPreview.intent).setup().get();
        // Idles the main looper so work the preview posted during setup finishes before apply is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        preview.findViewById(R.id.button_apply).performClick();
        // Delivers the preview's result to the camera under the intent that started the preview,
        // since results are not routed between activities automatically. The camera must then be
        // finishing.
        shadowOf(camera).receiveResult(toPreview.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(camera.isFinishing());
        // The same hop one level up: the camera's answer goes to the post screen under the intent
        // that started the camera.
        shadowOf(post).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        ((ViewGroup) post.findViewById(R.id.ll_pictures)).getChildAt(0).performClick();
        // Once a picture is in the first slot, tapping it starts a plain ACTION_VIEW activity
        // instead of the camera, and the viewed URI ends with the captured file name.
        Intent view = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith(new File(taken).getName()));
    }

    @Test
    public void aCroppedPictureIsWhatTheCameraAnswers() throws Exception {
        PostCreateActivity post = Robolectric.buildActivity(PostCreateActivity.class, new Intent()).setup().get();
        ((ViewGroup) post.findViewById(R.id.ll_pictures)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult toCamera = shadowOf(post).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup().get();
        camera.findViewById(R.id.btn_capture).performClick();
        ShadowActivity.IntentForResult toPreview = shadowOf(camera).getNextStartedActivityForResult();
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, toPreview.intent).setup().get();

        // The crop button starts uCrop for a result, and its input URI path must be the captured
        // file path from IMAGE_PATH.
        preview.findViewById(R.id.btn_crop).performClick();
        ShadowActivity.IntentForResult toCrop = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        assertEquals(toPreview.intent.getStringArrayListExtra("IMAGE_PATH").get(0),
                ((Uri) toCrop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        // uCrop writes the cropped picture where it was asked to and answers with that address.
        Uri cropped = toCrop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Only the file's existence at the output path matters; its three bytes are never checked.
        Files.write(new File(cropped.getPath()).toPath(), new byte[]{1, 2, 3});
        // The result intent carries only EXTRA_OUTPUT_URI, which is the address the preview reads
        // the cropped file from.
        shadowOf(preview).receiveResult(toCrop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        preview.findViewById(R.id.button_apply).performClick();
        shadowOf(camera).receiveResult(toPreview.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // The camera's answer under UPLOAD_MODEL lists the cropped file, not the originally
        // captured one, as its first entry.
        assertEquals(cropped.getPath(), shadowOf(camera).getResultIntent().getStringArrayListExtra("UPLOAD_MODEL").get(0));
    }
}
