/*
 * Call isSupported before startListening, since it sets the shared sensorManager and sensor that
 * startListening uses; without it they are null and registration throws. Everything is static, so
 * there is one registration and one listener for the whole app, and the shake time and facing
 * state carry over between readings.
 */
package com.renrero.powertools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the accelerometer for one listener at a time: every reading goes to onAccelerationChanged,
 * a force past the threshold (in g) to onShake, and a turn of the screen down or up to onFlip
 * (0 down, 1 up, as ptService's ID_FLIP_DOWN and ID_FLIP_UP).
 */
public class AccelerometerManager
{
    private static final float SHAKE_THRESHOLD = 2.5f;
    private static final long SHAKE_INTERVAL = 1000;
    private static final float FLIP_Z = 7.0f;

    private static SensorManager sensorManager;
    private static Sensor sensor;
    private static AccelerometerListener listener;
    private static boolean running = false;
    private static long lastShake = 0;
    private static int facing = -1;

    public static boolean isSupported(Context context)
    {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = (sensorManager != null) ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        return sensor != null;
    }

    public static boolean isListening()
    {
        return running;
    }

    public static void startListening(AccelerometerListener accelerometerListener)
    {
        stopListening();
        listener = accelerometerListener;
        // Resetting facing to -1 means the first reading that clearly shows a side is always
        // reported as a flip.
        facing = -1;
        // running is true only when the registration succeeds, so stopListening unregisters only
        // then.
        running = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public static void stopListening()
    {
        if (running)
            sensorManager.unregisterListener(sensorEventListener);
        running = false;
    }

    private static final SensorEventListener sensorEventListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            listener.onAccelerationChanged(x, y, z);

            // Dividing the magnitude by gravity gives g: a phone lying still reads about 1, so 2.5
            // needs a magnitude above about 24.5 m/s².
            float force = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            long now = System.currentTimeMillis();
            // The interval lets through at most one shake per second, however many readings stay
            // above the threshold.
            if (force > SHAKE_THRESHOLD && now - lastShake > SHAKE_INTERVAL)
            {
                lastShake = now;
                listener.onShake(force);
            }

            // Between -7 and 7 on z the side stays as it was, so a phone tilted partway fires
            // nothing; for example, z = -8 gives ID_FLIP_DOWN and z = 3 keeps the last side.
            int side = z < -FLIP_Z ? ptService.ID_FLIP_DOWN : (z > FLIP_Z ? ptService.ID_FLIP_UP : facing);
            if (side != facing)
            {
                facing = side;
                listener.onFlip(side);
            }
        }
    };
}
