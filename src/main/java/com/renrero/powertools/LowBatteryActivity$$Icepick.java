/*
 * Copies the six @State fields of a LowBatteryActivity into and out of a Bundle. save lets the
 * parent injector write first and then stores each field under a fixed key. restore reads the same
 * keys back and then hands over to the parent. The keys in the two methods must match exactly;
 * otherwise a saved value is never found again.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class LowBatteryActivity$$Icepick<T extends LowBatteryActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.LowBatteryActivity$$Icepick.", BUNDLERS);

  @SuppressWarnings("unchecked")
  @Override public void restore(T target, Bundle state) {
    // With no saved Bundle there is nothing to read, so the target's fields stay as they are and
    // the parent restore is skipped as well.
    if (state == null) {
      return;
    }
    target.i_ice_battery = H.getInt(state, "i_ice_battery");
    target.b_ice_enabled = H.getBoolean(state, "b_ice_enabled");
    target.b_ice_wifi = H.getBoolean(state, "b_ice_wifi");
    target.b_ice_bluetooth = H.getBoolean(state, "b_ice_bluetooth");
    target.b_ice_ringtone = H.getBoolean(state, "b_ice_ringtone");
    target.b_ice_saved = H.getBoolean(state, "b_ice_saved");
    super.restore(target, state);
  }

  @SuppressWarnings("unchecked")
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "i_ice_battery", target.i_ice_battery);
    H.putBoolean(state, "b_ice_enabled", target.b_ice_enabled);
    H.putBoolean(state, "b_ice_wifi", target.b_ice_wifi);
    H.putBoolean(state, "b_ice_bluetooth", target.b_ice_bluetooth);
    H.putBoolean(state, "b_ice_ringtone", target.b_ice_ringtone);
    H.putBoolean(state, "b_ice_saved", target.b_ice_saved);
  }
}
