/*
 * Registers Android notification channel groups and channels, applies sound, vibration, accent
 * color and LED settings to NotificationCompat builders, and forwards each kind of notice to a
 * NotificationHelper built in the constructor. Instances come from create, which switches to the
 * application context. Each call to configureNotification first re-registers both groups and all
 * five channels on API 26 and later, then applies the per-notification settings. The public send,
 * cancel and dismiss methods delegate to the helper and pass the AppSettings through unchanged.
 * The helper receives this manager, so the package-private accessors below are open to it.
 */
package com.elvotra.siju;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class NotificationChannelManager {

  // Notification channel ID.
  private static final String CHANNEL_ID = "01_new_siju_chats";

  /**
   * These IDs are the channels' identities on the device. Recreating a channel with an existing ID
   * does not create a duplicate, and Android keeps the importance, sound and vibration the user
   * already has for it.
   */
  private static final String CHANNEL_GENERAL = "01_general_notifications";
  private static final String CHANNEL_ERROR = "01_error_siju_chats";
  private static final String CHANNEL_EMAILS = "01_new_siju_emails";
  private static final String CHANNEL_ONLINE_USER = "01_online_user";

  private static final String GROUP_GENERAL = "group_general";
  private static final String GROUP_MESSAGES = "group_messages";

  /**
   * When the instance comes from create, this holds the application context, so a short-lived
   * component is not kept alive.
   */
  private final Context context;
  private final NotificationManagerCompat notificationManager;
  private final NotificationHelper delegate;

  NotificationChannelManager(
      Context context,
      NotificationManagerCompat notificationManager) {

    this.context = context;
    this.notificationManager = notificationManager;

    // The helper gets this manager, not just the context, so it can call back into the builder and
    // configuration methods.
    this.delegate = new NotificationHelper(this, context);
  }

  /**
   * Returns null below API 26, where channels do not exist. The group must be non-null because
   * group.equals is called on it. The boxed vibration flag is unboxed, so null would throw. The
   * same flag controls vibration, the launcher badge and the vibration pattern. For example,
   * createErrorsChannel(ctx, false) passes GROUP_GENERAL, which gives IMPORTANCE_DEFAULT with no
   * vibration and no badge.
   */
  private NotificationChannel createChannel(
          Context context,
          Boolean vibration,
          String id,
          String name,
          String desc,
          String group) {
    NotificationChannel mChannel = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      // Both branches below overwrite this starting value, so only the group decides the
      // importance.
      int importance = NotificationManager.IMPORTANCE_HIGH;
      if (group.equals(GROUP_MESSAGES)) {
        importance = NotificationManager.IMPORTANCE_HIGH;
      } else {
        importance = NotificationManager.IMPORTANCE_DEFAULT;
      }

      mChannel = new NotificationChannel(id, name, importance);

      AudioAttributes att = (new AudioAttributes.Builder()).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

      mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), att);

      mChannel.setGroup(group);

      mChannel.enableVibration(vibration);
      mChannel.setShowBadge(vibration);

      // Configure the notification channel.
      mChannel.enableLights(true);
      // Sets the notification light color for notifications posted to this
      // channel, if the device supports this feature.

      mChannel.setLightColor(ContextCompat.getColor(context, R.color.colorAccent));

      // The first element is the delay before vibrating. The pattern is 0 ms delay, 1000 ms on,
      // 500 ms off, then 1000 ms on.
      if (vibration) mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
      mChannel.setDescription(desc);

      // Registration goes through the platform NotificationManager rather than the compat field,
      // because NotificationChannel is a platform type.
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      assert notificationManager != null;
      notificationManager.createNotificationChannel(mChannel);

    }
    return mChannel;
  }

  /**
   * This is the usual way to obtain an instance. The compat manager and the stored context both
   * come from the application context.
   */
  public static NotificationChannelManager create(Context context) {
    Context applicationContext = context.getApplicationContext();
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(applicationContext);
    return new NotificationChannelManager(applicationContext, notificationManager);
  }

  private NotificationChannel createChatsChannel(
          Context context,
          Boolean vibration) {
    return createChannel(context, vibration, CHANNEL_ID, "Notificaciones de mensajes", "", GROUP_MESSAGES);
  }

  private NotificationChannel createEmailsChannel(
          Context context,
          Boolean vibration) {
    return createChannel(context, vibration, CHANNEL_EMAILS, "Notificaciones de correos", "", GROUP_MESSAGES);
  }

  private NotificationChannel createOnlineUsersChannel(
          Context context,
          Boolean vibration) {
    return createChannel(context, vibration, CHANNEL_ONLINE_USER, "Notificaciones de usuarios en línea", "", GROUP_MESSAGES);
  }

  private NotificationChannel createErrorsChannel(
          Context context,
          Boolean vibration) {
    return createChannel(context, vibration, CHANNEL_ERROR, "Notificaciones de errores", "", GROUP_GENERAL);
  }

  private NotificationChannel createGeneralChannel(
          Context context,
          Boolean vibration) {
    return createChannel(context, vibration, CHANNEL_GENERAL, "Otras notificaciones", "", GROUP_GENERAL);
  }

  /**
   * Removes an older channel ID so it no longer appears in the system settings next to the current
   * channels.
   */
  private void deleteLegacyChannel(Context context) {
    // Remove the legacy channel.
    String SHADOW_ID = "new_messages";
    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mNotificationManager.deleteNotificationChannel(SHADOW_ID);
    }
  }

  /**
   * Both groups are registered before the channels that name them in setGroup. Only the emails and
   * chats channels get vibration and a badge; the other three are created without them.
   */
  private void createAllChannels(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    assert mNotificationManager != null;
    mNotificationManager.createNotificationChannelGroup(new NotificationChannelGroup(GROUP_GENERAL, "Otros"));
    mNotificationManager.createNotificationChannelGroup(new NotificationChannelGroup(GROUP_MESSAGES, "Mensajes"));

    deleteLegacyChannel(context);
    createEmailsChannel(context, true);
    createChatsChannel(context, true);
    createErrorsChannel(context, false);
    createGeneralChannel(context, false);
    createOnlineUsersChannel(context, false);
  }

  Context getContext() {
    return context;
  }

  /**
   * On API 26 and later, the channelId should be one of the registered IDs above so that posted
   * notifications land in a configured channel.
   */
  NotificationCompat.Builder createBuilder(String channelId) {
    return new NotificationCompat.Builder(context, channelId);
  }

  /**
   * The builder settings here only take effect on devices below API 26; on newer devices the
   * channel's own settings govern sound, vibration and lights.
   */
  void configureNotification(
          NotificationCompat.Builder builder,
          String soundOverride,
          boolean vibrate,
          boolean ledEnabled,
          int ledPattern,
          boolean showBadge
  ) {

    // Running this on every call keeps the channels present even if the user or system has removed
    // them since the last notification.
    createAllChannels(context);

    Uri soundUri = null;
    // A null or empty override falls through to the default notification ringtone.
    if (soundOverride != null && !TextUtils.isEmpty(soundOverride)) {
      try {
        soundUri = Uri.parse(soundOverride);
      } catch (Exception e) {
        e.printStackTrace();
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        soundUri = null;
      }
    } else {
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    builder.setSound(soundUri);

    // The first value is a 1000 ms delay, then the pattern alternates 1000 ms vibrating and 1000
    // ms pausing.
    if (vibrate) builder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });

    builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    if (ledEnabled) {
      int onMs = 100, offMs = 100;
      // ledPattern 0 gives a slow blink of 500 ms on and 2000 ms off. Any other value, such as 1,
      // keeps the fast 100 ms on and 100 ms off.
      if (ledPattern == 0) {
        onMs = 500;
        offMs = 2000;
      }
      builder.setLights(Color.BLUE, onMs, offMs);
    }
  }

  public void sendNotification(
          AppSettings settings
  ) {
    // Account error: the generic error notice (no chat message, default failure title).
    delegate.showErrorNotification(settings, null, null);
  }

  /**
   * The numeric code goes to the helper together with the chat message it refers to.
   */
  public void sendNotificationWithCode(
          AppSettings settings,
          ChatMessage chatMessage,
          int code
  ) {
    delegate.showMessageNotification(settings, chatMessage, code);
  }

  public void sendNotificationWithText(
          AppSettings settings,
          ChatMessage chatMessage,
          String text
  ) {
    delegate.showErrorNotification(settings, chatMessage, text);
  }


  /**
   * Reports the exception from a failed send through the helper.
   */
  public void sendNotificationError(
          AppSettings settings,
          Exception exception
  ) {
    delegate.showSendFailure(settings, exception);
  }

  public void sendNotificationMessage(
          AppSettings settings,
          String message
  ) {
    delegate.showOnlineNotification(settings, message);
  }

  /**
   * The whole list goes to the helper, which shows it as a single new-emails notice.
   */
  public void sendNotificationList(
          AppSettings settings,
          List<EmailMessage> listEmail
  ) {
    delegate.showNewEmailsNotification(settings, listEmail);
  }

  public void skipNotification(
      AppSettings appSettings,
      boolean showPopWithoutNotificationSupport) {
  }

  NotificationManagerCompat getNotificationManager() {
    return notificationManager;
  }

  /**
   * Clears only the error notice that was posted for these settings.
   */
  public void cancelNotification(
          AppSettings settings
  ) {
    delegate.cancelErrorNotification(settings);
  }
  /**
   * Clears only the new-emails notice, leaving chat and error notices in place.
   */
  public void dismissNotification(
          AppSettings settings
  ) {
    delegate.cancelEmailsNotification(settings);
  }
  public void markNotificationRead(
          AppSettings settings
  ) {
    // Called when the home screen resumes: the user has now seen what was posted.
    delegate.cancelAllNotifications(settings);
  }
}
