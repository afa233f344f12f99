package com.android.internal.telephony;

/**
 * The framework's hidden phone service interface, declared by the app as phone apps do (the SDK
 * does not export it). IncomingCallReciever casts what TelephonyManager.getITelephony returns to
 * it and calls endCall.
 */
public interface ITelephony {
    boolean endCall();
}
