/*
 * Shows a themed modal dialog that asks for one value, such as an email, phone number, code, name,
 * password or free text, chosen by InputType. A static factory calls a private constructor that
 * stores the arguments and calls show(), which runs onCreate to inflate the layout, reveal one
 * input container and bind the OK button to a per-type handler. That handler runs validateInput,
 * which leaves at most one error line in the error container and returns whether the input passed.
 * On success the trimmed text goes to OkListener or OkWithViewListener together with the dialog,
 * and the dialog stays open so the callback decides when to dismiss it.
 */
package com.elvotra.siju;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvotra.siju.stickers.CustomEmojiEditText;
import com.elvotra.siju.stickers.EmojiPopup;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Diálogo Base Para Agregar Correo, Número, escribir un mensaje, etc.
 */
public class CodeDialog extends Dialog {
   /**
    * Used for resources, string lookups and building views in onCreate and showError.
    */
   private final Context context;
   AppSettings settings;
   private String title = "";
   private String message = "";
   private EditText emailInput;
   private EditText codeInput;
   private EditText phoneInput;
   private LinearLayout errorContainer;
   private CustomEmojiEditText nameInput;
   private ImageButton emoticonsButton;
   /**
    * Receives input only from the code handlers (ADDPROTECTEDCHAT and BYCREDIT); only the create
    * factory sets it.
    */
   private OkListener okListener;
   /**
    * Receives input from the text, email, phone and blacklist handlers; set by createWithFlag and
    * createWithView.
    */
   private OkWithViewListener okCallback;
   /**
    * Chooses both the layout branch in onCreate and the validation branch in validateInput, so
    * both chains must be kept in step when a type is added.
    */
   private InputType inputType = null;
   /**
    * Prefilled into the text field for TEXT, PASSWORD, TEXTLARGE and USERNAME; createWithFlag
    * supplies its message argument here.
    */
   private String initialText = "";
   private String defaultName = "";
   /**
    * Prefilled into the phone field only in the BYPHONE branch.
    */
   private String defaultPhone = "";
   /**
    * Only the createWithFlag and createWithView paths set this from the caller. The other
    * constructors set it to false.
    */
   private boolean allowEmpty; //Si puede ser vacío
   private boolean showEmoticons = false; // Mostrar Stickers en modo TEXT
   private View rootView; // Vista raíz sobre la que se abre el teclado de emoticonos
   private String hintText = ""; // Texto de ayuda del campo de texto
   /**
    * USERNAME is laid out by the TEXT branch but validated by its own rules; BYCREDIT has no
    * validation branch and always passes.
    */
   public enum InputType{BYPHONE,BYEMAIL, ADDBlACKLIST, ADDPROTECTEDCHAT, BYCREDIT, TEXT,PASSWORD,USERNAME,TEXTLARGE}
/*------------------------------------------------------------*
 *------------------------ LISTENERS -------------------------*
 *------------------------------------------------------------*/
   public interface NoCallback{

   }

   public interface OkListener {
      void onOkClicked(CodeDialog dialog, String input);
   }

   public interface OkWithViewListener {
      void onOkClicked(CodeDialog dialog, String input);
   }

   /**
    * Each constructor ends by calling show(), so onCreate runs with the fields already assigned;
    * anything set after construction is seen only by code that runs at click time.
    */
   private CodeDialog(final Context context, InputType inputType, String title,String initText,String name, String phone, String message, final OkListener callback) {
      super(context, SijuApplication.getDialogTheme(context));
      this.context = context;
      this.inputType = inputType;
      this.initialText = initText;          // Si es una edición [y el edit es un nombre]
      this.defaultName = name;
      this.defaultPhone = phone;
      this.message = message;
      this.title = title;
      this.allowEmpty = false;
      this.okListener = callback;
      setCancelable(true);
      setCanceledOnTouchOutside(true);
      show();
   }

