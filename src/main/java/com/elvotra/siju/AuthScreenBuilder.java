package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.hbb20.CountryCodePicker;
import com.elvotra.siju.stickers.emoji.EmojiTextView;

import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Builds the authentication screens in code, view by view, inside a LinearLayout the caller
 * supplies. Each show method first empties that container, so calling one again replaces the
 * screen instead of adding a second one. Views get fixed resource ids such as ll_content, ll_btns,
 * line_error, btn_ok and the input ids. Only one screen is in the container at a time, so those
 * ids do not collide between screens.
 */
public class AuthScreenBuilder {

/**
 * Agrega una opción a la vista de opciones.
 *
 * @param context El contexto de la aplicación.
 * @param containerLayout La vista de opciones donde se agregará la opción.
 * @param id El ID de la opción.
 * @param title El título de la opción.
 * @param textColor El color del texto de la opción.
 * @param clickListener El listener de clic para la opción.
 * @param touchListener El listener de toque para la opción.
 */
public static void addOptionRow(final Context context, final LinearLayout containerLayout, final int id, final String title, final int textColor,
        final View.OnClickListener clickListener,
        final View.OnTouchListener touchListener) {
    // Sizes are given in dp and converted to pixels for the current density, and the cast
    // truncates. At density 2.75 the 40 dp margin becomes 110 px and the 5 dp margin becomes 13 px
    // (13.75 cut down).
    final int OPTION_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
    final int IMAGE_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
    final int IMAGE_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

    // The row is wrapped in a vertical layout whose CENTER gravity centers it horizontally inside
    // the vertical parent, whatever the parent's width.
    LinearLayout textViewLayout = new LinearLayout(context);
    textViewLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams ll0Params = new LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ll0Params.gravity = Gravity.CENTER;
    textViewLayout.setLayoutParams(ll0Params);
    containerLayout.addView(textViewLayout);

    LinearLayout optionLayout = new LinearLayout(context);
    optionLayout.setClickable(true);
    optionLayout.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The 40 dp margins sit outside the tappable row, so that space is not part of the click area.
    optionParams.setMargins(0, OPTION_MARGIN, 0, OPTION_MARGIN);
    optionLayout.setLayoutParams(optionParams);
    // The id goes on the tappable row, not on the wrapper, so a lookup by this id returns the view
    // that carries the listeners.
    optionLayout.setId(id);
    optionLayout.setOnClickListener(clickListener);
    // A null touchListener falls back to the press animation. A caller that passes its own
    // listener gets no animation unless that listener plays one.
    if (touchListener == null) {
        optionLayout.setOnTouchListener((view, event) -> animateTouch(context, view, event));
    } else {
        optionLayout.setOnTouchListener(touchListener);
    }
    textViewLayout.addView(optionLayout);

    final TextView textView = new TextView(context);
    textView.setLayoutParams(new LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    textView.setText(title);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    textView.setTextColor(textColor);
    optionLayout.addView(textView);

    // The custom font must be applied before the bold style. setTypeface(getTypeface(), BOLD)
    // derives bold from the current typeface, so reversing these lines would let the font call
    // replace the bold typeface.
    CalligraphyUtils.applyFontToTextView(context, textView, "fonts/MyriadPro-Regular.ttf");
    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

    // The arrow is 20 dp square with 5 dp on every side, so it takes 30 dp next to the title.
    final ImageView imageView = new ImageView(context);
    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
    IMAGE_SIZE, IMAGE_SIZE);
    imageParams.setMargins(IMAGE_MARGIN, IMAGE_MARGIN, IMAGE_MARGIN, IMAGE_MARGIN);
    imageView.setLayoutParams(imageParams);
    // The arrow is set as a background, so the drawable is stretched to the 20 dp box rather than
    // placed by a scale type.
    imageView.setBackgroundResource(R.drawable.ic_siju_icon_flechatras);
    optionLayout.addView(imageView);
}

    /**
     * Esta función se encarga de mostrar una pantalla donde se le pide al usuario que verifique su código de verificación.
     *
     * @param context           El contexto de la aplicación
     * @param containerLayout   La vista de contenedor principal
     * @param title             El título de la pantalla
     * @param message           El mensaje de la pantalla
     * @param nextClickListener El listener para el botón de siguiente
     * @param timeout           El tiempo de espera para el botón de reenvío
     * @param resendClickListener El listener para el botón de reenvío
     * @param touchListener    El listener para el botón de siguiente
     */
    public static void showCodeVerification(final Context context, final LinearLayout containerLayout,
                                               final String title, final Spannable message,
                                               final View.OnClickListener nextClickListener,
                                               final int timeout, final View.OnClickListener resendClickListener,
                                               final View.OnTouchListener touchListener) {
        // Eliminamos todas las vistas anteriores
        containerLayout.removeAllViews();

        // Definimos el padding superior
        final int BOTTOM_PADDING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, context.getResources().getDisplayMetrics());

        // Creamos la vista de contenido
        final LinearLayout contentLayout = new LinearLayout(context);
        // Establecemos el ID de la vista de contenido
        contentLayout.setId(R.id.ll_content);
        // Establecemos el tamaño de la vista de contenido
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Establecemos la orientación de la vista de contenido
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Establecemos el padding de la vista de contenido
        contentLayout.setPadding(0, BOTTOM_PADDING, 0, 0);
        // Añadimos la vista de contenido al contenedor principal
        containerLayout.addView(contentLayout);

        // Creamos la vista de botones
        final RelativeLayout buttonLayout = new RelativeLayout(context);
        // Establecemos el ID de la vista de botones
        buttonLayout.setId(R.id.ll_btns);
        // Establecemos el tamaño de la vista de botones
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // La vista de botones debe estar debajo de la vista de contenido
        buttonParams.addRule(RelativeLayout.BELOW, R.id.ll_content);
        // La vista de botones debe estar alineada al final del contenedor principal
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Establecemos el tamaño de la vista de botones
        buttonLayout.setLayoutParams(buttonParams);
        // Añadimos la vista de botones al contenedor principal
        containerLayout.addView(buttonLayout);

