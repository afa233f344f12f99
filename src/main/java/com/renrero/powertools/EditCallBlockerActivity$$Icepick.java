/*
 * Saves and restores the activity's @State fields in a Bundle, using each field's name as its key.
 * save calls super first and restore calls super last, and both methods must list the same keys
 * with matching types. restore returns at once when the bundle is null, as on a first launch, so
 * the constructor defaults stay in place.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class EditCallBlockerActivity$$Icepick<T extends EditCallBlockerActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  /**
   * H reads and writes each value under its key, scoped by this prefix string. No code here adds
   * to BUNDLERS, so it stays empty and each field uses a plain boolean, String or int accessor.
   */
  private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.EditCallBlockerActivity$$Icepick.", BUNDLERS);

  /**
   * A missing key leaves the field as the helper returns it, so the restore order of fields does
   * not matter.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    // contactID is not listed here, so it is not restored.
    target.b_edit_user = H.getBoolean(state, "b_edit_user");
    target.s_orignal_name = H.getString(state, "s_orignal_name");
    target.s_phone = H.getString(state, "s_phone");
    target.s_filter_name = H.getString(state, "s_filter_name");
    target.b_vibrate = H.getBoolean(state, "b_vibrate");
    target.b_disable = H.getBoolean(state, "b_disable");
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.i_type = H.getInt(state, "i_type");
    target.i_delay_hangup = H.getInt(state, "i_delay_hangup");
    target.i_match_number = H.getInt(state, "i_match_number");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "b_edit_user", target.b_edit_user);
    H.putString(state, "s_orignal_name", target.s_orignal_name);
    H.putString(state, "s_phone", target.s_phone);
    H.putString(state, "s_filter_name", target.s_filter_name);
    H.putBoolean(state, "b_vibrate", target.b_vibrate);
    H.putBoolean(state, "b_disable", target.b_disable);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putInt(state, "i_type", target.i_type);
    H.putInt(state, "i_delay_hangup", target.i_delay_hangup);
    H.putInt(state, "i_match_number", target.i_match_number);
  }
}