 /**
  * Leaves both listeners null, so every OK handler takes its dismiss path.
  */
 private CodeDialog(final Context context, InputType inputType, String title,String initText,String name, String phone, String message, NoCallback ignored) {
  super(context, SijuApplication.getDialogTheme(context));
  this.context = context;
  this.inputType = inputType;
  this.initialText = initText;          // Si es una edición [y el edit es un nombre]
  this.defaultName = name;
  this.defaultPhone = phone;
  this.message = message;
  this.title = title;
  this.allowEmpty = false;
  setCancelable(true);
  setCanceledOnTouchOutside(true);
  show();
 }

   private CodeDialog(final Context context, InputType inputType, String title,String initText,String name, String phone, String message, boolean allowEmpty, final OkWithViewListener callback) {
      super(context, SijuApplication.getDialogTheme(context));
      this.context = context;
      this.inputType = inputType;
      this.initialText = initText;          // Si es una edición [y el edit es un nombre]
      this.defaultName = name;
      this.defaultPhone = phone;
      this.message = message;
      this.title = title;
      this.allowEmpty = allowEmpty;
      this.okCallback = callback;
      setCancelable(true);
      setCanceledOnTouchOutside(true);
      show();
   }

   /**
    * Only this constructor sets showEmoticons and rootView, which the emoji popup needs; it casts
    * context to AppCompatActivity, so any other Context throws ClassCastException.
    */
   private CodeDialog(final Context context, InputType inputType, String title, String initText, String hintText, boolean showEmoticons, View rootView, final OkWithViewListener callback) {
      super(context, SijuApplication.getDialogTheme(context));
      this.context = context;
      this.inputType = inputType;
      this.initialText = initText;          // Si es una edición [y el edit es un nombre]
      this.title = title;
      this.showEmoticons = showEmoticons;
      this.rootView = rootView;
      this.hintText = hintText;
      this.okCallback = callback;
      this.allowEmpty = false;
      this.setOwnerActivity((AppCompatActivity) context);
      setCancelable(true);
      setCanceledOnTouchOutside(true);
      show();
   }

   public static CodeDialog create(final Context context, InputType inputType, String title, String message, OkListener callback) {
      return new CodeDialog(context, inputType, title,"","","", message, callback);
   }

   /**
    * The default phone is shown only for BYPHONE; with no listener the OK button just closes the
    * dialog.
    */
   public static CodeDialog createNoCallback(final Context context, InputType inputType, String title, String defaultPhone, NoCallback callback) {
      return new CodeDialog(context, inputType, title,"","",defaultPhone, "", callback);
   }

   /**
    * The message argument becomes the prefilled text, not the message field.
    */
   public static CodeDialog createWithFlag(final Context context, InputType inputType, String title, String message, boolean allowEmpty, OkWithViewListener callbackWithFlag) {
      return new CodeDialog(context, inputType, title,message,"","", "", allowEmpty, callbackWithFlag);
   }

   public static CodeDialog createWithView(final Context context,InputType inputType, String title, String initText, String hintText, boolean showEmoticons, boolean allowEmpty, View rootView, OkWithViewListener callback) {
      CodeDialog dialog = new CodeDialog(context, inputType, title, initText, hintText, showEmoticons, rootView, callback);
      // Assigned after show() has already run onCreate; this still takes effect because allowEmpty
      // is read only in validateInput when OK is pressed.
      dialog.allowEmpty = allowEmpty;
      return dialog;
   }
/*------------------------------------------------------------*
 *------------ ON_CLICK: Aceptar ---------------*
 *------------------------------------------------------------*/
   private void onTextOkClicked(View v) {
      // With no callback, OK closes the dialog; with one, invalid input keeps the dialog open
      // showing the error and the callback is not called.
      if (okCallback != null) {
         boolean inputError = !validateInput();

         if (!inputError) {
            String input = nameInput.getText().toString().trim();
            okCallback.onOkClicked(this, input);
         }
      } else {
         dismiss();
      }
   }

   /**
    * Reports through okListener rather than okCallback, so only dialogs built with create reach a
    * listener here.
    */
   private void onCodeOkClicked(View v) {
      if (okListener != null) {
         boolean inputError = !validateInput();
         if (!inputError) {
            // Validación exitosa
            String input = codeInput.getText().toString().trim();
            okListener.onOkClicked(this, input);
         }
      } else {
         dismiss();
      }
   }

