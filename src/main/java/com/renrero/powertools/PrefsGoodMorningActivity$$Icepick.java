/*
 * Copies the activity's @State fields into a Bundle and back, using each field's name as its key,
 * so the values survive the activity being destroyed and recreated. The activity triggers restore
 * from onCreate and save from onSaveInstanceState. The helper gets a class-specific prefix and the
 * shared bundler map, and all reads and writes go through it.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
public class PrefsGoodMorningActivity$$Icepick<T extends com.renrero.powertools.PrefsGoodMorningActivity> extends Injector.Object<T> {
  /**
   * Nothing is ever added to this map here, so the helper gets an empty bundler registry.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.PrefsGoodMorningActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // On a first launch there is no Bundle, so the fields keep their initial values and the
    // activity reads them from its preferences file instead.
    if (state == null) {
      return;
    }
    target.b_disable = H.getBoolean(state, "b_disable");
    target.b_disable_weather = H.getBoolean(state, "b_disable_weather");
    target.b_disable_calendar = H.getBoolean(state, "b_disable_calendar");
    target.b_disable_gmail = H.getBoolean(state, "b_disable_gmail");
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.i_measurement = H.getInt(state, "i_measurement");
    target.yahooPlaceAPIsQuery = H.getString(state, "yahooPlaceAPIsQuery");
    target.s_woeid = H.getString(state, "s_woeid");
    target.s_city_name = H.getString(state, "s_city_name");
    target.s_change_time = H.getString(state, "s_change_time");
    target.s_activation_time = H.getString(state, "s_activation_time");
    // The superclass fields are restored after this class's own fields; save calls the superclass
    // first.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The keys must match the ones read in restore exactly, or a restored field falls back to the
    // helper's default.
    super.save(target, state);
    H.putBoolean(state, "b_disable", target.b_disable);
    H.putBoolean(state, "b_disable_weather", target.b_disable_weather);
    H.putBoolean(state, "b_disable_calendar", target.b_disable_calendar);
    H.putBoolean(state, "b_disable_gmail", target.b_disable_gmail);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putInt(state, "i_measurement", target.i_measurement);
    H.putString(state, "yahooPlaceAPIsQuery", target.yahooPlaceAPIsQuery);
    H.putString(state, "s_woeid", target.s_woeid);
    H.putString(state, "s_city_name", target.s_city_name);
    H.putString(state, "s_change_time", target.s_change_time);
    H.putString(state, "s_activation_time", target.s_activation_time);
  }
}
