package com.elvotra.siju.Camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvotra.siju.CameraUtils;

import java.util.List;

/**
 * SurfaceView that shows a camera's preview. On every surface change it reapplies the JPEG quality
 * and the largest allowed picture size.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{

    private SurfaceHolder holder;
    private Camera camera;
    private int jpegQuality;

    @SuppressWarnings("deprecation")
    public CameraPreview(Context context, Camera camera,int q) {
        super(context);
        this.camera = camera;
        holder = getHolder();
        jpegQuality = q;
        holder.addCallback(this);
        // Push buffers were required for camera preview on old platforms. Later platforms set this
        // type themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    // Encuentra la resolución mas alta que no supere los límites dados
    private Size findLargestPictureSize(int limitW, int limitH,Camera.Parameters parameters) {
        // Ties in pixel count keep the first size listed. The result is null when no size fits or
        // the list cannot be read. With limits 1920x1080 and sizes 4000x3000, 1920x1080 and
        // 1280x720, it picks 1920x1080.
        Size ret= null;
        try {

            List<Size> sizes = parameters.getSupportedPictureSizes();
            for (Size s : sizes) {
                // find the largest size smaller or equal than limitW x limitH
                if (s.width<=limitW && s.height<=limitH) {
                    if (ret==null) {
                        ret = s;
                    } else {
                        int oldP = ret.width*ret.height;
                        int newP = s.width*s.height;
                        if (newP<=oldP) continue;
                        ret = s;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return ret;
    }


    public void restartPreview(Camera cam, int q) {

        // The quality is stored before the surface check, so a later surfaceChanged still uses it.
        jpegQuality = q;
        if (holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // The preview is stopped on the previous camera before setCamera swaps it.
            camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        setCamera(cam);
        // start preview with new settings
        try {
            Camera.Parameters parameters = camera.getParameters();

            // If picSize is null, the exception skips setParameters and the camera keeps its
            // current settings.
            Size picSize = findLargestPictureSize(CameraUtils.previewWidthHigh, CameraUtils.previewHeightHigh, parameters);

            parameters.setJpegQuality(q);
            parameters.setPictureSize(picSize.width, picSize.height); //Tamaño de la foto
            if(CameraUtils.isSamsung()) {
                // On Samsung devices the preview size is forced to the video dimensions.
                parameters.setPreviewSize(CameraUtils.videoWidth, CameraUtils.videoHeight);
            }
            camera.setParameters(parameters);

        } catch (Exception ex) {
        }

        // This runs in a separate try so the preview starts even if the parameters were rejected.
        try {

            camera.setPreviewDisplay(holder);
            camera.startPreview();

        } catch (Exception e){
            Log.d(VIEW_LOG_TAG, "Error starting camera preview: " + e.getMessage());
        }
    }


    /**
     * Toma la cámara actual para mostrarla en el SurfaceView
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }


    /*
     * Si hay un cambio en el SurfaceView
     * debemos detener y volver a iniciar la vista previa
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged always follows surfaceCreated, so the preview started there is restarted
        // with these settings.
        restartPreview(camera, jpegQuality);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {

            if (camera != null) {
                // SurfaceView skips onDraw by default. This turns drawing back on.
                this.setWillNotDraw(false);
                camera.setPreviewDisplay(holder);
                camera.startPreview();

            }
        } catch (Exception ex) {
        }
    }

    /**
     * The camera is neither stopped nor released here; its owner must do that.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
