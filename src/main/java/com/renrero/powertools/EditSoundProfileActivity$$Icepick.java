/*
 * Saves the six @State boolean fields of EditSoundProfileActivity into a Bundle and restores them
 * onto the activity, each under its own key, through an Icepick Injector.Helper that prefixes
 * every key with this class's name.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "unchecked", "deprecation" })
public class EditSoundProfileActivity$$Icepick<T extends EditSoundProfileActivity> extends Injector.Object<T> {
  // Stays empty because every field handled here is a plain boolean that the helper reads and
  // writes itself.
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.EditSoundProfileActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means a fresh start, so the fields keep their declared defaults.
    if (state == null) {
      return;
    }
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.b_disable = H.getBoolean(state, "b_disable");
    target.b_media = H.getBoolean(state, "b_media");
    target.b_alarm = H.getBoolean(state, "b_alarm");
    target.b_notification = H.getBoolean(state, "b_notification");
    target.b_ringtone = H.getBoolean(state, "b_ringtone");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass writes first, so its entries come before this class's six keys.
    super.save(target, state);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putBoolean(state, "b_disable", target.b_disable);
    H.putBoolean(state, "b_media", target.b_media);
    H.putBoolean(state, "b_alarm", target.b_alarm);
    H.putBoolean(state, "b_notification", target.b_notification);
    H.putBoolean(state, "b_ringtone", target.b_ringtone);
  }
}
