/*
 * Shows a bottom sheet of actions for either a chat room user or the profile picture, and reports
 * the tapped item to a Listener. show goes through newInstance, which writes its arguments into
 * static fields before building the fragment. onCreateView reads those fields to add menu items in
 * code, pick the click handler and color the items. Each handler calls at most one listener
 * method, then dismisses the sheet.
 */
package com.elvotra.siju;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.navigation.NavigationView;

public class UserOptionsSheet extends BottomSheetDialogFragment {

  private static final String TAG = "b";

  /**
   * These statics are set only by newInstance, so every sheet reads whatever the most recent
   * newInstance call stored. onCreateView needs sSettings, sOptionsType and, for room users,
   * mRoomUser; a sheet recreated after the process ended finds them empty and closes.
   */
  private static AppCompatActivity sFragActivity;
  private static AppSettings sSettings;

  private static User mRoomUser;
  private static OptionsType sOptionsType;
  private static Listener mListener;

  /**
   * Selects both the menu onCreateView builds and the handler bound to it; a sheet whose stored
   * type is null closes at once.
   */
  enum OptionsType {
    OPTIONS_ROOM_USER, OPTIONS_PROFILE_PICTURE
  }

  /**
   * Each callback has an empty default body, so a caller overrides only the actions its menu can
   * produce.
   */
  public interface Listener {
    default void onStartChat() {

    }
    default void onViewProfile() {

    }
    default void onBlock() {

    }
    default void onUnblock() {

    }

    default void onViewPicture() {

    }
    default void onTakePicture() {

    }
    default void onRemovePicture() {

    }
  }

  public static UserOptionsSheet newInstance(AppCompatActivity activity, AppSettings
      settings, OptionsType optionsType, User user, Listener listener) {
    sFragActivity = activity;
    sSettings = settings;
    sOptionsType = optionsType;
    mListener = listener;
    mRoomUser = user;

    return new UserOptionsSheet();
  }
  /**
   * Ids other than the three room items fall through to the dismiss. The method always closes the
   * sheet and returns true, which makes NavigationView show the item as selected.
   */
  private boolean onOptionsRoomUserSelected(MenuItem item) {
    switch (item.getItemId()){
      case R.id.start_chat:
        if(mListener != null) mListener.onStartChat();
        break;
      case R.id.view_profile:
        if (mListener != null) mListener.onViewProfile();
        break;
      case R.id.add_black_list:
        if(mListener != null){
          // The user is read only when a listener exists. The flag at tap time decides the call,
          // so it matches the label only if it hasn't changed since onCreateView.
          if(mRoomUser.isInBlackList)
            mListener.onUnblock();
          else mListener.onBlock();
        }
        break;
    }
    this.dismiss();
    return true;
  }
  /**
   * Stores the arguments through newInstance and shows the new sheet on the activity's support
   * fragment manager.
   */
  public static void show(AppCompatActivity activity, AppSettings settings, OptionsType optionsType,
      User user, Listener listener){
    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    UserOptionsSheet fragment =
        UserOptionsSheet.newInstance(activity, settings, optionsType, user, listener);
    fragment.show(fragmentManager, fragment.getTag());
  }
  private boolean onPictureItemSelected(MenuItem item) {
    switch (item.getItemId()){
      case R.id.take_picture:
        if(mListener != null) mListener.onTakePicture();
        break;
      case R.id.view_picture:
        if (mListener != null) mListener.onViewPicture();
        break;
      case R.id.remove_picture:
        if(mListener != null) mListener.onRemovePicture();
        break;
    }
    this.dismiss();
    return true;
  }
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Recreated by the system after the app's process ended: the statics, the listener among
    // them, are gone and no item could act, so the sheet closes.
    if (sOptionsType == null) {
      dismiss();
      return null;
    }
    View layout = null;
    NavigationView navigationView = null;
    // One color serves both item text and icon tint: medium white on the dark theme, dark gray
    // otherwise. It is read from sSettings before the switch, so sSettings must be set.
    int colorNavSelected = sSettings.isDarkTheme() ? getResources().getColor(R.color
        .mediumWhiteText) : getResources().getColor(R.color.dark_gray);
        
    switch (sOptionsType){

      case OPTIONS_ROOM_USER:
        layout = inflater.inflate(R.layout.room_user_options, container, false);
        navigationView = layout.findViewById(R.id.navigation_view);
        // Items use fixed resource ids so onOptionsRoomUserSelected can switch on them. The labels
        // embed the user's name, so mRoomUser must be set for this type.
        navigationView.getMenu().add(0, R.id.start_chat, Menu.NONE, "Chatear con "+mRoomUser.name);
        navigationView.getMenu().add(0, R.id.view_profile, Menu.NONE, "Ver perfil de "+mRoomUser.name);
        navigationView.getMenu().add(0, R.id.add_black_list, Menu.NONE, mRoomUser.isInBlackList ?
            "Desbloquear a "+mRoomUser.name : "Bloquear a "+mRoomUser.name);

        navigationView.getMenu().findItem(R.id.start_chat).setIcon(R.drawable.ic_siju_icon_chat_b_chat);
        navigationView.getMenu().findItem(R.id.view_profile).setIcon(R.drawable.ic_siju_icon_chat_contacto);
        navigationView.getMenu().findItem(R.id.add_black_list).setIcon(R.drawable.ic_block_red_24dp);

        navigationView.setNavigationItemSelectedListener(menuItem ->
            this.onOptionsRoomUserSelected(menuItem));

        break;
      case OPTIONS_PROFILE_PICTURE:
        layout = inflater.inflate(R.layout.room_user_options, container, false);
        navigationView = layout.findViewById(R.id.navigation_view);
        navigationView.getMenu().add(0, R.id.take_picture, Menu.NONE, "Tomar foto");
        // The view and remove items appear only when the avatar path is not the empty string. The
        // path comes from AppSettings.getInstance for this context, not from sSettings.
        if (!AppSettings.getInstance(this.getContext()).getAvatarPath().equals("")){
          navigationView.getMenu().add(0, R.id.view_picture, Menu.NONE, "Ver foto");
          navigationView.getMenu().add(0, R.id.remove_picture, Menu.NONE, "Eliminar foto");
        }
        navigationView.setNavigationItemSelectedListener(menuItem ->
            this.onPictureItemSelected(menuItem));
        break;
    }
    // navigationView is null only when no case matched, and then layout is null as well.
    if (navigationView != null) {
      navigationView.setItemTextColor(ColorStateList.valueOf(colorNavSelected));
      navigationView.setItemIconTintList(ColorStateList.valueOf(colorNavSelected));
    }
    return layout;
  }

}
