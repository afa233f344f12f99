/*
 * Saves and restores the three @State boolean fields of ShakeActivity to and from an Android
 * Bundle, storing each one under its field name through a shared helper keyed with this class's
 * prefix.
 */
package com.renrero.powertools;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ShakeActivity$$Icepick<T extends com.renrero.powertools.ShakeActivity> extends Injector.Object<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
    private static final Injector.Helper H = new Injector.Helper("com.renrero.powertools.ShakeActivity$$Icepick.", BUNDLERS);
    @Override
    public void restore(T target, Bundle state) {
        // A null bundle means there is no earlier state, so the fields keep their initial values
        // and the parent restore is skipped.
        if (state == null) return;
        target.b_alarm = H.getBoolean(state, "b_alarm");
        target.b_incoming_call = H.getBoolean(state, "b_incoming_call");
        target.b_state_saved = H.getBoolean(state, "b_state_saved");
        super.restore(target, state);
    }
    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putBoolean(state, "b_alarm", target.b_alarm);
        H.putBoolean(state, "b_incoming_call", target.b_incoming_call);
        H.putBoolean(state, "b_state_saved", target.b_state_saved);
    }
}