        // Añadimos el encabezado a la vista de contenido
        addHeader(context, contentLayout, title);

        // Definimos constantes para el tamaño de los botones
        final int BUTTON_PADDING_LEFT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        // BUTTON_PADDING_RIGHT is also the top and bottom padding of the code field, so changing
        // it changes that field's height too.
        final int BUTTON_PADDING_RIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        final int SPACING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        final int BUTTON_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
        // PADDING_RESEND is reused as the error line's padding and the message's top padding, not
        // only for the resend button.
        int PADDING_RESEND = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        // Definimos el color de fondo de la vista de contenido
        contentLayout.setBackgroundColor(ThemeColors.white);

        // Creamos un TextView para mostrar el mensaje
        final TextView messageTextView = new TextView(context);
        // Establecemos el padding del TextView
        messageTextView.setPadding(ChatUtils.dpToPx(20), PADDING_RESEND, ChatUtils.dpToPx(20), ChatUtils.dpToPx(10));
        // Establecemos el tamaño del TextView
        messageTextView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Establecemos el tamaño del texto del TextView
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Establecemos el color del texto del TextView
        messageTextView.setTextColor(ThemeColors.gray5);
        // Establecemos la gravedad del texto del TextView
        messageTextView.setGravity(Gravity.CENTER);
        // The Spannable is set as it is, so its styling spans are kept.
        messageTextView.setText(
                message
        );
        // Añadimos el TextView a la vista de contenido
        contentLayout.addView(messageTextView);

        // Creamos un TextView para mostrar el error de código
        final TextView errorTextView = new TextView(context);
        // Establecemos el padding del TextView
        errorTextView.setPadding(PADDING_RESEND, PADDING_RESEND,PADDING_RESEND , PADDING_RESEND);
        // Establecemos el tamaño del TextView
        errorTextView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Establecemos el tamaño del texto del TextView
        errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Establecemos el color del texto del TextView
        errorTextView.setTextColor(ThemeColors.red);
        // Establecemos la gravedad del texto del TextView
        errorTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Establecemos el ID del TextView
        errorTextView.setId(R.id.line_error);
        // Añadimos el TextView a la vista de contenido
        contentLayout.addView(errorTextView);
        // El TextView queda invisible hasta que haya un error
        errorTextView.setVisibility(View.INVISIBLE);
        // Aplicamos la tipografía al TextView
        CalligraphyUtils.applyFontToTextView(context, errorTextView, "fonts/MyriadPro-Regular.ttf");

        // Creamos un RelativeLayout para contener el input del código
        final RelativeLayout codeLayout = new RelativeLayout(context);
        // Establecemos el color de fondo del layout
        codeLayout.setBackgroundColor(ThemeColors.gray8);
        // Establecemos el tamaño del layout
        LinearLayout.LayoutParams codeLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        codeLayoutParams.setMargins(0, BUTTON_MARGIN, 0, BUTTON_MARGIN);
        codeLayout.setLayoutParams(codeLayoutParams);

        // Creamos un EditText para que el usuario ingrese el código
        final EditText codeInput = new EditText(context);
        // Establecemos el padding del EditText
        codeInput.setPadding(BUTTON_PADDING_LEFT, BUTTON_PADDING_RIGHT, BUTTON_PADDING_RIGHT, BUTTON_PADDING_RIGHT);
        // Establecemos el tamaño del EditText
        RelativeLayout.LayoutParams codeInputParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // btn_resend exists only when a resend listener is given. Without that sibling the rule
        // has no anchor and the field keeps the full width.
        codeInputParams.addRule(RelativeLayout.START_OF, R.id.btn_resend);
        codeInput.setLayoutParams(codeInputParams);
        // Establecemos el ID del EditText
        codeInput.setId(R.id.input_code);
        // Establecemos el tamaño del texto del EditText
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Establecemos el color de fondo del EditText
        codeInput.setBackgroundColor(ThemeColors.gray8);
        // Establecemos el color del texto del EditText
        codeInput.setTextColor(ThemeColors.gray5);
        // Establecemos el hint del EditText
        codeInput.setHint(R.string.code);
        // Establecemos el color del hint del EditText
        codeInput.setHintTextColor(ThemeColors.grayLighter);
        // Establecemos el tipo de entrada del EditText
        codeInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // Establecemos la gravedad del texto del EditText
        codeInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Añadimos el EditText al layout
        codeLayout.addView(codeInput);
 // The resend button and its countdown are built only for a non-null listener. Without one,
 // timeout is never read.
 if (resendClickListener != null) {

            // Creamos un TextView para mostrar el botón de resend
            final TextView resendButton = new TextView(context);
            // Establecemos el padding del TextView
            resendButton.setPadding(ChatUtils.dpToPx(5),ChatUtils.dpToPx(5), ChatUtils.dpToPx(20) , ChatUtils.dpToPx(5));
            // Establecemos el tamaño del TextView
            RelativeLayout.LayoutParams resendButtonParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The button is pinned to the end and centered vertically, so the code field, placed
            // START_OF this id, ends where the button begins.
            resendButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            resendButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            resendButton.setLayoutParams(resendButtonParams);

            // Establecemos el tamaño del texto del TextView
            resendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // Establecemos la gravedad del texto del TextView
            resendButton.setGravity(Gravity.END);
            
            // Establecemos el ID del TextView
            resendButton.setId(R.id.btn_resend);
            // Establecemos el color de fondo del TextView
            resendButton.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            // Establecemos el texto del TextView
            resendButton.setText("Reenviar código");
            // Establecemos el alpha del TextView
            resendButton.setAlpha(0.5f);
            // Establecemos el listener del TextView
            resendButton.setOnClickListener(resendClickListener);
            // Establecemos el clickable del TextView
            resendButton.setClickable(false);
            // Añadimos el TextView al layout
            codeLayout.addView(resendButton);

            // Creamos un CountDownTimer para la cuenta regresiva del reenvío
            new CountDownTimer(timeout * 1000, 1000) {
                // The timer runs timeout * 1000 ms with one tick per second, so timeout 60 gives
                // 60000 ms. A timeout of 0 or less goes straight to onFinish. The product is int
                // arithmetic, so a timeout above 2147483 overflows. Each tick sets the label color
                // to dark gray, and onFinish switches it to the accent color.
                @Override
                public void onTick(final long millisUntilFinished) {
                    // Establecemos el color del texto del TextView
                    resendButton.setTextColor(context.getResources().getColor(R.color.dark_gray));
                    // Establecemos el texto del TextView
                    resendButton.setText("Reenviar código " + String.format("%d sec", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                // onFinish restores the plain label without the seconds suffix.
                @Override
                public void onFinish() {
                    // Establecemos el texto del TextView
                    resendButton.setText("Reenviar código");
                    // Establecemos el color del texto del TextView
                    resendButton.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    resendButton.setClickable(true);
                }
            }.start();
        }
        // Aplicamos la tipografía al EditText
        CalligraphyUtils.applyFontToTextView(context, codeInput, "fonts/MyriadPro-Regular.ttf");

        // Creamos la línea inferior del campo de código
        final View separator = new View(context);
        // Establecemos el tamaño del View
        separator.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, SPACING));
        // Establecemos el background del View
        separator.setBackgroundResource(R.drawable.gradiente_textview);
        // Añadimos el View al layout
        codeLayout.addView(separator);

        // Añadimos el layout del código a la vista de contenido
        contentLayout.addView(codeLayout);

        // Añadimos una opción a la vista de contenido
        addOptionRow(
                context, contentLayout, R.id.btn_ok, context.getString(R.string.NEXT),
                ThemeColors.accent, nextClickListener, touchListener);

        // Añadimos el footer a la vista de botones
        addFooter(context, buttonLayout);
    }

