/*
 * Copies the two @State fields of EditScheduleActivity, b_state_saved and b_disable, into a Bundle
 * and back, each under a key built from the prefix held in H.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class EditScheduleActivity$$Icepick<T extends EditScheduleActivity> extends Injector.Object<T> {

  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H =
      new Injector.Helper("com.renrero.powertools.EditScheduleActivity$$Icepick.", BUNDLERS);

  @Override 
  public void restore(T target, Bundle state) {
    // A null bundle means a fresh start, so the target keeps its field defaults.
    if (state == null) {
      return;
    }
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.b_disable = H.getBoolean(state, "b_disable");
    super.restore(target, state);
  }

  @Override 
  public void save(T target, Bundle state) {
    // The parent types' state is written first, then this class's two booleans.
    super.save(target, state);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putBoolean(state, "b_disable", target.b_disable);
  }
}
