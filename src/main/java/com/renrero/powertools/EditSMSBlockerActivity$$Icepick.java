/*
 * Copies the ten @State fields of an EditSMSBlockerActivity to and from a Bundle, one key per
 * field under the field's own name, and hands superclass state to the parent injector. The Helper
 * H is built with this class's qualified name as its base string and with the BUNDLERS map, which
 * nothing here fills because all ten fields are booleans or strings.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class EditSMSBlockerActivity$$Icepick<T extends EditSMSBlockerActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.EditSMSBlockerActivity$$Icepick.", BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    // A null Bundle means a fresh launch, so the activity keeps its field initialisers.
    if (state == null) {
      return;
    }
    target.b_edit_user = H.getBoolean(state, "b_edit_user");
    target.b_vibrate = H.getBoolean(state, "b_vibrate");
    target.b_disable = H.getBoolean(state, "b_disable");
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.s_orignal_name = H.getString(state, "s_orignal_name");
    target.s_keyword = H.getString(state, "s_keyword");
    target.s_phone = H.getString(state, "s_phone");
    target.s_filter_name = H.getString(state, "s_filter_name");
    target.s_ringtone = H.getString(state, "s_ringtone");
    target.s_led_profile = H.getString(state, "s_led_profile");
    // Parent-class state is restored after these ten fields.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Parent-class state is saved first. Only the ten @State fields are written here.
    super.save(target, state);
    // Each key must match the one read in restore for the value to come back.
    H.putBoolean(state, "b_edit_user", target.b_edit_user);
    H.putBoolean(state, "b_vibrate", target.b_vibrate);
    H.putBoolean(state, "b_disable", target.b_disable);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putString(state, "s_orignal_name", target.s_orignal_name);
    H.putString(state, "s_keyword", target.s_keyword);
    H.putString(state, "s_phone", target.s_phone);
    H.putString(state, "s_filter_name", target.s_filter_name);
    H.putString(state, "s_ringtone", target.s_ringtone);
    H.putString(state, "s_led_profile", target.s_led_profile);
  }
}
