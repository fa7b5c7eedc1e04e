/*
 * Static Android helpers for a chat screen: dp-to-pixel conversion, circular avatars and tinting,
 * file and URI handling, search-term highlighting, Spanish elapsed-time labels, and keyboard,
 * status bar and snackbar control. The static initializer reads density and screen data from
 * SijuApplication.appContext, so that context must be set before any member of ChatUtils is first
 * touched. screenSize, displayMetrics and hasHardwareKeyboard are shared mutable statics that
 * loadScreenInfo fills in. Most methods stand alone; saveToGallery hands off to scanMediaFile, and
 * showSnackbar takes its text color from ThemeColors.
 */
package com.elvotra.siju;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatUtils
{
    /* LAYOUT PROPERTIES */
    public static Point screenSize = new Point();
    /**
     * True only when the device reports a physical keyboard and that keyboard is currently
     * exposed, as set by loadScreenInfo.
     */
    public static boolean hasHardwareKeyboard;
    public static float density = 1;
    /**
     * Filled in place by loadScreenInfo; it keeps its default empty metrics if the window service
     * or display is unavailable.
     */
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    public static int defaultFontSize = 72;

    private static int minOffset = -10;

    /* MISC PROPS */
    public static int unusedCounter = 0;
    private static int tempCounter = 0;

    public static Integer cachedValue = null;

    static
    {
        // Runs once, on first use of ChatUtils; a null appContext at that moment makes class
        // initialization fail.
        density = SijuApplication.appContext.getResources().getDisplayMetrics().density;
        defaultFontSize = 72;
        loadScreenInfo();
    }

    public static int dpToPx(float dp)
    {
        // Otherwise the result is rounded up, so density 2.625 and 10dp give 26.25, which becomes
        // 27, and any small positive dp yields at least 1px.
        if (dp == 0) return 0;
        return (int) Math.ceil(density * dp);
    }

    /**
     * Clips a square bitmap to a circle and draws a 3px ring in the given color, on a canvas 8px
     * larger so there is a 4px margin on each side. The width alone sets the size. Any exception
     * returns the untouched source. The context is not used.
     */
    public static Bitmap toCircleBitmap(Bitmap source, Context context, int color)
    {
        try
        {
            int size = source.getWidth();

            int radius = Math.min(size / 2, size / 2);
            Bitmap canvasBitmap = Bitmap.createBitmap(size + 8, size + 8, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Canvas canvas = new Canvas(canvasBitmap);
            canvas.drawARGB(0, 0, 0, 0);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(size / 2 + 4, size / 2 + 4, radius, paint);
            // SRC_IN keeps source pixels only where the filled circle was drawn, which produces
            // the round crop.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, 4, 4, paint);
            // The transfer mode is reset so the ring stroke draws normally over the cropped image.
            paint.setXfermode(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(3);

            canvas.drawCircle(size / 2 + 4, size / 2 + 4, radius, paint);
            return canvasBitmap;
        }

        catch (Exception ignored) {}

        return source;
    }
    /**
     * On API 21+ the drawable is tinted through DrawableCompat. Older versions call mutate() first
     * so the SRC_IN color filter lands on this instance's own state. The same object is returned
     * so calls can be chained.
     */
    public static Drawable tintDrawable(Drawable drawable, int color)
    {
        //Tint the drawable with the given color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            DrawableCompat.setTint(drawable, color);
        }

        else
        {
            //Just simply apply a color filter on older devices
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        return drawable;
    }

    public static Uri getFileUri(Context context, File file)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            }
            else
            {
                return Uri.parse("file://" + file.getAbsolutePath());
            }
        }

        catch (NullPointerException ex)
        {
            return null;
        }
    }
    /**
     * Returns the first non-null URI among the ClipData items (API 19+). Otherwise it falls back
     * to getData(), which may itself be null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static Uri getIntentUri(Intent intent)
    {
        Uri uri = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            ClipData clipData = intent.getClipData();

            if (clipData != null)
            {
                int count = clipData.getItemCount();

                for (int i = 0; i < count; i++)
                {
                    uri = clipData.getItemAt(i).getUri();

                    if (uri != null)
                    {
                        return uri;
                    }
                }
            }
        }

        return intent.getData() != null ? intent.getData() : null;
    }

    /**
     * Colors every case-insensitive match of filter in text. Null text gives an empty Spannable,
     * and a null filter returns the text with no styling. The context is unused.
     */
    public static Spannable highlightText(Context context, int color, String filter, String text)
    {
        /* Highlight all case-insensitive literal occurrences of the filter */
        if(text != null)
        {
            Spannable spannedMessage = Spannable.Factory.getInstance().newSpannable(text);
            if(filter == null) return  spannedMessage;

            // Pattern.LITERAL treats the filter as plain text, so "a.b" matches only "a.b" and not
            // "axb".
            Matcher matcher = Pattern.compile(filter, Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(text);
            while(matcher.find())
            {
                spannedMessage.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // This span covers the whole text and is added again for each match, so a single
                // match is enough to make the entire message bold italic.
                spannedMessage.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, spannedMessage.length(), 0);
            }

            return spannedMessage;
        }

        return Spannable.Factory.getInstance().newSpannable("");
    }
    /**
     * Works like highlightText, except that bold is applied only to each matched range and only
     * when usePrimaryFont is true.
     */
    public static Spannable highlightTextWithStyle(Context context, int color, String filter, String text, boolean usePrimaryFont)
    {
        /* Highlight all case-insensitive literal occurrences of the filter */
        if(text != null)
        {
            Spannable spannedMessage = Spannable.Factory.getInstance().newSpannable(text);
            if(filter == null) return  spannedMessage;

            Matcher matcher = Pattern.compile(filter, Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(text);
            while(matcher.find())
            {
                spannedMessage.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if(usePrimaryFont) spannedMessage.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), 0);
            }

            return spannedMessage;
        }

        return Spannable.Factory.getInstance().newSpannable("");
    }

    /**
     * Decodes a drawable resource and writes it as a quality-100 JPEG named after the current
     * millisecond time. Returns the absolute path, or "" if opening or writing the file fails.
     */
    public static String saveResourceAsJpeg(Context ctx, int resourceId)
    {
        Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), resourceId);

        File saveFolder = new File(StorageUtils.getPhotosDirectory(ctx));
        // The return value is ignored; when the folder already exists this does nothing.
        saveFolder.mkdirs();

        String fileName = String.format("%d.jpg", System.currentTimeMillis());
        File outFile = new File(saveFolder, fileName);
        try
        {
            FileOutputStream out = new FileOutputStream(outFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            return outFile.getAbsolutePath();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Opens the path as given; ctx is not used. Missing or unreadable files are logged and yield
     * "".
     */
    public static String readFileText(Context ctx, String relativePath)
    {
        String text = "";

        try
        {
            File file = new File(relativePath);
            FileInputStream instream = new FileInputStream(file);
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));

            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = buffreader.readLine()) != null)
            {
                // readLine strips line breaks and none are added back, so "a\nb" comes back as
                // "ab".
                sb.append(line);
            }
            instream.close();
            return sb.toString();
        }
        catch (FileNotFoundException e)
        {
            // Handle File not Found.
            Log.e("login activity", "File not found: " + e.toString());
        }
        catch (IOException e)
        {
            // Error reading file contents
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return text;
    }


    /**
     * Builds a Spanish label that uses only the largest unit: "N min" under one hour, then "1
     * hora" or "N horas", then "1 día" or "N días". For example, 26 hours ago is 1 day with 2
     * hours left over, which gives "1 día"; 90 minutes ago gives "1 hora". Seconds are computed
     * but never shown.
     */
    public static String formatElapsedTime(Long messageTimestamp)
    {
        String timeUnit;
        // Measured against the system clock; a null timestamp throws when it is unboxed.
        long elapsed = System.currentTimeMillis() - messageTimestamp;

        // Days, hours, minutes and seconds are peeled off in turn, each by division followed by
        // taking the remainder.
        final long diasTranscurridos = elapsed / (24 * 60 * 60 * 1000);
        elapsed = elapsed % (24 * 60 * 60 * 1000);
        final long horasTranscurridos = elapsed / (60 * 60 * 1000);
        elapsed = elapsed % (60 * 60 * 1000);
        final long minutosTranscurridos = elapsed / (60 * 1000);
        elapsed = elapsed % (60 * 1000);
        final long segundosTranscurridos = elapsed / 1000;

        final String elapsedSummary = "diasTranscurridos: " + diasTranscurridos +
                " , horasTranscurridos: " + horasTranscurridos +
                " , minutosTranscurridos: " + minutosTranscurridos +
                " , segsTranscurridos: " + segundosTranscurridos;

        if (diasTranscurridos == 0)
        {
            // menos de un dia
            if (horasTranscurridos == 0)
            {
                //menos de una hora
                timeUnit = minutosTranscurridos + " min";
            }
            else if (horasTranscurridos == 1)
            {
                timeUnit = "1 hora";
            }
            else
            {
                //menos de un dia
                timeUnit = horasTranscurridos + " horas";
            }
        }
        else
        {
            //hace mas de un dia
            if(diasTranscurridos == 1)
            {
                timeUnit = "1 día";
            }
            else
            {
                timeUnit = diasTranscurridos + " días";
            }
        }

        return timeUnit;
    }
    /**
     * Decodes the image file and re-encodes it as a quality-100 JPEG, so a PNG comes back as JPEG
     * bytes without transparency. Returns "" when the file cannot be decoded.
     */
    public static String encodeImageToBase64(String imagePath)
    {
        File imgFile = new File(imagePath);

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(imgFile);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        Bitmap bm = BitmapFactory.decodeStream(fis);
        if (bm == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();

        // Base64.DEFAULT inserts line breaks into long output.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Returns the non-directory entries directly inside dir, without recursion. A missing dir or a
     * path that is not a directory gives an empty list.
     */
    public static List<File> listRegularFiles(File dir)
    {
        List<File> nonDirs = new ArrayList<>();

        File[] children = dir.listFiles();
        if (children == null)
        {
            // Either dir does not exist or is not a directory
        }
        else
        {
            for (File child : children)
            {
                if (!child.isDirectory())
                {
                    nonDirs.add(child);
                }
            }
        }

        return nonDirs;
    }

    /**
     * Refreshes the shared keyboard and display fields from the application context. The static
     * initializer calls it once; it is public, so callers can run it again. On any exception, or
     * when the window service or display is missing, earlier values stay in place.
     */
    public static void loadScreenInfo()
    {
        try
        {
            Configuration config = SijuApplication.appContext.getResources().getConfiguration();
            // A device whose keyboard exists but is slid shut or hidden counts as having no
            // hardware keyboard.
            hasHardwareKeyboard = config.keyboard != Configuration.KEYBOARD_NOKEYS && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;

            WindowManager wm = (WindowManager) SijuApplication.appContext.getSystemService(Context.WINDOW_SERVICE);
            if(wm == null) return;

            Display display = wm.getDefaultDisplay();
            if(display == null) return;

            display.getMetrics(displayMetrics);
            display.getSize(screenSize);
        }

        catch (Exception ignored) {}
    }

    /**
     * Hides the keyboard only when the input method is active and the activity has a focused view,
     * because the window token comes from that view.
     */
    public static void hideKeyboard(Activity context)
    {
        /* Hides the soft keyboard */
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm.isActive() && context.getCurrentFocus() != null) imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * True when the whole string parses as a base-10 long: "-12" passes, while "3.5", " 7", null
     * or any value beyond the long range fail.
     */
    public static boolean isNumeric(String number)
    {
        boolean isNumber = false;

        try
        {
            long d = Long.parseLong(number);
            isNumber = true;
        }
        catch (NumberFormatException ignored){}

        return isNumber;
    }

    /**
     * Below API 23 this does nothing. colorDark false replaces every system UI flag with
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark icons.
     */
    public static void setLightStatusBar(Activity activity, boolean colorDark)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (colorDark)
            {
                activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // This resets every system UI flag to 0, not only the light-status-bar bit.
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            }
            else
            {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }
    /**
     * Asks the media scanner to index the existing file so it appears in the gallery; the file is
     * neither copied nor moved. The success toast is shown once the broadcast has been sent. A
     * null path is ignored.
     */
    public static void saveToGallery(Context ctx, String imageAbsolutePath)
    {
        if(imageAbsolutePath == null) return;
        Uri imageUri = Uri.fromFile(new File(imageAbsolutePath));

        try
        {
            ChatUtils.scanMediaFile(imageUri);
            Toast.makeText(ctx, "Guardado en galería", Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            Toast.makeText(ctx, "Ocurrió un error guardando a la galería", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }
    /**
     * Sent through the application context, so no activity is needed. A null URI is ignored.
     */
    public static void scanMediaFile(Uri source)
    {
        if(source == null) return;
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(source);
        SijuApplication.appContext.sendBroadcast(scanFileIntent);
    }
    /**
     * Removes every character other than ASCII letters, dots and spaces, so "José_1 P." becomes
     * "Jos P." and accented letters are lost too. A null name throws. The context is unused.
     */
    public static String sanitizeName(Context context, String nombre)
    {
        /* Remueve caracteres especiales del nombre */
        return nombre.replaceAll("[^A-Za-z. ]+", "");
    }
    /**
     * A null view or an inactive input method means nothing happens, and any exception is
     * swallowed.
     */
    public static void hideKeyboardFromView(View view)
    {
        if(view == null) return;

        try
        {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(!imm.isActive()) return;

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception ignored) {}
    }
    /**
     * Below API 23 this does nothing. Otherwise FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS stays set so the
     * status bar color takes effect, unless both the requested color and the current navigation
     * bar color are black, in which case the flag is cleared.
     */
    public static void setStatusBarColor(AppCompatActivity activity, int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Window window = activity.getWindow();

            if (color == Color.BLACK && window.getNavigationBarColor() == Color.BLACK)
            {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            else
            {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }

            window.setStatusBarColor(color);
        }
    }

    /**
     * Shows a long snackbar on the container, with white text that may wrap to up to five lines.
     */
    public static void showSnackbar(String text, View container)
    {
        Snackbar snackbar = Snackbar.make(container, text, Snackbar.LENGTH_LONG).setDuration(Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ThemeColors.white);
        textView.setMaxLines(5);

        snackbar.show();
    }
    public static boolean isDarkColor(int color)
    {
        // Weighted brightness of 30% red, 59% green and 11% blue, on a scale of 0 to 255. For
        // #11c1ff: (17*30 + 193*59 + 255*11)/100 = 147, which is 200 or less, so the color counts
        // as dark; white gives 255 and does not.
        return (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100 <= 200;
    }
    /**
     * True only when both times fall on the same calendar day and share the same Calendar.HOUR_OF_DAY
     * value, with a minute difference below offsetMinutes. Times on either side of an hour
     * boundary never count as recent.
     */
    public static boolean isRecent(Long messageStamp, int offsetMinutes)
    {
        try
        {
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();

            c1.setTimeInMillis(messageStamp);
            c2.setTimeInMillis(System.currentTimeMillis());

            boolean mismoDia = c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
            if(mismoDia)
            {
                boolean mismaHora = c1.get(Calendar.HOUR_OF_DAY) == c2.get(Calendar.HOUR_OF_DAY);
                if(mismaHora)
                {
                    // For example, 10:05 to 10:12 gives 7, which is recent for an offset of 10. A
                    // stamp later than now gives a negative delta, which also counts as recent.
                    int deltaMinutos = c2.get(Calendar.MINUTE) - c1.get(Calendar.MINUTE);
                    return deltaMinutos < offsetMinutes;
                }
            }

            return false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }
    /**
     * Multiplies by the system density and truncates, whereas dpToPx uses the cached density and
     * rounds up: 10dp at density 2.625 gives 26 here and 27 there.
     */
    public static int toSystemPixels(int dp)
    {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) ((dp * density));
    }
    /**
     * Approximates minutes since the stamp from time of day alone; the dates are ignored, so a
     * stamp two days old at the current hour gives 0. For example, 9:50:00 to 10:05:00 gives hour
     * 1 and minute -45, which normalizes to 0:15 and returns 15. Across midnight, 23:00 to 01:00
     * gives hour -22, which rolls to 02:00 on the previous day and returns 120.
     */
    public static int getMinutesSince(Long messageStamp)
    {
        Calendar calento = Calendar.getInstance();
        calento.setTimeInMillis(messageStamp);

        Calendar actual = Calendar.getInstance();
        int horaActual = (actual.get(Calendar.HOUR_OF_DAY) - calento.get(Calendar.HOUR_OF_DAY));
        int minutoActual = (actual.get(Calendar.MINUTE) - calento.get(Calendar.MINUTE));
        int segundoActual = (actual.get(Calendar.SECOND) - calento.get(Calendar.SECOND));

        Calendar diferencia = Calendar.getInstance();
        // Calendar is lenient by default, so negative differences borrow from the next larger
        // field instead of throwing.
        diferencia.set(Calendar.HOUR_OF_DAY, horaActual);
        diferencia.set(Calendar.MINUTE, minutoActual);
        diferencia.set(Calendar.SECOND, segundoActual);

        return ((diferencia.get(Calendar.HOUR_OF_DAY) * 60) + diferencia.get(Calendar.MINUTE));
    }
    /**
     * Rewrites the locale of the given context's resource configuration in place, using a language
     * code such as "es". Text that is already on screen does not change.
     */
    public static void setLocale(Context ctx, String language)
    {
        Locale locale = new Locale(language);

        Resources res = ctx.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }
}
