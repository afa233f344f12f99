/*
 * Copies the activity's @State fields into a Bundle and back, through the shared helper H. H
 * builds each key from the fixed class-name prefix plus the field name. save lets the parent
 * injector write first and then adds nine values. restore reads the same nine keys and then hands
 * off to the parent. The key lists in save and restore must match each other and the annotated
 * fields.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class EditGeofenceProfileActivity$$Icepick<T extends EditGeofenceProfileActivity>
  extends Injector.Object<T>
{
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap();
  /**
   * Every key passes through H, so it is stored as the prefix string followed by the field name,
   * such as the prefix plus "s_note".
   */
  private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.EditGeofenceProfileActivity$$Icepick.", BUNDLERS);
  
  @Override
  public void restore(T target, Bundle state)
  {
    // A null bundle means there is nothing to restore, so the fields keep their initial values,
    // such as b_state_saved staying false.
    if (state == null) {
      return;
    }
    target.b_state_saved = H.getBoolean(state, "b_state_saved");
    target.b_disable = H.getBoolean(state, "b_disable");
    target.s_app_name = H.getString(state, "s_app_name");
    target.s_ringtone = H.getString(state, "s_ringtone");
    target.s_sms_message = H.getString(state, "s_sms_message");
    target.s_sms_number = H.getString(state, "s_sms_number");
    target.s_note = H.getString(state, "s_note");
    target.b_edit_schedule = H.getBoolean(state, "b_edit_schedule");
    target.b_send_sms = H.getBoolean(state, "b_send_sms");
    super.restore(target, state);
  }
  
  @Override
  public void save(T target, Bundle state)
  {
    super.save(target, state);
    H.putBoolean(state, "b_state_saved", target.b_state_saved);
    H.putBoolean(state, "b_disable", target.b_disable);
    H.putString(state, "s_app_name", target.s_app_name);
    H.putString(state, "s_ringtone", target.s_ringtone);
    H.putString(state, "s_sms_message", target.s_sms_message);
    H.putString(state, "s_sms_number", target.s_sms_number);
    H.putString(state, "s_note", target.s_note);
    H.putBoolean(state, "b_edit_schedule", target.b_edit_schedule);
    H.putBoolean(state, "b_send_sms", target.b_send_sms);
  }
}