   private void onEmailOkClicked(View v) {
      if (okCallback != null) {
         boolean inputError = !validateInput();
         if (!inputError) {
            // Validación exitosa
            String input = emailInput.getText().toString().trim();
            okCallback.onOkClicked(this, input);
         }
      } else {
         dismiss();
      }
   }
   private void onPhoneOkClicked(View v) {
      if (okCallback != null) {
         if (validateInput()) {
            okCallback.onOkClicked(this, phoneInput.getText().toString().trim());
         }
      } else {
         dismiss();
      }
   }
   /**
    * validateInput lowercases the text only for its check; the value passed on here is the trimmed
    * field as typed.
    */
   private void onBlacklistOkClicked(View v) {
      if (okCallback != null) {
         boolean inputError = !validateInput();

         if (!inputError) {
            // Validación exitosa
            String input = emailInput.getText().toString().trim();
            okCallback.onOkClicked(this, input);
         }
      } else {
         dismiss();
      }
   }
/*------------------------------------------------------------*
 *----------------------- Mostrar Error ----------------------*
 *------------------------------------------------------------*/
   public void showError(String error){
      // Clearing first keeps at most one message visible; null or empty input leaves the container
      // empty, which is how a previous error is cleared.
      errorContainer.removeAllViews();  // Borramos todas las etiquetas de error
      if (error == null || error.isEmpty()){     // Todo Ok
         return;
      }

      // Crear vista
      TextView errorView = new TextView(context);
      LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      errorView.setLayoutParams(linearParams);
      // Converts 4dp to pixels for the screen density, e.g. 8 pixels at density 2.0.
      int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4, context.getResources().getDisplayMetrics());
      linearParams.setMarginStart(marginLeft);
      errorView.setTextColor(ThemeColors.orange);
      errorView.setTypeface(Typeface.DEFAULT_BOLD);
      errorView.setPadding(5,5,5,5);
      errorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
      String msg = error;
      errorView.setText(msg);

      // Agregar a la vista
      errorContainer.addView(errorView);
   }
