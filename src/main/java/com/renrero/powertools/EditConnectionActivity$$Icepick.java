/*
 * Copies the annotated state fields of EditConnectionActivity into an Android Bundle and back,
 * with one entry per field under a key equal to the field name: eight strings, six booleans and
 * eight ints. Both methods go through one shared Injector.Helper built with a prefix string and
 * the BUNDLERS map. Both also chain to the parent injector, which restore calls last and save
 * calls first. The key and type used for a field in save must match the ones used in restore, or
 * the restored field reads the wrong entry.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class EditConnectionActivity$$Icepick<T extends EditConnectionActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.EditConnectionActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the activity keeps its field initializers.
    if (state == null) {
      return;
    }
    // Overwrites each listed field from the bundle, so every key read here must be one that save
    // writes with the same type.
    target.s_orignal_profile_name = H.getString(state, "s_orignal_profile_name");
    target.s_phone = H.getString(state, "s_phone");
    target.s_filter_name = H.getString(state, "s_filter_name");
    target.s_app_name = H.getString(state, "s_app_name");
    target.s_sound_profile_name = H.getString(state, "s_sound_profile_name");
    target.s_device_name = H.getString(state, "s_device_name");
    target.s_ringtone = H.getString(state, "s_ringtone");
    target.s_wallpaper = H.getString(state, "s_wallpaper");
    target.b_vibrate = H.getBoolean(state, "b_vibrate");
    target.b_disable = H.getBoolean(state, "b_disable");
    target.b_startup = H.getBoolean(state, "b_startup");
    target.b_edit_profile = H.getBoolean(state, "b_edit_profile");
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.b_edit_user = H.getBoolean(state, "b_edit_user");
    target.i_type = H.getInt(state, "i_type");
    target.i_bluetooth = H.getInt(state, "i_bluetooth");
    target.i_wifi = H.getInt(state, "i_wifi");
    target.i_state = H.getInt(state, "i_state");
    target.i_ringtone = H.getInt(state, "i_ringtone");
    target.i_sound_profile = H.getInt(state, "i_sound_profile");
    target.i_launch_app = H.getInt(state, "i_launch_app");
    target.i_device = H.getInt(state, "i_device");
    super.restore(target, state);
  }

  /**
   * Writes the current field values, including the spinner positions that onSaveInstanceState
   * copies into the int fields just before it saves.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "s_orignal_profile_name", target.s_orignal_profile_name);
    H.putString(state, "s_phone", target.s_phone);
    H.putString(state, "s_filter_name", target.s_filter_name);
    H.putString(state, "s_app_name", target.s_app_name);
    H.putString(state, "s_sound_profile_name", target.s_sound_profile_name);
    H.putString(state, "s_device_name", target.s_device_name);
    H.putString(state, "s_ringtone", target.s_ringtone);
    H.putString(state, "s_wallpaper", target.s_wallpaper);
    H.putBoolean(state, "b_vibrate", target.b_vibrate);
    H.putBoolean(state, "b_disable", target.b_disable);
    H.putBoolean(state, "b_startup", target.b_startup);
    H.putBoolean(state, "b_edit_profile", target.b_edit_profile);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putBoolean(state, "b_edit_user", target.b_edit_user);
    H.putInt(state, "i_type", target.i_type);
    H.putInt(state, "i_bluetooth", target.i_bluetooth);
    H.putInt(state, "i_wifi", target.i_wifi);
    H.putInt(state, "i_state", target.i_state);
    H.putInt(state, "i_ringtone", target.i_ringtone);
    H.putInt(state, "i_sound_profile", target.i_sound_profile);
    H.putInt(state, "i_launch_app", target.i_launch_app);
    H.putInt(state, "i_device", target.i_device);
  }
}
