/*
 * Copies the annotated state fields of EditAppLockActivity into a Bundle and back again. save
 * writes each field under a key equal to its name, and restore reads the same keys into the
 * target. Both methods go through the shared helper H, built with the class-name string and the
 * BUNDLERS map. Each key written by a put call must match its get call exactly, or that field
 * comes back with the helper's default instead of its saved value.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
@SuppressWarnings("ALL")
public class EditAppLockActivity$$Icepick<T extends EditAppLockActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.EditAppLockActivity$$Icepick.", BUNDLERS);

  /**
   * A null bundle means a fresh start, so the target keeps the values set by its field
   * initializers and constructor.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.b_lock = H.getBoolean(state, "b_lock");
    target.b_lcd = H.getBoolean(state, "b_lcd");
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.b_edit_user = H.getBoolean(state, "b_edit_user");
    target.curBrightnessValue = H.getInt(state, "curBrightnessValue");
    target.curBrightnessMode = H.getInt(state, "curBrightnessMode");
    target.i_brightness = H.getInt(state, "i_brightness");
    target.s_app_name = H.getString(state, "s_app_name");
    target.s_package_name = H.getString(state, "s_package_name");
    super.restore(target, state);
  }

  /**
   * Writes the same nine keys that restore reads, so adding a state field means adding it to both
   * methods.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "b_lock", target.b_lock);
    H.putBoolean(state, "b_lcd", target.b_lcd);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putBoolean(state, "b_edit_user", target.b_edit_user);
    H.putInt(state, "curBrightnessValue", target.curBrightnessValue);
    H.putInt(state, "curBrightnessMode", target.curBrightnessMode);
    H.putInt(state, "i_brightness", target.i_brightness);
    H.putString(state, "s_app_name", target.s_app_name);
    H.putString(state, "s_package_name", target.s_package_name);
  }
}