    /**
     * Agrega un encabezado a una vista.
     *
     * @param context       El contexto de la vista.
     * @param containerLayout El  contenedor de la vista.
     * @param title         El título del encabezado.
     */

    public static void addHeader(final Context context, final  LinearLayout containerLayout, final String title) {
        // SABANA_MARGIN is used only as the 5 dp start and top padding of the title line.
        final int SABANA_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        final int SABANA_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
        // The image is 150 dp tall with 60 dp padding on top and 30 dp below, which leaves 60 dp
        // of height for the picture. Each side also loses 60 dp.
        final int PADDING_SABANA = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        final int PADDING_TEXTVIEW_FALTANTE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());

        // This colors the caller's layout itself, so every screen that uses the header gets a
        // white content area.
        containerLayout.setBackgroundColor(ThemeColors.white);

        final ImageView sabanaViewModel = new ImageView(context);
        LinearLayout.LayoutParams sabanaLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, SABANA_HEIGHT);
        sabanaLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        sabanaViewModel.setImageResource(R.drawable.siju_ima_siju_login);
        // With padding set, CENTER_CROP fills only the area inside the padding, not the whole 150
        // dp.
        sabanaViewModel.setScaleType(ImageView.ScaleType.CENTER_CROP);
        sabanaViewModel.setLayoutParams(sabanaLayoutParams);
        sabanaViewModel.setPadding(PADDING_SABANA, PADDING_SABANA, PADDING_SABANA, PADDING_TEXTVIEW_FALTANTE);
        containerLayout.addView(sabanaViewModel);

        // The padding is 5 dp at the start and 60 dp at the end, and gravity END places the title
        // against the end side. The title therefore lines up 60 dp in from that edge, matching the
        // image's side padding.
        final TextView headerTextView = new TextView(context);
        headerTextView.setPadding(SABANA_MARGIN, SABANA_MARGIN, PADDING_SABANA, PADDING_TEXTVIEW_FALTANTE);
        // addView converts RelativeLayout params on a LinearLayout child. The conversion keeps
        // width, height and margins but drops any rules, which holds for every such child in these
        // screens.
        headerTextView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        headerTextView.setTextColor(ThemeColors.gray5);
        headerTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        containerLayout.addView(headerTextView);

        headerTextView.setText(title);
        CalligraphyUtils.applyFontToTextView(context, headerTextView, "fonts/MyriadPro-Regular.ttf");
    }

    /**
     * Muestra una pantalla de bienvenida en una vista.
     *
     * @param context           El contexto de la vista.
     * @param containerLayout              La vista donde se mostrará la pantalla de bienvenida.
     * @param isNewVersion      No se usa.
     * @param title             El título de la pantalla de bienvenida.
     * @param nextButtonListener  listener para el botón de siguiente.
     * @param touchListener    listener de la opción de cuenta Nauta (sin opción si es null).
     */
    public static void showWelcome(final Context context, final LinearLayout containerLayout, final boolean isNewVersion, final String title,
                                   final View.OnClickListener nextButtonListener,
                                   final View.OnClickListener touchListener) {
        // Borra todos los elementos de la vista.
        containerLayout.removeAllViews();

        // Crea un layout lineal para el contenido.
        final int PADDING_BOTTOM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        // This is the same skeleton as the other screens: the content column first, then the
        // button area. PADDING_BOTTOM is applied to the top edge of the content.
        final LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setId(R.id.ll_content);
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(0, PADDING_BOTTOM, 0, 0);
        containerLayout.addView(contentLayout);

        // Crea un layout relativo para los botones.
        final RelativeLayout buttonLayout = new RelativeLayout(context);
        // The button area is a RelativeLayout so addFooter can pin the footer to its bottom.
        buttonLayout.setId(R.id.ll_btns);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.BELOW, R.id.ll_content);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLayout.setLayoutParams(buttonLayoutParams);
        containerLayout.addView(buttonLayout);

        //  Agrega un  encabezado a la vista.
        addHeader(context, contentLayout, title);

        // textView para el título.
        final int PADDING_VIEW = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        // EmojiTextView is used because the greeting text contains a surrogate pair.
        final EmojiTextView titleTextView = new EmojiTextView(context);
        titleTextView.setId(R.id.description);
        titleTextView.setPadding(PADDING_VIEW, PADDING_VIEW, PADDING_VIEW, PADDING_VIEW);
        titleTextView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        titleTextView.setTextColor(ThemeColors.gray5);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setText("¡Hola!, Bienvenido a SIJÚ. \n Ahora puedes chatear con el mundo  \uD83D\uDE03   ");
        contentLayout.addView(titleTextView);

        // textView para el enlace a la política de privacidad.
        final TextView policyTextView = new TextView(context);
        // Margins are 20 dp at the sides, 50 dp above and 10 dp below.
        RelativeLayout.LayoutParams policyTextViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        policyTextViewParams.setMargins(ChatUtils.dpToPx(20), ChatUtils.dpToPx(50), ChatUtils.dpToPx(20), ChatUtils.dpToPx(10));
        policyTextViewParams.addRule(RelativeLayout.BELOW, R.id.description);
        policyTextView.setLayoutParams(policyTextViewParams);
        // A zero auto-link mask stops the text from being scanned again for links. The anchor
        // parsed from the HTML then stays the only link.
        policyTextView.setAutoLinkMask(0);
        policyTextView.setClickable(true);
        policyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        policyTextView.setTextColor(ThemeColors.gray5);
        policyTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The fromHtml overload with a flags argument exists only from API 24 (N), so older
        // devices use the one-argument form. Both receive the same markup.
        policyTextView.setText(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? Html.fromHtml("Lee nuestra <a href=\"https://app.example/legal\">Política de Privacidad</a>. Toca \"Aceptar y continuar\" para aceptar.", Html.FROM_HTML_MODE_LEGACY)
        : Html.fromHtml("Lee nuestra <a href=\"https://app.example/legal\">Política de Privacidad</a>. Toca \"Aceptar y continuar\" para aceptar."));
        // Without LinkMovementMethod the link span is shown but tapping it does nothing.
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        contentLayout.addView(policyTextView);

        // Agrega una opción para aceptar y continuar.
        addOptionRow(context, contentLayout, R.id.btn_register, context.getString(R.string.ACCEPT_AND_CONTINUE), ThemeColors.accent, nextButtonListener, null);
        if (touchListener != null)
            addOptionRow(context, contentLayout, R.id.btn_nauta, context.getString(R.string.NAUTA_ACCOUNT), ThemeColors.accent, touchListener, null);


        // Agrega un footer a la vista.
        addFooter(context, buttonLayout);
    }

    /**
     * Muestra la interfaz de usuario para registrar una cuenta.
     *
     * @param context                   El contexto de la aplicación.
     * @param containerLayout           La vista donde se mostrará la interfaz de usuario.
     * @param countryCodeRequired       Si es true, no se añaden los campos de nombre ni de teléfono.
     * @param isNewVersion              Si es true, se añaden los campos de la cuenta, el país queda fijado en CU
     *                                  y se oculta el aviso de SMS.
     * @param title                     El título de la interfaz de usuario.
     * @param nextButtonListener        listener para el botón de siguiente.
     * @param touchListener             No se usa.
     */
    public static void showRegisterForm(final Context context, final LinearLayout containerLayout,
                                     final boolean countryCodeRequired,
                                     final boolean isNewVersion, final String title, final View.OnClickListener nextButtonListener, View.OnClickListener touchListener) {

        // Eliminar todas las vistas de la vista contenedora
        containerLayout.removeAllViews();

        // The register form builds every field row whatever the flags are. Only near the end does
        // it decide which rows to attach, and in what order.
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, context.getResources().getDisplayMetrics());
        // Definir el tamaño del padding de los botones
        final int BUTTON_PADDING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        // Definir el tamaño del espacio entre los botones
        final int BUTTON_SPACING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        // Definir el tamaño del margen de los botones
        final int BUTTON_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
        // Definir el tamaño del padding internal de los botones
        int INTERNAL_BUTTON_PADDING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        // Definir el tamaño del padding de los campos de texto
        final int TEXTFIELD_PADDING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources().getDisplayMetrics());
        // Definir el tamaño del padding de los spinners
        final int SPINNER_PADDING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        // Definir el tamaño del icono de contraseña
        final int PASSWORD_ICON_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics());
        // Definir el tamaño del margen de las vistas
        final int VIEWS_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());


        // Crear un nuevo layout de contenido
        final LinearLayout contentLayout = new LinearLayout(context);
        // Establecer el ID del layout de contenido
        contentLayout.setId(R.id.ll_content);
        // Establecer el tamaño del layout de contenido
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Establecer la orientación del layout de contenido
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Establecer el padding del layout de contenido
        contentLayout.setPadding(0, VIEWS_MARGIN, 0, 0);
        // Añadir el layout de contenido a la vista contenedora
        containerLayout.addView(contentLayout);

        // Crear un nuevo layout de botones
        final RelativeLayout buttonLayout = new RelativeLayout(context);
        // Establecer el ID del layout de botones
        buttonLayout.setId(R.id.ll_btns);
        // Establecer el tamaño del layout de botones
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Establecer la regla de ubicación del layout de botones
        layoutParams.addRule(RelativeLayout.BELOW, R.id.ll_content);
        // Establecer la regla de ubicación del layout de botones
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Establecer el tamaño del layout de botones
        buttonLayout.setLayoutParams(layoutParams);
        // Añadir el layout de botones a la vista contenedora
        containerLayout.addView(buttonLayout);



        // Añadir el header de la vista con el título correspondiente
        addHeader(context, contentLayout, title);

        // Crear el TextView para el mensaje de error
        final TextView errorTextView = new TextView(context);
        // Establecer el padding del TextView
        errorTextView.setPadding(INTERNAL_BUTTON_PADDING, INTERNAL_BUTTON_PADDING, INTERNAL_BUTTON_PADDING, INTERNAL_BUTTON_PADDING);
        // Establecer el tamaño del TextView
        errorTextView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Establecer el tamaño del texto del TextView
        errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Establecer el color del texto del TextView
        errorTextView.setTextColor(ThemeColors.red);
        // Establecer la gravedad del texto del TextView
        errorTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Establecer el ID del TextView
        errorTextView.setId(R.id.line_error);
        // Añadir el TextView a la vista contenedora
        contentLayout.addView(errorTextView);
        // Establecer la visibilidad del TextView
        errorTextView.setVisibility(View.INVISIBLE);
        // Aplicar el tipo de letra del TextView
        CalligraphyUtils.applyFontToTextView(context, errorTextView, "fonts/MyriadPro-Regular.ttf");



        // Nombre
        // Crear un nuevo layout para el nombre
        final RelativeLayout nombreApellidoLayout = new RelativeLayout(context);
        // Establecer el tamaño del layout
        LinearLayout.LayoutParams nombreApellidoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Establecer los margenes del layout
        nombreApellidoLayoutParams.setMargins(0, BUTTON_MARGIN, 0, BUTTON_MARGIN);
        // Establecer el layout
        nombreApellidoLayout.setLayoutParams(nombreApellidoLayoutParams);

        // Crear un nuevo EditText para el nombre
        final EditText  nombreApellidoInput = new EditText(context);
        // Establecer el padding del EditText
        nombreApellidoInput.setPadding(TEXTFIELD_PADDING, BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING);
        // Establecer el tamaño del EditText
        nombreApellidoInput.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Establecer el tamaño del texto del EditText
        nombreApellidoInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Establecer el color de fondo del EditText
        nombreApellidoInput.setBackgroundColor(ThemeColors.gray8);
        // Establecer el color del texto del EditText
        nombreApellidoInput.setTextColor(ThemeColors.gray5);
        // Establecer la gravedad del texto del EditText
        nombreApellidoInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Establecer el hint del EditText
        nombreApellidoInput.setHint(R.string.name);
        // Establecer el tipo de entrada del EditText
        nombreApellidoInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Establecer el ID del EditText
        nombreApellidoInput.setId(R.id.input_name);
        // Añadir el EditText al layout
        nombreApellidoLayout.addView(nombreApellidoInput);

        // Aplicar el tipo de letra del TextView
        CalligraphyUtils.applyFontToTextView(context, nombreApellidoInput,"fonts/MyriadPro-Regular.ttf");
        // Crear una nueva vista para la línea
        final View nombreApellidoLine = new View(context);
        // Establecer el tamaño de la vista
        nombreApellidoLine.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BUTTON_SPACING));
        // Establecer el fondo de la vista
        nombreApellidoLine.setBackgroundResource(R.drawable.gradiente_textview);
        // Añadir la vista al layout
        nombreApellidoLayout.addView(nombreApellidoLine);

        // Email
        // Crear un nuevo layout para el correo
        RelativeLayout emailLayout = new RelativeLayout(context);
        // Establecer el tamaño del layout
        LinearLayout.LayoutParams emailLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Establecer los margenes del layout
        emailLayoutParams.setMargins(0, BUTTON_MARGIN, 0, BUTTON_MARGIN);
        // Establecer el layout
        emailLayout.setLayoutParams(emailLayoutParams);

        // Crear un nuevo EditText para el correo
        final EditText emailInput = new EditText(context);
        // Establecer el padding del EditText
        emailInput.setPadding(BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING);
        // Establecer el tamaño del EditText
        emailInput.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Establecer el tamaño del texto del EditText
        emailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Establecer el color de fondo del EditText
        emailInput.setBackgroundColor(ThemeColors.gray8);
        // Establecer el color del texto del EditText
        emailInput.setTextColor(ThemeColors.gray5);
        // Establecer el ID y el hint del EditText
        emailInput.setId(R.id.input_email);
        emailInput.setHint("Correo electrónico");
        // Establecer el tipo de entrada del EditText
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Establecer la gravedad del texto del EditText
        emailInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Añadir el EditText al layout
        emailLayout.addView(emailInput);
        // Aplicar el tipo de letra del TextView
        CalligraphyUtils.applyFontToTextView(context, emailInput, "fonts/MyriadPro-Regular.ttf");

        // Crear una nueva vista para la línea
        final View emailLine = new View(context);
        // Establecer el tamaño de la vista
        emailLine.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BUTTON_SPACING));
        // Establecer el fondo de la vista
        emailLine.setBackgroundResource(R.drawable.gradiente_textview);
        emailLayout.addView(emailLine);

        // Password
        // Crear un nuevo layout para la contraseña
        final RelativeLayout passwordLayout = new RelativeLayout(context);
        // Establecer el tamaño del layout
        LinearLayout.LayoutParams passwordLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Establecer los margenes del layout
        passwordLayoutParams.setMargins(0, BUTTON_MARGIN, 0, BUTTON_MARGIN);
        // Establecer el layout
        passwordLayout.setLayoutParams(passwordLayoutParams);

        // Crear un nuevo EditText para la contraseña
        final EditText passwordInput = new EditText(context);
        // Establecer el padding del EditText
        passwordInput.setPadding(TEXTFIELD_PADDING, BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING);
        // Establecer el tamaño del EditText
        passwordInput.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Establecer el tamaño del texto del EditText
        passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Establecer el color de fondo del EditText
        passwordInput.setBackgroundColor(ThemeColors.gray8);
        // Establecer el color del texto del EditText
        passwordInput.setTextColor(ThemeColors.gray5);
        // Establecer el hint del EditText
        passwordInput.setHint(R.string.password);
        // Establecer el color del hint del EditText
        passwordInput.setHintTextColor(context.getResources().getColor(R.color.dark_gray));
        // Establecer el ID del EditText
        passwordInput.setId(R.id.input_password);
        // Establecer el tipo de entrada del EditText
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Establecer la gravedad del texto del EditText
        passwordInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Añadir el EditText al layout
        passwordLayout.addView(passwordInput);
        // Aplicar el tipo de letra del TextView
        CalligraphyUtils.applyFontToTextView(context, passwordInput, "fonts/MyriadPro-Regular.ttf");

        // Crear un nuevo icono para la contraseña
        final VectorDrawableCompat passwordVisibleIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_siju_icon_ojito, null);
        // Crear un nuevo icono para la contraseña
        final VectorDrawableCompat passwordHiddenIcon = VectorDrawableCompat.create(context.getResources(),R.drawable.ic_siju_icon_ojitotachao, null);

        // Crear un nuevo botón para la contraseña
        final ImageButton passwordButton = new ImageButton(context);
        // Establecer el tamaño del botón
        RelativeLayout.LayoutParams passwordButtonParams = new RelativeLayout.LayoutParams(PASSWORD_ICON_SIZE, PASSWORD_ICON_SIZE);
        // Alinear el botón al final
        passwordButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        // Centrar el botón verticalmente
        passwordButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        //margen a la derecha con button_padding
        passwordButtonParams.setMarginEnd(BUTTON_PADDING);
        // Establecer el layout
        passwordButton.setLayoutParams(passwordButtonParams);
        // Establecer el background del botón
        passwordButton.setBackgroundResource(R.drawable.oval_btn_selector);
        // Establecer la imagen del botón
        passwordButton.setImageDrawable(passwordVisibleIcon);
        // Añadir el botón al layout
        passwordLayout.addView(passwordButton);
        // Establecer el clic listener del botón
        passwordButton.setOnClickListener(v -> togglePasswordVisibility(passwordInput, passwordButton, passwordVisibleIcon, context, passwordHiddenIcon, v));

        // Crear una nueva línea
        final View passwordViewLine = new View(context);
        // Establecer el layout
        passwordViewLine.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BUTTON_SPACING));
        // Establecer el background de la línea
        passwordViewLine.setBackgroundResource(R.drawable.gradiente_textview);
        // Añadir la línea al layout
        passwordLayout.addView(passwordViewLine);


        // Aviso de verificación por SMS
        final TextView smsVerificationMessage = new TextView(context);
        smsVerificationMessage.setPadding(ChatUtils.dpToPx(20), ChatUtils.dpToPx(10), ChatUtils.dpToPx(20), ChatUtils.dpToPx(20));
        smsVerificationMessage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        smsVerificationMessage.setText("Te enviaremos un SMS para verificar tu número de teléfono. Tu operador podría aplicar cargos. Selecciona el código de tu país e ingresa tu número de teléfono");
        smsVerificationMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        smsVerificationMessage.setGravity(Gravity.CENTER);
        contentLayout.addView(smsVerificationMessage);

        // The SMS notice is always attached, but with isNewVersion it is GONE, so it takes no
        // space on that screen.
        if(isNewVersion){
            smsVerificationMessage.setVisibility(View.GONE);
        }

        //Telefono
        //Baground de la vista
        final RelativeLayout PhoneLayout = new RelativeLayout(context);
        // The row, the number field and the picker all use gray8, so they share one background.
        PhoneLayout.setBackgroundColor(ThemeColors.gray8);
        //Parametros del layout de la vista
        LinearLayout.LayoutParams PhoneLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PhoneLayoutParams.setMargins(0, BUTTON_MARGIN, 0, BUTTON_MARGIN);
        PhoneLayout.setLayoutParams(PhoneLayoutParams);

        //Texto de entrada para el numero de teléfono
        final EditText phoneInputView = new EditText(context);
        // The number field starts with 20 dp padding on every side. Its place to the right of the
        // picker comes from the END_OF rule added further down.
        phoneInputView.setPadding(BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING);
        //Parametros del layout del texto de entrada para el numero de teléfono
        RelativeLayout.LayoutParams phoneInputViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // phoneInputViewParams is kept in a variable because the END_OF rule is added to this same
        // object later. The view reads its params at layout time, so the late rule still applies.
        phoneInputView.setLayoutParams(phoneInputViewParams);
        //Id del texto de entrada para el numero de teléfono
        phoneInputView.setId(R.id.input_phone);
        //Tamaño del texto del texto de entrada para el numero de teléfono
        phoneInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        //Background del texto de entrada para el numero de teléfono
        phoneInputView.setBackgroundColor(ThemeColors.gray8);
        //Color de texto del texto de entrada para el numero de teléfono
        phoneInputView.setTextColor(ThemeColors.gray5);
        //Hint del texto de entrada para el numero de teléfono
        phoneInputView.setHint(R.string.phone_number);
        //Hint Color del texto de entrada para el numero de teléfono
        phoneInputView.setHintTextColor(ThemeColors.grayLighter);
        //Teclado de teléfono sin sugerencias
        phoneInputView.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // setImportantForAutofill exists only from API 26 (O), so the call is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneInputView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        //gravedad del texto de entrada para el numero de teléfono
        phoneInputView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Agregar el mascara del número de teléfono
        String mascara = isNewVersion ? "# ### ####" : "### #############";
        // The mask pattern depends on isNewVersion: "# ### ####" when true, "### #############"
        // otherwise.
        phoneInputView.addTextChangedListener(new MaskTextWatcher(phoneInputView, mascara));


        PhoneLayout.addView(phoneInputView);
        //Aplicar el tipo de letra del texto de entrada para el numero de teléfono
        CalligraphyUtils.applyFontToTextView(context, phoneInputView, "fonts/MyriadPro-Regular.ttf");

        //Linea de separación del texto de entrada para el numero de teléfono

        final View phoneViewLine = new View(context);
        // Every field row carries a 4 dp gradient strip. Having no position rule, it sits at the
        // top of its RelativeLayout and is drawn over the field, since it is added after it.
        phoneViewLine.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BUTTON_SPACING));
        phoneViewLine.setBackgroundResource(R.drawable.gradiente_textview);
        PhoneLayout.addView(phoneViewLine);

        // Acciones del selector de país
        LayoutInflater inflater = LayoutInflater.from(context);
        // The picker is inflated with PhoneLayout as parent but not attached, so its XML layout
        // params can be resolved. They are replaced right below, and the view is added by hand.
        final CountryCodePicker countryCodePicker = (CountryCodePicker) inflater.inflate(
                R.layout.country_code_pick, PhoneLayout, false);
        //Parametros del layout del selector de país
        RelativeLayout.LayoutParams countryCodePickerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countryCodePickerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        //Id del selector de país
        countryCodePicker.setId(R.id.input_code_phone);
        //Parametros del layout del selector de país
        countryCodePicker.setLayoutParams(countryCodePickerParams);
        //Color del contenido del selector de país
        countryCodePicker.setContentColor(ThemeColors.gray5);
        countryCodePicker.showFlag(false);
        //Padding del selector de país
        countryCodePicker.setPadding(TEXTFIELD_PADDING, 0, 0, 0);
        //color de fondo del selector de país
        countryCodePicker.setBackgroundColor(ThemeColors.gray8);
        //lenguaje del selector de país
        countryCodePicker.changeDefaultLanguage(CountryCodePicker.Language.SPANISH);
        //Mostrar el codigo del país
        countryCodePicker.setShowPhoneCode(true);
        PhoneLayout.addView(countryCodePicker);

        // This rule points at input_code_phone, the id given to the picker above. If the picker
        // loses that id, the rule has no anchor and the number field spans the row over the
        // picker.
        phoneInputViewParams.addRule(RelativeLayout.END_OF, R.id.input_code_phone);

        //Establecer el país por defecto
        if(isNewVersion){
            // With isNewVersion the country is fixed to CU and the picker cannot be clicked.
            // Otherwise it starts at US and stays selectable.
            countryCodePicker.setDefaultCountryUsingNameCode("CU");
            countryCodePicker.resetToDefaultCountry();
            countryCodePicker.setCcpClickable(false);
        }else{
            countryCodePicker.setDefaultCountryUsingNameCode("US");
            countryCodePicker.resetToDefaultCountry();
        }

        // Región
        final RelativeLayout regionLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams regionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        regionLayoutParams.setMargins(0, BUTTON_MARGIN, 0, BUTTON_MARGIN);
        regionLayout.setLayoutParams(regionLayoutParams);

        final Spinner provinceSelector = new Spinner(context);
        // The spinner's 35 dp start padding matches the other start-padded fields.
        provinceSelector.setPadding(TEXTFIELD_PADDING, SPINNER_PADDING, SPINNER_PADDING, SPINNER_PADDING);
        provinceSelector.setBackgroundColor(ThemeColors.gray8);
        RelativeLayout.LayoutParams provinceSelectorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        provinceSelectorParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        provinceSelector.setLayoutParams(provinceSelectorParams);
        provinceSelector.setId(R.id.input_province);

        // Entries come from provinces_entries. The closed spinner and the open list use separate
        // item layouts.
        ArrayAdapter<CharSequence> provinceAdapter = ArrayAdapter.createFromResource(context, R.array.provinces_entries, R.layout.spinner_item);
        provinceAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        provinceSelector.setAdapter(provinceAdapter);
        regionLayout.addView(provinceSelector);

        View regionalViewLine = new View(context);
        regionalViewLine.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BUTTON_SPACING));
        regionalViewLine.setBackgroundResource(R.drawable.gradiente_textview);
        regionLayout.addView(regionalViewLine);

        // The addView order below is the on-screen order, after the header, error line and SMS
        // notice. With isNewVersion and no countryCodeRequired: name, email, password, phone,
        // province. With isNewVersion and countryCodeRequired: email and password only. Without
        // isNewVersion and no countryCodeRequired: phone only. Without isNewVersion and with
        // countryCodeRequired: no input rows, only the Next option.
        if (isNewVersion && !countryCodeRequired){
            contentLayout.addView(nombreApellidoLayout);
            contentLayout.addView(emailLayout);
            contentLayout.addView(passwordLayout);
        }
        if (isNewVersion && countryCodeRequired){
            contentLayout.addView(emailLayout);
            contentLayout.addView(passwordLayout);
        }
        // The phone row is attached whenever countryCodeRequired is false, in either version.
        if (!countryCodeRequired){
            contentLayout.addView(PhoneLayout);
        }
        if (isNewVersion && !countryCodeRequired){
            contentLayout.addView(regionLayout);
        }

        regionLayout.setVisibility(isNewVersion ? View.VISIBLE : View.GONE);
        passwordLayout.setVisibility(isNewVersion ? View.VISIBLE : View.GONE);


        // Next is added after all field rows, so it is last in the content column. The null touch
        // listener gives it the default press animation.
        addOptionRow(context, contentLayout, R.id.btn_ok, context.getString(R.string.NEXT), ThemeColors.accent, nextButtonListener, null);

        addFooter(context, buttonLayout);

    }


    /**
     * This adds the separator and footer to buttonLayout without clearing it first, so two calls
     * on the same layout stack two footers.
     */
    static void addFooter(final Context context, final RelativeLayout buttonLayout) {
        final int SPACE_BETWEEN_VIEW_TOP_AND_LINE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        final int PADDING_VIEW_TOP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, context.getResources().getDisplayMetrics());
        final int IMAGE_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

        final int SPACING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());

        // Crear el contenedor principal
        final LinearLayout containerLayout = new LinearLayout(context);
        // R.id.empty is the footer's own id. The separator aligns its top edge with this view
        // through that id.
        containerLayout.setId(R.id.empty);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The footer is pinned to the bottom of buttonLayout. Each icon takes 30 dp (20 dp plus 5
        // dp margins on both sides), and the strip has 25 dp padding above and below, so it is at
        // least 80 dp tall.
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        containerLayout.setLayoutParams(containerParams);
        containerLayout.setBackgroundColor(ThemeColors.gray8);
        containerLayout.setOrientation(LinearLayout.HORIZONTAL);
        // CENTER_HORIZONTAL centers the icon, text and heart together as one group.
        containerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        containerLayout.setPadding(0, PADDING_VIEW_TOP, 0, PADDING_VIEW_TOP);

        // Crear la vista de separación
        final View separatorView = new View(context);
        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, SPACING);
        // The anchor is resolved when the layout runs, so the footer can be added after this view.
        separatorParams.addRule(RelativeLayout.ALIGN_TOP, R.id.empty);
        separatorView.setLayoutParams(separatorParams);
        separatorView.setBackgroundResource(R.drawable.gradiente_textview);
        buttonLayout.addView(separatorView);

        // Crear la imagen de SIJÚ
        final ImageView sijuImageView = new ImageView(context);
        LinearLayout.LayoutParams sijuImageViewParams = new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
        sijuImageViewParams.setMargins(SPACE_BETWEEN_VIEW_TOP_AND_LINE, SPACE_BETWEEN_VIEW_TOP_AND_LINE, SPACE_BETWEEN_VIEW_TOP_AND_LINE, SPACE_BETWEEN_VIEW_TOP_AND_LINE);

        sijuImageView.setLayoutParams(sijuImageViewParams);
        sijuImageView.setImageResource(R.drawable.ic_siju_icon_sijuband_espana);
        containerLayout.addView(sijuImageView);

        // Crear el TextView de texto
        final TextView textView = new TextView(context);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textViewParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // gravity is set on the params after setLayoutParams. It is the same object, so the
        // gravity still applies at layout time.
        textViewParams.gravity = Gravity.CENTER_VERTICAL;
        textView.setTextColor(ThemeColors.gray5);
        textView.setText("Desarrollado por Estudio Ejemplo con ");
        containerLayout.addView(textView);
        CalligraphyUtils.applyFontToTextView(context, textView, "fonts/MyriadPro-Regular.ttf");

        // Crear la imagen de corazón
        final ImageView heartImageView = new ImageView(context);
        LinearLayout.LayoutParams heartImageViewParams = new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
        heartImageViewParams.setMargins(SPACE_BETWEEN_VIEW_TOP_AND_LINE, SPACE_BETWEEN_VIEW_TOP_AND_LINE, SPACE_BETWEEN_VIEW_TOP_AND_LINE, SPACE_BETWEEN_VIEW_TOP_AND_LINE);
        heartImageView.setLayoutParams(heartImageViewParams);
        heartImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_border_black_24dp));
        // The color is fully opaque red. setColorFilter(int) tints the outline drawable with it in
        // SRC_ATOP mode.
        int redColor = 0xFFFF0000;
        heartImageView.setColorFilter(redColor);
        containerLayout.addView(heartImageView);

