/*
 * Saves and restores the @State fields of PrefsGMailActivity in a Bundle so that its form survives
 * the activity being recreated. save writes each field under a key that matches the field's name,
 * and restore reads the same keys back into the target's fields. H is built with a key prefix and
 * the BUNDLERS map, which nothing here adds to, and every get and put call goes through it.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PrefsGMailActivity$$Icepick<T extends com.renrero.powertools.PrefsGMailActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.PrefsGMailActivity$$Icepick.", BUNDLERS);

  /**
   * A null state means there is nothing to restore, as on an activity's first creation, so the
   * target keeps its field defaults.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.b_vibrate = H.getBoolean(state, "b_vibrate");
    target.b_disable = H.getBoolean(state, "b_disable");
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.b_edit_user = H.getBoolean(state, "b_edit_user");
    target.i_type = H.getInt(state, "i_type");
    target.i_selected_folder = H.getInt(state, "i_selected_folder");
    target.i_interval = H.getInt(state, "i_interval");
    target.s_email = H.getString(state, "s_email");
    target.s_password = H.getString(state, "s_password");
    target.s_account = H.getString(state, "s_account");
    target.s_server_name = H.getString(state, "s_server_name");
    target.s_orignal_name = H.getString(state, "s_orignal_name");
    target.s_spam_folder = H.getString(state, "s_spam_folder");
    // The superclass runs after this class's own fields are set, the reverse of the order in save.
    super.restore(target, state);
  }

  /**
   * Each key written here must match its read in restore; a renamed key would make that field come
   * back with the helper's default instead.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "b_vibrate", target.b_vibrate);
    H.putBoolean(state, "b_disable", target.b_disable);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putBoolean(state, "b_edit_user", target.b_edit_user);
    H.putInt(state, "i_type", target.i_type);
    H.putInt(state, "i_selected_folder", target.i_selected_folder);
    H.putInt(state, "i_interval", target.i_interval);
    H.putString(state, "s_email", target.s_email);
    H.putString(state, "s_password", target.s_password);
    H.putString(state, "s_account", target.s_account);
    H.putString(state, "s_server_name", target.s_server_name);
    H.putString(state, "s_orignal_name", target.s_orignal_name);
    H.putString(state, "s_spam_folder", target.s_spam_folder);
  }
}
