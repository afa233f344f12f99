/*
 * Copies the saved fields of EditGeofenceActivity into an Android Bundle and back, one key per
 * field, with each key spelled like the field it holds. EditGeofenceActivity.onSaveInstanceState
 * reaches save through Icepick.saveInstanceState, and onCreate reaches restore through
 * Icepick.restoreInstanceState. A screen rebuilt after rotation or process loss therefore gets
 * back the profile being edited, the map center and radius, and both action sets. Every read in
 * restore has a matching write in save under the same key and type, so the two methods must be
 * changed together.
 */
package com.renrero.powertools;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

/**
 * T lets the same save and restore serve EditGeofenceActivity or any subclass. The fields touched
 * here are package-visible in EditGeofenceActivity, and making one private would stop this class
 * from compiling.
 */
@SuppressWarnings("UnnecessaryInterfaceModifier")
public class EditGeofenceActivity$$Icepick<T extends EditGeofenceActivity>
    extends Injector.Object<T> {
  /**
   * Nothing is put into this map in the shown code. It is handed to H, and every value below goes
   * through H's typed methods instead.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  /**
   * Shared by both methods and built with this class's qualified name followed by a dot, together
   * with BUNDLERS.
   */
  private static final Injector.Helper H =
      new Injector.Helper("com.renrero.powertools.EditGeofenceActivity$$Icepick.", BUNDLERS);

  /**
   * Returns at once when state is null, as on a first launch, leaving every field at its
   * initializer value in EditGeofenceActivity. Otherwise each field is overwritten from its key.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.b_edit_profile = H.getBoolean(state, "b_edit_profile");
    // Comes back true, because onSaveInstanceState sets the flag just before saving. onCreate then
    // skips reading the intent extras and skips asking for location permission again.
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.b_got_latlon = H.getBoolean(state, "b_got_latlon");
    target.i_radius = H.getInt(state, "i_radius");
    // getParcelable returns a Parcelable, so the cast back to LatLng is needed. The value was
    // stored by putParcelable in save.
    target.latlng = (LatLng) H.getParcelable(state, "latlng");
    target.s_app_name = H.getString(state, "s_app_name");
    target.s_app_package_name = H.getString(state, "s_app_package_name");
    target.s_profile_name = H.getString(state, "s_profile_name");
    target.s_original_profile_name = H.getString(state, "s_original_profile_name");
    target.s_ringtone = H.getString(state, "s_ringtone");
    target.s_sms_message = H.getString(state, "s_sms_message");
    target.s_sms_number = H.getString(state, "s_sms_number");
    target.s_sound_profile = H.getString(state, "s_sound_profile");
    target.s_note = H.getString(state, "s_note");
    target.b_mon = H.getBoolean(state, "b_mon");
    target.b_tue = H.getBoolean(state, "b_tue");
    target.b_wed = H.getBoolean(state, "b_wed");
    target.b_thr = H.getBoolean(state, "b_thr");
    target.b_fri = H.getBoolean(state, "b_fri");
    target.b_sat = H.getBoolean(state, "b_sat");
    target.b_sun = H.getBoolean(state, "b_sun");
    target.b_disable = H.getBoolean(state, "b_disable");
    target.b_vibrate = H.getBoolean(state, "b_vibrate");
    target.b_show_notification = H.getBoolean(state, "b_show_notification");
    target.b_send_sms = H.getBoolean(state, "b_send_sms");
    target.i_ringtone = H.getInt(state, "i_ringtone");
    target.i_wifi = H.getInt(state, "i_wifi");
    target.i_bluetooth = H.getInt(state, "i_bluetooth");
    // Has no exit counterpart: one proximity alert id serves both the enter and the exit actions
    // of a profile.
    target.i_prox_id = H.getInt(state, "i_prox_id");
    target.s_app_name_exit = H.getString(state, "s_app_name_exit");
    target.s_app_package_name_exit = H.getString(state, "s_app_package_name_exit");
    target.s_profile_name_exit = H.getString(state, "s_profile_name_exit");
    target.s_original_profile_name_exit = H.getString(state, "s_original_profile_name_exit");
    target.s_ringtone_exit = H.getString(state, "s_ringtone_exit");
    target.s_sms_message_exit = H.getString(state, "s_sms_message_exit");
    target.s_sms_number_exit = H.getString(state, "s_sms_number_exit");
    target.s_sound_profile_exit = H.getString(state, "s_sound_profile_exit");
    target.s_note_exit = H.getString(state, "s_note_exit");
    target.b_mon_exit = H.getBoolean(state, "b_mon_exit");
    target.b_tue_exit = H.getBoolean(state, "b_tue_exit");
    target.b_wed_exit = H.getBoolean(state, "b_wed_exit");
    target.b_thr_exit = H.getBoolean(state, "b_thr_exit");
    target.b_fri_exit = H.getBoolean(state, "b_fri_exit");
    target.b_sat_exit = H.getBoolean(state, "b_sat_exit");
    target.b_sun_exit = H.getBoolean(state, "b_sun_exit");
    target.b_disable_exit = H.getBoolean(state, "b_disable_exit");
    target.b_vibrate_exit = H.getBoolean(state, "b_vibrate_exit");
    target.b_show_notification_exit = H.getBoolean(state, "b_show_notification_exit");
    target.b_send_sms_exit = H.getBoolean(state, "b_send_sms_exit");
    target.i_ringtone_exit = H.getInt(state, "i_ringtone_exit");
    target.i_wifi_exit = H.getInt(state, "i_wifi_exit");
    target.i_bluetooth_exit = H.getInt(state, "i_bluetooth_exit");
    // Superclass state is restored after this class's fields, the reverse of save, which writes
    // the superclass first.
    super.restore(target, state);
  }

  /**
   * Writes the superclass state first, then one entry per field, using the same keys that restore
   * reads.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "b_edit_profile", target.b_edit_profile);
    // Always stores true when called from onSaveInstanceState, since the flag is set there just
    // before Icepick.saveInstanceState.
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putBoolean(state, "b_got_latlon", target.b_got_latlon);
    H.putInt(state, "i_radius", target.i_radius);
    // Written as a Parcelable, while the other keys hold plain booleans, ints and strings.
    H.putParcelable(state, "latlng", target.latlng);
    H.putString(state, "s_app_name", target.s_app_name);
    H.putString(state, "s_app_package_name", target.s_app_package_name);
    H.putString(state, "s_profile_name", target.s_profile_name);
    H.putString(state, "s_original_profile_name", target.s_original_profile_name);
    H.putString(state, "s_ringtone", target.s_ringtone);
    H.putString(state, "s_sms_message", target.s_sms_message);
    H.putString(state, "s_sms_number", target.s_sms_number);
    H.putString(state, "s_sound_profile", target.s_sound_profile);
    H.putString(state, "s_note", target.s_note);
    H.putBoolean(state, "b_mon", target.b_mon);
    H.putBoolean(state, "b_tue", target.b_tue);
    H.putBoolean(state, "b_wed", target.b_wed);
    H.putBoolean(state, "b_thr", target.b_thr);
    H.putBoolean(state, "b_fri", target.b_fri);
    H.putBoolean(state, "b_sat", target.b_sat);
    H.putBoolean(state, "b_sun", target.b_sun);
    H.putBoolean(state, "b_disable", target.b_disable);
    H.putBoolean(state, "b_vibrate", target.b_vibrate);
    H.putBoolean(state, "b_show_notification", target.b_show_notification);
    H.putBoolean(state, "b_send_sms", target.b_send_sms);
    H.putInt(state, "i_ringtone", target.i_ringtone);
    H.putInt(state, "i_wifi", target.i_wifi);
    H.putInt(state, "i_bluetooth", target.i_bluetooth);
    H.putInt(state, "i_prox_id", target.i_prox_id);
    H.putString(state, "s_app_name_exit", target.s_app_name_exit);
    H.putString(state, "s_app_package_name_exit", target.s_app_package_name_exit);
    H.putString(state, "s_profile_name_exit", target.s_profile_name_exit);
    H.putString(state, "s_original_profile_name_exit", target.s_original_profile_name_exit);
    H.putString(state, "s_ringtone_exit", target.s_ringtone_exit);
    H.putString(state, "s_sms_message_exit", target.s_sms_message_exit);
    H.putString(state, "s_sms_number_exit", target.s_sms_number_exit);
    H.putString(state, "s_sound_profile_exit", target.s_sound_profile_exit);
    H.putString(state, "s_note_exit", target.s_note_exit);
    H.putBoolean(state, "b_mon_exit", target.b_mon_exit);
    H.putBoolean(state, "b_tue_exit", target.b_tue_exit);
    H.putBoolean(state, "b_wed_exit", target.b_wed_exit);
    H.putBoolean(state, "b_thr_exit", target.b_thr_exit);
    H.putBoolean(state, "b_fri_exit", target.b_fri_exit);
    H.putBoolean(state, "b_sat_exit", target.b_sat_exit);
    H.putBoolean(state, "b_sun_exit", target.b_sun_exit);
    H.putBoolean(state, "b_disable_exit", target.b_disable_exit);
    H.putBoolean(state, "b_vibrate_exit", target.b_vibrate_exit);
    H.putBoolean(state, "b_show_notification_exit", target.b_show_notification_exit);
    H.putBoolean(state, "b_send_sms_exit", target.b_send_sms_exit);
    H.putInt(state, "i_ringtone_exit", target.i_ringtone_exit);
    H.putInt(state, "i_wifi_exit", target.i_wifi_exit);
    H.putInt(state, "i_bluetooth_exit", target.i_bluetooth_exit);
  }
}
