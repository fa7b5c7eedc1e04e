/*
 * Full-screen preview that shows either one image URI or a list of image files, lets the user crop
 * the first file, and returns the chosen image to the caller. The static launchers pack the extras
 * and start the activity with request code 30. onCreate reads those extras, binds the views, and
 * loads either the URI or the paths. The apply button hands back the URI or the path list through
 * setResult, while the back button closes without a result. Cropping goes out to uCrop and comes
 * back through onActivityResult, which swaps the path list for the cropped file. The path list,
 * size text, capture flag and action type are saved and read back when the activity is recreated.
 */
package com.elvotra.siju.Camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvotra.siju.FileSizes;
import com.elvotra.siju.R;
import com.elvotra.siju.StorageUtils;
import com.wang.avi.AVLoadingIndicatorView;
import com.yalantis.ucrop.UCrop;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;

public class ImagePreviewActivity extends AppCompatActivity {

    private final String TAG = ImagePreviewActivity.class.getSimpleName();
    private ImageViewTouch imageView;
    private TextView sizeText;
    private FloatingActionButton applyButton;
    private ArrayList<String> imagePaths;
    private boolean isWebmFlag = false;
    /**
     * Read from the IS_WEBM extra; when true, the apply button skips the media scan.
     */
    private boolean isWebm = false;
    /**
     * True unless the activity was launched with the profile-image action; it picks the send icon
     * instead of the check icon for the apply button.
     */
    private boolean forSend;
    private boolean forCamera;
    private Uri imageUri;
    /**
     * Formatted size shown in sizeText, kept so it can be saved and shown again after recreation;
     * it is reset to "0" when a result is returned.
     */
    private String fileSize = "0";
    private boolean isCapture;
    private boolean darkTheme;
    /**
     * Read from the PREVIEW_IMAGE extra; after recreation the image is reloaded only when this
     * equals 1.
     */
    private int actionType;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * Asks the media scanner to index only the first path. It does nothing when there are no paths
     * and swallows any failure.
     */
    private void scanMediaFile() {
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            if (imagePaths != null && imagePaths.size() > 0) {
                File f = new File(imagePaths.get(0));
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            }
        } catch (Exception e) {
        }
    }


    /**
     * The URI travels as a string extra because onCreate parses it back with Uri.parse; the caller
     * gets the result in its own onActivityResult with request code 30.
     */
    public static void launchWithUri(Activity ctx, String action, Uri imageUri, boolean darkTheme) {
        Intent previewIntent = new Intent(ctx, ImagePreviewActivity.class);
        previewIntent.setAction(action);
        previewIntent.putExtra("IMAGE_URI", imageUri.toString());
        previewIntent.putExtra("IS_DARK_THEME", darkTheme);
        previewIntent.putExtra("IS_FOR_SEND", !action.equals("com.elvotra.siju.actions.profile_image"));
        ctx.startActivityForResult(previewIntent, 30);
    }

    /**
     * Same as launchWithUri but passes a list of file paths. IS_CAPTURA is not set here, so
     * isCapture is false and the back button deletes these files.
     */
    public static void launchWithPaths(Activity ctx, String action, ArrayList<String> imagePaths, boolean darkTheme) {
        Intent previewIntent = new Intent(ctx, ImagePreviewActivity.class);
        previewIntent.setAction(action);
        previewIntent.putExtra("IMAGE_PATH", imagePaths);
        previewIntent.putExtra("IS_DARK_THEME", darkTheme);
        previewIntent.putExtra("IS_FOR_SEND", !action.equals("com.elvotra.siju.actions.profile_image"));
        ctx.startActivityForResult(previewIntent, 30);
    }

    /**
     * Returns the URI as a string under URI_IMAGEN_FINAL, then clears the local path list and size
     * before closing.
     */
    private void finishWithUri(Uri result) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("URI_IMAGEN_FINAL", result.toString());
        setResult(Activity.RESULT_OK, returnIntent);
        imagePaths = new ArrayList<>();
        fileSize = "0";
        finish();
    }

    /**
     * The extra is filled from the argument before the field is replaced by a new empty list, so
     * the returned list keeps its entries.
     */
    private void finishWithPaths(ArrayList<String> imagePaths) {
        Intent returnIntent = new Intent();
        returnIntent.putStringArrayListExtra("PATH_IMAGEN_FINAL", imagePaths);
        setResult(Activity.RESULT_OK, returnIntent);
        this.imagePaths = new ArrayList<>();
        fileSize = "0";
        finish();
    }

    /**
     * Glide loads the image asynchronously and falls back to the error icon, but the indicator is
     * hidden and the apply button shown at once, not when loading ends. The size is read from the
     * file at the URI's path; if no file exists there, File.length gives 0.
     */
    private void loadUriImage() {
        Glide.with(this).load(imageUri).error(R.drawable.ic_image_black_24dp).into(imageView);
        loadingIndicator.hide();
        imageView.setVisibility(View.VISIBLE);
        applyButton.show();
        fileSize = imageUri == null ? "0B" : FileSizes.formatFileSize(this, new File(imageUri.getPath()).length());
        sizeText.setText(fileSize);
    }

    /**
     * Only the first image is displayed, but the byte lengths of all paths are summed, and a
     * missing file adds 0. With three paths the text reads "3 imágenes ( size )"; with one path it
     * shows only the size.
     */
    private void loadImagePaths(ArrayList<String> imagePaths) {
        Glide.with(this).load(imagePaths.get(0)).into(imageView);
        // Calcular el total de las fotos, para mostrarlo
        long totalBytes = 0;
        for (int i = 0; i < imagePaths.size(); i++) {
            File file = new File(imagePaths.get(i));
            totalBytes += file.length(); //leemos bytes
        }

        loadingIndicator.hide();
        imageView.setVisibility(View.VISIBLE);

        applyButton.show();
        fileSize = FileSizes.formatFileSize(this, totalBytes);
        if (imagePaths.size() > 1)
            sizeText.setText(imagePaths.size() + " imágenes ( " + fileSize + " )");
        else
            sizeText.setText(fileSize);
    }

    /**
     * A successful crop replaces the list with the single path of uCrop's output file. Any other
     * result reloads the current list, so the view and the size text are refreshed either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            String path = StorageUtils.getPathFromUri(ImagePreviewActivity.this, resultUri);
            imagePaths = new ArrayList<String>();
            imagePaths.add(path);
        }

        loadImagePaths(imagePaths);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.preview_imagen);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Se extrae el Bundle Que contiene la información acerca de si es imagen o video junto con el Path
        Bundle data = getIntent().getExtras();
        // Without extras the layout stays blank: no image is loaded and no button gets a listener.
        if (data == null) {
            return;
        }
        isWebm = data.getBoolean("IS_WEBM");
        darkTheme = data.getBoolean("IS_DARK_THEME");
        forSend = data.getBoolean("IS_FOR_SEND");
        forCamera = data.getBoolean("ISFORCAMERA");
        isCapture = data.getBoolean("IS_CAPTURA");
        boolean onlyPreview = data.getBoolean("ONLY_PREVIEW");
        // Either IMAGE_PATH or IMAGE_URI may be present; if both are, the URI is the one shown and
        // returned.
        imagePaths = data.getStringArrayList("IMAGE_PATH");
        String imageUriString = data.getString("IMAGE_URI");
        if (imageUriString != null) {
            imageUri = Uri.parse(imageUriString);
        }
        actionType = data.getInt("PREVIEW_IMAGE");

        RelativeLayout layout = findViewById(R.id.background);
        layout.setBackgroundColor(darkTheme ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white2));

        FrameLayout bottomToolbar = findViewById(R.id.bottom_toolbar);
        ImageButton backButton = findViewById(R.id.btn_back);
        backButton.setColorFilter(darkTheme ? getResources().getColor(android.R.color.white) :
                getResources().getColor(android.R.color.black));
        imageView = findViewById(R.id.ivCameraFullPhoto);
        sizeText = findViewById(R.id.txtSize);
        applyButton = findViewById(R.id.button_apply);
        sizeText.setText("");
        // Apply stays hidden and the indicator visible until loadUriImage or loadImagePaths runs.
        applyButton.hide();

        loadingIndicator = findViewById(R.id.loading);

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        loadingIndicator.show();

        // if URI is set, raw Uri is used
        if (imageUri != null) {
            loadUriImage();
        } else if (imagePaths != null && imagePaths.size() > 0) {
            loadImagePaths(imagePaths);
        } else {
            // finish only schedules closing, so the rest of onCreate still runs and the listeners
            // below are still set.
            finish();
        }

        applyButton.setImageDrawable(ContextCompat.getDrawable(this, forSend ? R.drawable.ic_siju_icon_chat_enviar_white :
                R.drawable.ic_siju_icon_chat_palomita_white));
        applyButton.setColorFilter(darkTheme ? ContextCompat.getColor(this, android.R.color.black) :
                ContextCompat.getColor(this, android.R.color.white));

        // INVISIBLE rather than GONE keeps the toolbar's space, so the image area does not move in
        // preview-only mode.
        bottomToolbar.setVisibility(onlyPreview ? View.INVISIBLE : View.VISIBLE);

        // Se define el evento onClick para el boton de aplicar de la imagen
        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The new file is handed to the media scanner only for camera captures that are
                // not WebM.
                if (!isWebm && forCamera && isCapture) {
                    scanMediaFile();
                }

                // A URI result takes precedence over the path list.
                if (imageUri != null) {
                    finishWithUri(imageUri);
                } else {
                    finishWithPaths(imagePaths);
                }
            }
        });

        // The crop button opens uCrop on the first picture; onActivityResult takes the cropped file.
        View cropButton = findViewById(R.id.btn_crop);
        // Shown only when a path list came in, since cropping always starts from its first path.
        cropButton.setVisibility(imagePaths != null ? View.VISIBLE : View.GONE);
        cropButton.setOnClickListener(view -> {
            File source = new File(imagePaths.get(0));
            // The crop is written to a sibling file, so /dir/a.jpg becomes /dir/CROP_a.jpg; the
            // result arrives in onActivityResult under UCrop.REQUEST_CROP.
            UCrop.of(Uri.fromFile(source), Uri.fromFile(new File(source.getParent(), "CROP_" + source.getName()))).start(this);
        });

        // Se define el evento onClick para el boton de regresar
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imagePaths != null) {

                    // Las imagenes que no vienen de una captura se borran al regresar
                    if (!isCapture) {
                        for (int i = 0; i < imagePaths.size(); i++) {
                            try {
                                File file = new File(imagePaths.get(i));
                                // A failed delete is silently skipped, since File.delete reports
                                // failure by returning false.
                                file.delete();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                // Apply is disabled and the list emptied before closing, so no result carries the
                // paths that may have just been deleted.
                applyButton.setEnabled(false);
                imagePaths = new ArrayList<>();
                finish();
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


        // This runs after onCreate, so the views are already bound; the saved list replaces the
        // one taken from the intent.
        imagePaths = savedInstanceState.getStringArrayList("viewimage");
        actionType = savedInstanceState.getInt("actiontype");
        isCapture = savedInstanceState.getBoolean("IS_CAPTURA");
        fileSize = savedInstanceState.getString("SIZE");

        if (isWebmFlag) {
            loadingIndicator.hide();
        } else {
            if (imageView != null && imagePaths != null) {
                loadingIndicator.show();
                if (imagePaths.size() > 0) {
                    if (actionType == 1) {

                        if (isCapture) {
                            // Captures load the first path directly; other sources load the first
                            // path as a bitmap.
                            Glide.with(ImagePreviewActivity.this).load(imagePaths.get(0)).into(imageView);
                        } else {
                            Glide.with(ImagePreviewActivity.this).load(imagePaths.get(0)).asBitmap().into(imageView);
                        }

                        // Shows the saved size text instead of recomputing it from the files.
                        sizeText.setText(fileSize);
                        loadingIndicator.hide();

                        imageView.setVisibility(View.VISIBLE);
                    }
                } else {

                    // An empty saved list leaves nothing to show, so an error dialog is shown and
                    // closes the activity when confirmed.
                    loadingIndicator.hide();

                    new MaterialDialog.Builder(ImagePreviewActivity.this)
                            .title(R.string.Information)
                            .content(R.string.error_loading_image)
                            .positiveText(R.string.OK)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onRestoreInstanceState. Saving IS_CAPTURA keeps
        // the back button from deleting captured files after recreation.
        outState.putStringArrayList("viewimage", imagePaths);
        outState.putBoolean("IS_WEBM", isWebmFlag);
        outState.putBoolean("IS_CAPTURA", isCapture);
        outState.putString("SIZE", fileSize);
        outState.putInt("actiontype", actionType);
        super.onSaveInstanceState(outState);
    }
}