/*------------------------------------------------------------*
 *----------------- Validar texto de ENTRADA -----------------*
 *------------------------------------------------------------*/
   public boolean validateInput() {
      // Each branch either returns false right after showing an error or falls through to the
      // final clear-and-accept; TEXT with allowed emptiness and USERNAME return on their own.
      boolean error = false;

   /*---------------------- Agregar Blacklist ---------------------*/
      if (inputType.equals(InputType.ADDBlACKLIST)){
         // Fails when empty or not matching Android's EMAIL_ADDRESS pattern, showing the localized
         // message.
         String input = emailInput.getText().toString().toLowerCase().trim();
         if (input.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
            showError(context.getString(R.string.entry_valid_email));
            return false;
         }
      }else
   /*-------------------- Agregar Chat Protegido ------------------*/
   if (inputType.equals(InputType.ADDPROTECTEDCHAT)){
      // Checked in order: empty, shorter than 4 characters, then Android's PHONE pattern; "12"
      // stops at the length check and "abcd" at the pattern check.
      String input = codeInput.getText().toString().trim();
      if (input.isEmpty()){
         showError("Debes escribir algo");
         return false;
      }
      if (input.length()<4){
         showError("Debes escribir algo con al menos 4 caracteres");
         return false;
      }
      if (!android.util.Patterns.PHONE.matcher(input).matches()){
         showError("Debes solo números");
         return false;
      }
   /*--------------------------- Por Email ------------------------*/
   }else if (inputType.equals(InputType.BYEMAIL)){
         String input = emailInput.getText().toString().trim();
         if (input.isEmpty()) {
            showError("Debes escribir algo");
            return false;
         }
         if (!android.util.Patterns.EMAIL_ADDRESS.matcher(input).matches()){
            showError("Debes escribir una dirección de correo válida. Ejemplo: usuario@correo.example");
            return false;
         }
   /*--------------------------- Por Phone ------------------------*/
      }else if (inputType.equals(InputType.BYPHONE)){
         String phone = phoneInput.getText().toString().trim();
         if (phone.isEmpty() || !android.util.Patterns.PHONE.matcher(phone).matches()) {
            showError(context.getString(R.string.entry_valid_number));
            return false;
         }
   /*---------------------------- Por Texto ---------------------*/
      }else if (inputType.equals(InputType.TEXT)){
         // Empty text passes only when allowEmpty is true, and then clears errors and returns at
         // once; otherwise fewer than 3 characters fails, e.g. "ab".
         String text = nameInput.getText().toString().trim();
         if (text.isEmpty() ) {
            if (allowEmpty) {
               showError(null);
               return true;
            }
            showError("Debes escribir algo");
            return false;
         }
         if (text.length()<3 ) {
            showError("Debes escribir algo con al menos 3 caracteres");
            return false;
         }
   /*---------------------------- Por Password ---------------------*/
      }else if (inputType.equals(InputType.PASSWORD)){
      // Any non-empty password passes; no length rule applies.
      String text = nameInput.getText().toString().trim();
      if (text.isEmpty() && !allowEmpty) {
         showError("Entre una contraseña válida");
         return false;
      }
   /*---------------------------USERNAME--------------------------*/
      }else if (inputType.equals(InputType.USERNAME)){
         // Errors accumulate in the error flag instead of returning early; an empty name keeps its
         // empty-name message because "" contains none of the forbidden text checked next.
         String mail = nameInput.getText().toString().trim();
         { //Si está vacío el nombre
            if (mail.isEmpty())
            {
               showError("Debes un nombre");
               error=true;
            }
         }

         // Rejects names containing "@", a double quote, or "siju"/"sijú" in any case, e.g.
         // "SiJu2" fails; the error area is cleared only when neither check failed.
         if (mail.contains("@")||mail.contains("\"")||mail.toLowerCase().contains("siju")||mail.toLowerCase().contains("sijú"))
         {
            showError("No parece ser un nombre válido");
            error=true;
         }else if (!error)showError(null);

         return !error;
      }else if (inputType.equals(InputType.TEXTLARGE)){
      // Same rule as PASSWORD: only emptiness is checked, and only when allowEmpty is false.
      String text = nameInput.getText().toString().trim();
      if (text.isEmpty() && !allowEmpty) {
         showError("Debes escribir algo");
         return false;
      }
   }else {
      // Sin validación para los demás tipos; los errores no se borran
      return true;
   }
      // Reached by the branches that found no problem, except TEXT with allowed emptiness and
      // USERNAME, which return earlier.
      showError(null);
      return true;
   }
