/*
 * Registers a gyroscope listener with the system sensor service at game rate as soon as it is
 * constructed, and forwards each reading's three axis values to the current Listener. setListener
 * and the sensor callback both lock the Gyroscope instance, so once setListener returns, later
 * readings go only to the new listener; readings arriving while it is null are dropped.
 */
package ai.dordevik.anurasdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Gyroscope
{
    public interface Listener {
        void onRotation(float x, float y, float z);
    }

    private Listener listener;

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public Gyroscope(Context context) {
        SensorManager manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroSensor = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        manager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                synchronized (Gyroscope.this) {
                    if (listener != null) {
                        listener.onRotation(event.values[0], event.values[1], event.values[2]);
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
    }
}