// Añadir el contenedor principal al RelativeLayout
        buttonLayout.addView(containerLayout);

        // Establecer el OnClickListener para el contenedor
        containerLayout.setOnClickListener(AuthScreenBuilder::onFooterClick);
    }

    /**
     * Attaching this empty listener makes the footer clickable, so taps on it are consumed there
     * and do nothing.
     */
    private static void onFooterClick(View view) {
        // No realiza ninguna acción
    }

    /**
     * Toggles between masked and plain text, swapping both the input type and the icon on each
     * tap. The field starts masked with the open-eye icon.
     */
    static void togglePasswordVisibility(final EditText passwordInput, final ImageButton passwordButton, final VectorDrawableCompat passwordVisibleIcon, final Context context, final VectorDrawableCompat passwordHiddenIcon, View v) {
        // Only the exact value TYPE_CLASS_TEXT counts as the visible state. Any other input type
        // is treated as masked and switched to plain.
        if (passwordInput.getInputType() == InputType.TYPE_CLASS_TEXT) {
            passwordButton.setImageDrawable(passwordVisibleIcon);
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            // Changing to or from a password variation can make TextView switch typeface. The
            // custom font is therefore applied again after every switch.
            passwordButton.setImageDrawable(passwordHiddenIcon);
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // Aplicar el tipo de letra del TextView
        CalligraphyUtils.applyFontToTextView(context, passwordInput, "fonts/MyriadPro-Regular.ttf");
    }





    /**
     * Plays view_in on ACTION_DOWN and view_out on any other action, including each move, up and
     * cancel. A drag therefore restarts view_out on every move event.
     */
    private static boolean animateTouch(final Context context, View v, MotionEvent event) {
        v.startAnimation(AnimationUtils.loadAnimation(
                context, event.getAction() == MotionEvent.ACTION_DOWN ? R.anim.view_in : R.anim.view_out));
        // Returning false leaves the event unconsumed, so the row's click listener still receives
        // the tap.
        return false;
    }

}
