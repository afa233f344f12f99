/*
 * Writes each @State field of LEDSetupActivity into a Bundle and reads it back under the same
 * keys, which Helper prefixes with this class's name. save and restore must list the same keys
 * with the same types. restore ignores a null bundle, so a first launch keeps the field defaults.
 * Both methods hand off to the superclass injector, so state declared by a parent class is kept as
 * well.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class LEDSetupActivity$$Icepick<T extends LEDSetupActivity> extends Injector.Object<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.LEDSetupActivity$$Icepick.", BUNDLERS);

    @Override public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }
        // b_state_saved comes back true here, which keeps onCreate from reloading the profile from
        // the file over the restored edits.
        target.b_state_saved = H.getBoolean(state, "b_state_saved");
        target.b_edit_user = H.getBoolean(state, "b_edit_user");
        target.i_led_color = H.getInt(state, "i_led_color");
        target.i_led_delay = H.getInt(state, "i_led_delay");
        target.i_led_repeat = H.getInt(state, "i_led_repeat");
        target.s_custom_led = H.getString(state, "s_custom_led");
        target.s_led_name = H.getString(state, "s_led_name");
        target.s_orignal_name = H.getString(state, "s_orignal_name");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        H.putBoolean(state, "b_state_saved", target.b_state_saved);
        H.putBoolean(state, "b_edit_user", target.b_edit_user);
        H.putInt(state, "i_led_color", target.i_led_color);
        H.putInt(state, "i_led_delay", target.i_led_delay);
        H.putInt(state, "i_led_repeat", target.i_led_repeat);
        H.putString(state, "s_custom_led", target.s_custom_led);
        H.putString(state, "s_led_name", target.s_led_name);
        H.putString(state, "s_orignal_name", target.s_orignal_name);
    }
}
