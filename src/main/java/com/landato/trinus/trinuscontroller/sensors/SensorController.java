/*
 * Turns fused orientation from an OrientationTracker into rotation values for the shared
 * ControlPacket. start launches the tracker and registers an accelerometer listener at the fastest
 * rate. On each accelerometer event the listener samples the tracker's rotation matrix and remaps
 * it. It then converts the matrix to a quaternion and to Euler angles, subtracts the recentre
 * offsets and writes both into the packet. recenter only sets a flag, which the next event
 * consumes.
 */
package com.landato.trinus.trinuscontroller.sensors;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.sensors.fusion.tracking.core.OrientationTracker;
import com.landato.trinus.trinuscontroller.connection.ControlPacket;

@SuppressLint("InlinedApi")
public class SensorController {
    /**
     * Public and static, so every instance writes the same array and the last quaternion stays
     * readable from any code.
     */
    public static float[] rotationVector = new float[4];
    private SensorManager sensorManager;
    boolean recenterPending = false;
    private float[] orientation = new float[3];
    OrientationTracker orientationProvider = null;
    boolean started = false;

    ControlPacket packet = null;
    Activity activity;

    /**
     * The 16-element matrices are 4×4, with the diagonal at indices 0, 5 and 10.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        private float currentAngles[] = new float[3];
        private float offsetAngles[] = new float[3];
        float[] rotationMatrix = new float[16];

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        @SuppressLint("NewApi")
        public void onSensorChanged(SensorEvent event) {
            if (orientationProvider != null) {
                orientationProvider.getRotationMatrix(rotationMatrix, 0);

                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);

                matrixToQuaternion(rotationMatrix, rotationVector, 0);

                matrixToEulerAngles(rotationMatrix, orientation, 0);
                currentAngles[0] = orientation[0];
                currentAngles[1] = orientation[1];
                currentAngles[2] = orientation[2];
            }

            // the second angle is never re-centred
            if (recenterPending) {
                // The offsets taken here make angles 0 and 2 read 0 right after the subtraction
                // below. If angle 0 is 30 at recentre it becomes 0, and a later 45 reads as 15.
                recenterPending = false;
                offsetAngles[0] = currentAngles[0];
                offsetAngles[2] = currentAngles[2];
            }

            currentAngles[0] -= offsetAngles[0];
            currentAngles[1] -= offsetAngles[1];
            currentAngles[2] -= offsetAngles[2];

            packet.setRotation(currentAngles[0], currentAngles[1], currentAngles[2]);
            packet.setQuaternion(rotationVector[0], rotationVector[1], rotationVector[2], rotationVector[3]);
        }
    };

    public SensorController(Activity activity, ControlPacket packet) {
        this.packet = packet;
        this.activity = activity;
    }

    // writes x, y, z, w scaled by the radians-to-degrees factor, x and y negated
    static public void matrixToQuaternion(float[] matrix, float[] result, int resultOffset) {
        // result needs room for four floats from resultOffset. With offset 2, length must be at
        // least 6.
        if (resultOffset + 4 > result.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }

        // trace of the matrix
        float trace = matrix[0] + matrix[5] + matrix[10];
        float w,x,y,z;

        // The branch is chosen to keep the square-root argument large. A non-negative trace solves
        // for w first; otherwise the component with the largest diagonal entry is solved first and
        // the rest are derived from it. For the identity matrix, trace is 3, s is 2, w is 1, s
        // becomes 0.25 and x, y and z are 0, so w scales to 57.2957795.
        if ( trace >= 0.0f ) {

            float s = (float)Math.sqrt(trace + 1.0f);
            w = s * 0.5f;
            s = 0.5f / s;
            x = (matrix[9] - matrix[6]) * s;
            y = (matrix[2] - matrix[8]) * s;
            z = (matrix[4] - matrix[1]) * s;

        } else if ( matrix[0] > matrix[5] && matrix[0] > matrix[10] ) {

            float s = (float)Math.sqrt(1.0f + matrix[0] - matrix[5] - matrix[10]);
            x = s * 0.5f;
            s = 0.5f / s;
            y = (matrix[4] + matrix[1]) * s;
            z = (matrix[2] + matrix[8]) * s;
            w = (matrix[9] - matrix[6]) * s;

        } else if ( matrix[5] > matrix[10] ) {

            float s = (float)Math.sqrt(1.0f + matrix[5] - matrix[0] - matrix[10]);
            y = s * 0.5f;
            s = 0.5f / s;
            x = (matrix[4] + matrix[1]) * s;
            z = (matrix[9] + matrix[6]) * s;
            w = (matrix[2] - matrix[8]) * s;

        } else {

            float s = (float)Math.sqrt(1.0f + matrix[10] - matrix[0] - matrix[5]);
            z = s * 0.5f;
            s = 0.5f / s;
            x = (matrix[2] + matrix[8]) * s;
            y = (matrix[9] + matrix[6]) * s;
            w = (matrix[4] - matrix[1]) * s;

        }

        result[resultOffset + 0] = -57.2957795f * x;
        result[resultOffset + 1] = -57.2957795f * y;
        result[resultOffset + 2] = 57.2957795f * z;
        result[resultOffset + 3] = 57.2957795f * w;
    }

    // Euler angles in degrees
    static public void matrixToEulerAngles(float[] matrix, float[] result, int resultOffset) {
        if (resultOffset + 3 > result.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }

        float x, y, z;
        double c;
        float s;

        // matrix[6] is the sine of the angle stored at index 1, and c is its cosine. When c drops
        // below 0.01 (that angle near ±90°), the other two angles cannot be separated. Angle 0 is
        // then fixed at 0 and angle 2 takes the whole rotation.
        s = matrix[6];
        c = Math.sqrt(1 - matrix[6] * matrix[6]);

        x = (float)Math.asin(s);

        if (c >= 0.01f) {
            y = (float)Math.atan2(-matrix[2], matrix[10]);
            z = (float)Math.atan2(-matrix[4], matrix[5]);
        }
        else {
            y = 0.0f;
            z = (float)Math.atan2(matrix[1], matrix[0]);
        }

        // x is stored at index 1 and y at index 0, swapped from their computation order. The
        // identity matrix gives 0, 0, 0.
        result[resultOffset + 1] = 57.2957795f * x;
        result[resultOffset + 0] = 57.2957795f * y;
        result[resultOffset + 2] = 57.2957795f * z;
    }

    /**
     * The packet must be non-null, since every sensor event writes to it. recenter runs first, so
     * the first event zeroes angles 0 and 2. Always returns 0.
     */
    public int start() {
        started = true;

        recenter();

        sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);

        orientationProvider = OrientationTracker.create(activity);
        orientationProvider.setFilteringEnabled(true);
        orientationProvider.setBiasCorrectionEnabled(true);
        orientationProvider.setFilterFactor(1.0f);
        orientationProvider.startTracking();

        // Accelerometer events only set the sampling pace; the angles come from the tracker.
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);

        return 0;
    }

    /**
     * The null checks let stop run even when start never created the tracker or sensor manager.
     */
    public void stop() {
        started = false;
        if (orientationProvider != null) {
            orientationProvider.stopTracking();
        }

        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(sensorListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("trinuscontroller", "Sensor stopped");
    }

    /**
     * Takes effect on the next sensor event, not at once.
     */
    public void recenter() {
        recenterPending = true;
    }
}
