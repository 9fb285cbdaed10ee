package com.sensors.fusion.tracking.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ixnotro.sensors.fusion.math.rotation.Matrix3;
import com.ixnotro.sensors.fusion.math.rotation.Rotations;
import com.ixnotro.sensors.fusion.math.rotation.Vector3;

/**
 * Tracks the device's orientation: the gyroscope turns it, and with filtering on the accelerometer
 * pulls its gravity back toward the measured one. With bias correction on, the gyroscope's reading
 * while the device is still is taken as its offset and taken off every rate.
 */
public class OrientationTracker implements SensorEventListener {
    private static final double NANOS_TO_SECONDS = 1e-9;
    // Share of the gravity error taken off per accelerometer event, before the filter factor.
    private static final double FILTER_GAIN = 0.02;
    // Share of the remaining offset learnt per still gyroscope event.
    private static final double BIAS_GAIN = 0.01;
    // Slower than this (rad/s), with gravity alone on the accelerometer, the device counts as still.
    private static final double STILL_RATE = 0.1;
    private static final double STILL_ACCELERATION_ERROR = 0.5;

    private final SensorManager sensorManager;
    // device to world
    private final Matrix3 orientation = new Matrix3();
    private final Matrix3 step = new Matrix3();
    private final Vector3 rate = new Vector3();
    private final Vector3 bias = new Vector3();
    private final Vector3 expectedGravity = new Vector3();
    private final Vector3 measuredGravity = new Vector3();
    private long lastGyroscopeTimestamp = 0;
    private boolean still = false;

    private boolean filteringEnabled = false;
    private boolean biasCorrectionEnabled = false;
    private float filterFactor = 1;

    private OrientationTracker(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        orientation.setIdentity();
    }

    public static OrientationTracker create(Activity activity) {
        return new OrientationTracker((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    public void setFilteringEnabled(boolean enabled) {
        filteringEnabled = enabled;
    }

    public void setBiasCorrectionEnabled(boolean enabled) {
        biasCorrectionEnabled = enabled;
    }

    public void setFilterFactor(float factor) {
        filterFactor = factor;
    }

    public void startTracking() {
        lastGyroscopeTimestamp = 0;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void stopTracking() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Writes the device-to-world rotation as a row-major 4x4 matrix, as
     * SensorManager.getRotationMatrix does.
     */
    public synchronized void getRotationMatrix(float[] matrix, int offset) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                matrix[offset + row * 4 + col] = (row < 3 && col < 3) ? (float) orientation.get(row, col) : (row == col ? 1 : 0);
            }
        }
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            onGyroscope(event);
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            onAccelerometer(event);
        }
    }

    private void onGyroscope(SensorEvent event) {
        rate.set(event.values[0], event.values[1], event.values[2]);
        if (biasCorrectionEnabled) {
            if (still && rate.length() < STILL_RATE) {
                bias.set(bias.x + (rate.x - bias.x) * BIAS_GAIN,
                        bias.y + (rate.y - bias.y) * BIAS_GAIN,
                        bias.z + (rate.z - bias.z) * BIAS_GAIN);
            }
            Vector3.subtract(rate, bias, rate);
        }
        if (lastGyroscopeTimestamp != 0) {
            // The rate is in the device's frame, so the turn is applied on the device's side.
            rate.scale((event.timestamp - lastGyroscopeTimestamp) * NANOS_TO_SECONDS);
            Rotations.matrixFromRotationVector(rate, step);
            Matrix3.multiply(orientation, step, orientation);
        }
        lastGyroscopeTimestamp = event.timestamp;
    }

    private void onAccelerometer(SensorEvent event) {
        measuredGravity.set(event.values[0], event.values[1], event.values[2]);
        still = Math.abs(measuredGravity.length() - SensorManager.GRAVITY_EARTH) < STILL_ACCELERATION_ERROR;
        if (!filteringEnabled) {
            return;
        }
        // World up as the device sees it is the bottom row of the device-to-world rotation.
        expectedGravity.set(orientation.get(2, 0), orientation.get(2, 1), orientation.get(2, 2));
        Rotations.rotationBetween(expectedGravity, measuredGravity, step);
        // Turning the device's frame by the inverse of part of that turn moves the expected
        // gravity that part of the way toward the measured one.
        Rotations.rotationVectorFromMatrix(step, rate);
        rate.scale(-filterFactor * FILTER_GAIN);
        Rotations.matrixFromRotationVector(rate, step);
        Matrix3.multiply(orientation, step, orientation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
