/*
 * Records short AMR-NB voice clips from the microphone into the app cache and can copy a finished
 * clip to external storage. startRecording prepares and starts a MediaRecorder on a separate
 * thread, which reports through RecordingCallback. stopRecording stops it, measures the file and
 * deletes clips under 1024 bytes. lessThanSecond and stopRequested let a short press or a stop
 * that arrives before the worker starts the recorder discard the clip instead. filePath names the
 * current clip, and deleteRecording and saveRecording act on it.
 */
package com.elvotra.siju;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordingManager {

    /**
     * Passed to setMaxDuration; once it is reached, MediaRecorder ends the recording by itself.
     */
    private static int MAX_DURATION_MS = 3 * 60 * 1000; // 3 minutos

    private String tag = RecordingManager.class.getSimpleName();
    private MediaRecorder recorder;
    protected Context context;
    /**
     * Set by markLessThanSecond and cleared by stopRecording, or by recordToFile once it has acted
     * on it.
     */
    boolean lessThanSecond = false;
    /**
     * Set when stopRecording finds no recorder yet, so the worker releases the recorder instead of
     * starting it; startRecording clears it.
     */
    private boolean stopRequested = false;
    private String sizeText; //Tamaño de la grabación
    private String filePath; //path del archivo donde se guardará la grabación
    private RecordingCallback callback;


    protected RecordingManager(Context context, RecordingCallback callback) {
        this.context = context;
        this.sizeText = "";
        this.filePath = "";
        this.callback = callback;
    }

    public static RecordingManager create(Context context, RecordingCallback callback) {
        return new RecordingManager(context, callback);
    }

    /**
     * Starts the messaging controller's handler thread, then names a cache file after a
     * millisecond timestamp so back-to-back clips get distinct names. The file itself is written
     * later by MediaRecorder.
     */
    private File createCacheFile(){
        MessagingController controller = MessagingController.getInstance(context, AppSettings.getInstance(context));
        controller.startHandlerThread(
                context,
                null
        );

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());

        File cache = new File(context.getCacheDir().getAbsolutePath(), "REC_" + timeStamp + ".amr");

        return cache;
    }

    /**
     * Returns null unless external storage is mounted; otherwise returns a timestamped path in the
     * recordings directory, not yet created.
     */
    private File createExternalFile(){
        File file = null;
        String external_state = Environment.getExternalStorageState();
        if(!external_state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        file=new File(StorageUtils.getRecordingDirectory()+File.separator+"REC_"+ timeStamp +".amr");

        return  file;
    }

    String getSizeText(){
        return this.sizeText;
    }

    /**
     * Runs on the worker thread: it sets up 8 kHz mono AMR-NB, prepares, then starts unless a
     * short press or stop arrived meanwhile. Being synchronized with stopRecording, no stop can
     * run between prepare and the start check.
     */
    private synchronized void recordToFile(File fichero){

        try {
            Log.d(tag, "startRecording");

            this.filePath = fichero.getAbsolutePath();

            recorder = new MediaRecorder();

            //fijar la duración máxima de la grabación
            recorder.setMaxDuration(MAX_DURATION_MS);

            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(8000);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(filePath);

            // If setup or prepare throws, the partial file is deleted and the recorder released.
            recorder.prepare();
        } catch (Exception ex) {
            ex.printStackTrace();
            deleteRecording();
            recorder.release();
            return;
        }

        try {
            if(!lessThanSecond && !stopRequested) {
                Log.d(tag, "startingRecording");
                recorder.start();
                if(this.callback != null){
                    this.callback.onRecordingStarted();
                }
            }else{
                Log.d(tag, "lessThanSecondRecording");
                lessThanSecond = false;
                recorder.release();
                // recorder is nulled here only when a stop was requested; after a short press
                // alone it stays set.
                if(stopRequested){
                    recorder = null;
                }
                deleteRecording();
                if(this.callback != null){
                    this.callback.onRecordingTooShort();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            recorder.release();
            deleteRecording();
        }

    }

    /**
     * Runs recordToFile on a new thread named after this class, so preparing the recorder does not
     * block the caller.
     */
    public void startRecordingInBackground(final File fichero){
        Thread thiread = new Thread(new Runnable() {
            @Override
            public void run(){
                recordToFile(fichero);
            }
        }, RecordingManager.class.getSimpleName());
        thiread.start();
    }

    /**
     * Resets the clip state, then hands a new cache file to the worker thread. If a recorder is
     * still held, it is only released and this call records nothing.
     */
    void startRecording(){
        Log.d(tag, "startRecording");
        this.sizeText = "";
        this.filePath = "";
        this.stopRequested = false;
        try {
            if(recorder != null){
                recorder.release();
                deleteRecording();
                return;
            }

            File cache_file = createCacheFile();
            if(cache_file == null){
                recorder.release();
                deleteRecording();
                return;
            }

            startRecordingInBackground(cache_file);

        } catch (Exception ex) {
            Log.d(tag, "Exception");
            ex.printStackTrace();
            recorder.release();
            deleteRecording();
        }
    }

    /**
     * Flags a press too short to keep; this has effect only if it lands before the worker reaches
     * its start check.
     */
    public void markLessThanSecond(){
        Log.d(tag, "setlessThanSecond");
        lessThanSecond = true;
    }

    /**
     * Size is read after stop, once the file is complete. A file under 1024 bytes is deleted,
     * though sizeText still shows its size. The recorder is cleared on every path, so the next
     * start creates a fresh one.
     */
    synchronized void stopRecording() {

        lessThanSecond = false;
        // No recorder may mean the worker is still preparing, so the request is left for it to act
        // on.
        if (recorder == null) {
            stopRequested = true;
        }
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws when no valid audio was captured, for example a stop
                // right after start; the catch then deletes the file.
                recorder.stop();
                recorder.release();
            } catch (Exception ex) {
                ex.printStackTrace();
                recorder.release();
                lessThanSecond = false;
                deleteRecording();
            }
            File f = new File(this.filePath);
            if(f.exists()){
                long size = f.length();
                // For example, 30,000 bytes gives 30,000 / 102 = 294, then 29.4KB.
                this.sizeText = FileSizes.formatFileSize(context, size);
                Log.d(tag, "size "+size);
                if(size < 1024){
                    deleteRecording();
                }
            }
            recorder = null;
        }
    }

    /**
     * Copies the current clip to external storage and returns the new path, or an empty string
     * when storage is unmounted or the copy throws.
     */
    public String saveRecording(){
        File file = null;
        String absolute = "";

        file = createExternalFile();

        try {
            FileUtils.copyFile(new File(this.filePath), file);
            if(file != null) {
                absolute = file.getAbsolutePath();
                return absolute;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return absolute;
    }

    /**
     * Deletes the file at filePath if it exists; the result of delete is ignored.
     */
    void deleteRecording(){
        Log.d(tag, "deleteFileRecording");
        File file = new File(this.filePath);
        if (file.exists()) {
            try{
                file.delete();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both callbacks run on the recording worker thread, so any UI work must be posted to the main
     * thread.
     */
    public interface RecordingCallback {
        void onRecordingStarted();
        void onRecordingTooShort();
    }
}
