/*
 * Saves the two @State boolean fields of a PasswordActivity into a Bundle and reads them back,
 * each by its field name through the shared helper H; restore does nothing when the Bundle is
 * null.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PasswordActivity$$Icepick<T extends PasswordActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.PasswordActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.b_icepick_app_lock = H.getBoolean(state, "b_icepick_app_lock");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // save writes the superclass state first, while restore reads these fields before calling
    // super.
    super.save(target, state);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putBoolean(state, "b_icepick_app_lock", target.b_icepick_app_lock);
  }
}
