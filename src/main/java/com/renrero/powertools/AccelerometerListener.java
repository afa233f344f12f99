/*
 * Callback contract for acceleration readings, shake force and flip orientation.
 */
package com.renrero.powertools;

public interface AccelerometerListener
{
    abstract void onAccelerationChanged(float x, float y, float z);

    abstract void onShake(float force);

    abstract void onFlip(int orientation);
}