/*------------------------------------------------------------*
 *---------------------------CREAR----------------------------*
 *------------------------------------------------------------*/
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Runs once inside the constructor's show(); the view references used by validateInput and
      // showError are assigned here, so those methods need the dialog to have been shown.
      setContentView(R.layout.dialog_code);

      // Converts dp to pixels; the 13dp value named marginLeft is applied as the label's top
      // margin further down.
      int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,13, context.getResources().getDisplayMetrics());
      int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,24, context.getResources().getDisplayMetrics());
      int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,12, context.getResources().getDisplayMetrics());

      settings = AppSettings.getInstance(context);

      final TextView tvTitle = findViewById(R.id.postItTitle);
      LinearLayout ll_phone = findViewById(R.id.ll_phone);
      LinearLayout ll_email = findViewById(R.id.ll_email);
      errorContainer= findViewById(R.id.ll_errors);
      LinearLayout ll_code = findViewById(R.id.ll_code);
      LinearLayout ll_text = findViewById(R.id.ll_text);
      emailInput = findViewById(R.id.txt_email);
      phoneInput = findViewById(R.id.txt_phone);
      codeInput = findViewById(R.id.txt_code);
      ImageView icon_close = findViewById(R.id.icon_close);
      nameInput = findViewById(R.id.txt_name);
      emoticonsButton = findViewById(R.id.btnEmoticons);

      RelativeLayout rl_container = findViewById(R.id.rl_container);
      View shadow_text = findViewById(R.id.shadow_text);
      View shadow_email = findViewById(R.id.shadow_email);
      View shadow_code = findViewById(R.id.shadow_code);
      View shadow_phone = findViewById(R.id.shadow_phone);

      // Tapping the area around the card or the close icon dismisses without calling any listener.
      rl_container.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            dismiss();
         }
      });
      icon_close.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            dismiss();
         }
      });

      tvTitle.setText(title);

   /*--------------------------Estilo ------------------------*/
      int gradienteId;
      // Any theme other than the light style gets the dark colours and gradient.
      if (settings.getThemeStyle() == R.style.AppThemeLight) {
         emailInput.setBackgroundColor(ThemeColors.gray8);
         phoneInput.setBackgroundColor(ThemeColors.gray8);
         codeInput.setBackgroundColor(ThemeColors.gray8);
         nameInput.setBackgroundColor(ThemeColors.gray8);
         gradienteId = R.drawable.gradiente_textview;
      } else {
         emailInput.setBackgroundColor(ThemeColors.darkSlate);
         phoneInput.setBackgroundColor(ThemeColors.darkSlate);  
         codeInput.setBackgroundColor(ThemeColors.darkSlate);
         nameInput.setBackgroundColor(ThemeColors.darkSlate);
         gradienteId = R.drawable.gradiente_textview_dark;
      }
      shadow_text.setBackgroundResource(gradienteId);
      shadow_email.setBackgroundResource(gradienteId);
      shadow_code.setBackgroundResource(gradienteId);
      shadow_phone.setBackgroundResource(gradienteId);

   /*------------------Botón Aceptar---------------------------*/
      Button okButton = findViewById(R.id.okButton);
      okButton.setTextColor(ThemeColors.white);
      okButton.setBackgroundResource(R.drawable.bg_botton_rectangle_blue_blue_dark);
      okButton.setPadding(padding,padding,padding,padding);
      LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
      lParams.setMargins(0,marginTop,0,0);
      okButton.setLayoutParams(lParams);
      okButton.setTypeface(okButton.getTypeface(), Typeface.BOLD);

   /*---------------------- Label de TÍTULO -----------------------------------------*/
      TextView textLabel = new TextView(new ContextThemeWrapper(context, R.style.TextViewGray_Title),null,0);   // labelView: Label de @ Correo, # Teléfono, Nombre, C. Transferencia, Clave
      // The label is built fresh and inserted at index 0 of whichever container becomes visible,
      // so it sits above the input; its text is set at the end from the text variable, except in
      // the text branch.
      CalligraphyUtils.applyFontToTextView(context, textLabel, "fonts/MyriadPro-Regular.ttf");
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
      labelParams.setMargins(0,marginLeft,0,0);
      textLabel.setGravity(Gravity.START);
      textLabel.setLayoutParams(labelParams);

      CharSequence text= "";

   /*------------------------------------------------------------*
    *-----------------Dar Formato a Layout------- ----------*
    *------------------------------------------------------------*/
   /*-------------------------ADDBlACKLIST-----------------------*/
   if (inputType == InputType.ADDBlACKLIST) {
         // Each branch makes exactly one of the four containers visible; the email, phone and code
         // branches set the label through the text variable.
         ll_phone.setVisibility(View.GONE);
         ll_code.setVisibility(View.GONE);
         ll_email.setVisibility(View.VISIBLE);
         ll_text.setVisibility(View.GONE);
         okButton.setText(R.string.Add);
         okButton.setOnClickListener(this::onBlacklistOkClicked);
         ll_email.addView(textLabel,0);
         text = context.getText(R.string.email_address);
   /*---------------------------BYEMAIL--------------------------*/
   }else if (inputType == InputType.BYEMAIL) {
         ll_phone.setVisibility(View.GONE);
         ll_code.setVisibility(View.GONE);
         ll_email.setVisibility(View.VISIBLE);
         ll_text.setVisibility(View.GONE);
         okButton.setText(R.string.Add);
         okButton.setOnClickListener(this::onEmailOkClicked);
         ll_email.addView(textLabel,0);
         text = context.getText(R.string.email_address);
   /*---------------------------BYPHONE--------------------------*/
   }else if (inputType == InputType.BYPHONE) {
         ll_phone.setVisibility(View.VISIBLE);
         ll_code.setVisibility(View.GONE);
         ll_email.setVisibility(View.GONE);
         ll_text.setVisibility(View.GONE);
         phoneInput.setText(defaultPhone);
         okButton.setText(R.string.aceptar);
         okButton.setOnClickListener(this::onPhoneOkClicked);
         ll_phone.addView(textLabel,0);
         text = context.getText(R.string.phone_number);
   /*-----------------------ADDPROTECTEDCHAT---------------------*/
   }else if (inputType == InputType.ADDPROTECTEDCHAT) {
         ll_email.setVisibility(View.GONE);
         ll_phone.setVisibility(View.GONE);
         ll_code.setVisibility(View.VISIBLE);
         ll_text.setVisibility(View.GONE);
         okButton.setText(R.string.aceptar);
         okButton.setOnClickListener(this::onCodeOkClicked);
         ll_code.addView(textLabel,0);
         text = context.getText(R.string.code);
   /*-----------------------------BYCREDIT------------------------*/
   } else if (inputType == InputType.BYCREDIT) {
         ll_email.setVisibility(View.GONE);
         ll_phone.setVisibility(View.GONE);
         ll_code.setVisibility(View.VISIBLE);
         ll_text.setVisibility(View.GONE);
         okButton.setText(R.string.aceptar);
         // Same logic as onCodeOkClicked, written inline and reporting through okListener.
         okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
               if (okListener != null) {
                  boolean inputError = !validateInput();

                  if (!inputError) {
                     // Validación exitosa
                     String input = codeInput.getText().toString().trim();
                     okListener.onOkClicked(CodeDialog.this, input);
                  }
               } else {
                  dismiss();
               }
            }
         });
         ll_code.addView(textLabel,0);
         text = "Código para transferencia de saldo";
   /*-------------------------TEXT---------- ---------------------*/
   /*------------------------PASSWORD----------------------------*/
   /*------------------------TEXTLARGE----------------------------*/
   }else if (inputType == InputType.TEXT || inputType == InputType.PASSWORD || inputType == InputType.TEXTLARGE || inputType == InputType.USERNAME ) {
         // This branch returns before the shared label assignment, so TEXT and USERNAME keep an
         // empty label, PASSWORD gets the password string and TEXTLARGE is set to empty
         // explicitly.
         nameInput.setText(initialText);
         nameInput.setHint(hintText);
         ll_email.setVisibility(View.GONE);
         ll_phone.setVisibility(View.GONE);
         ll_code.setVisibility(View.GONE);
         ll_text.setVisibility(View.VISIBLE);
         ll_text.addView(textLabel,0);

      if (inputType == InputType.PASSWORD){
         nameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
         // Moves the cursor to the end of any prefilled password.
         nameInput.setSelection(nameInput.getText().length());
         textLabel.setText(context.getText(R.string.password));
      }
      if (inputType == InputType.TEXTLARGE){
         nameInput.setMinLines(3);
         nameInput.setMaxLines(5);
         textLabel.setText("");
      }

         //Stickers
         if (showEmoticons) {
            // The popup is built from rootView, which only the createWithView constructor supplies
            // together with showEmoticons.
            emoticonsButton.setVisibility(View.VISIBLE);
            // The emoji and sticker keyboard of the chat screen, writing into the name field
            EmojiPopup emojiPopup = EmojiPopup.EmojiPopupBuilder.from(rootView)
                    .setBackgroundColor(settings.getThemeColor())
                    .setIconColor(context.getResources().getColor(settings.isDarkTheme() ? R.color.white2 : R.color.black))
                    .build(nameInput);
            emoticonsButton.setOnClickListener(v -> emojiPopup.toggle());
         }else {
            emoticonsButton.setVisibility(View.GONE);
         }

         nameInput.setImeOptions(EditorInfo.IME_ACTION_GO);

         okButton.setText(R.string.Save);
         okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
               onTextOkClicked(view);
            }
         });
         return;
   }else {
         // Any type with no container branch here returns with the label added nowhere. The OK
         // button keeps no click handler.
         return;
   }
   // Applies the label chosen by the blacklist, email, phone, code and credit branches.
   textLabel.setText(text);

}

}
