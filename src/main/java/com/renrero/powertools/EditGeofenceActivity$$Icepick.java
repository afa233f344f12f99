package com.renrero.powertools;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnnecessaryInterfaceModifier")
public class EditGeofenceActivity$$Icepick<T extends EditGeofenceActivity>
    extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H =
      new Injector.Helper("com.renrero.powertools.EditGeofenceActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved state, the field initial values stay.
    if (state == null) {
      return;
    }
    target.b_edit_profile = H.getBoolean(state, "b_edit_profile");
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.b_got_latlon = H.getBoolean(state, "b_got_latlon");
    target.i_radius = H.getInt(state, "i_radius");
    target.latlng = (LatLng) H.getParcelable(state, "latlng");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // super is called first so parent state is written before this class's fields.
    super.save(target, state);
    H.putBoolean(state, "b_edit_profile", target.b_edit_profile);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putBoolean(state, "b_got_latlon", target.b_got_latlon);
    H.putInt(state, "i_radius", target.i_radius);
    H.putParcelable(state, "latlng", target.latlng);
  }
}
