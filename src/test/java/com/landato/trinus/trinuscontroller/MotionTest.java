/*
 * Feeds gyroscope and accelerometer events at 100 Hz through Robolectric's sensor shadow into a
 * launched MainActivity and reads the angles and other floats it writes into the control packet.
 * Each test starts after five still, upright seconds. The tests check that stillness holds the
 * angles, that a one-second 90°/s turn moves one angle by about 90°, and that reset recentres.
 * They also check that a held accelerometer tilt is reached gradually and that a steady gyroscope
 * offset stops turning the angles once it is learnt.
 */
package com.landato.trinus.trinuscontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Motion through MainActivity's tracking, the device held upright (its y axis up). */
public class MotionTest extends ControllerTestSupport {
    static final float G = SensorManager.GRAVITY_EARTH;
    static final float TURN = (float) (Math.PI / 2); // 90°/s

    SensorManager sensors;
    Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Nanoseconds, advanced by 10 ms before each pair of events.
     */
    long timestamp = 1;
    MainActivity main;

    @Before
    public void startUpright() {
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(gyroscope);
        shadowOf(sensors).addSensor(accelerometer);
        main = launchMain();
        hold(5, 0, 0, 0, 0, G, 0);
    }

    /** Sends gyroscope and accelerometer readings at 100 Hz. */
    void hold(double seconds, float gx, float gy, float gz, float ax, float ay, float az) {
        // Runs seconds * 100 steps, so 0.02 s gives 2; each step sends one gyroscope event and
        // then one accelerometer event with the same timestamp.
        for (int i = 0; i < seconds * 100; i++) {
            timestamp += 10_000_000L;
            send(gyroscope, gx, gy, gz);
            send(accelerometer, ax, ay, az);
        }
    }

    void send(Sensor sensor, float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(timestamp).setValues(new float[] {x, y, z}).build());
    }

    float angle(int i) {
        // Angle i is the float at byte 1 + 4 * i, just after the leading byte.
        return packet(main.controllerOutput).getFloat(1 + 4 * i);
    }

    @Test
    public void aStillDeviceKeepsItsAnglesATurnMovesThemAndResetRecentres() {
        float[] still = {angle(0), angle(1), angle(2)};
        hold(1, 0, 0, 0, 0, G, 0);
        for (int i = 0; i < 3; i++) assertEquals(still[i], angle(i), 0.01);
        float w = packet(main.controllerOutput).getFloat(25);
        // 57.3 is one radian in degrees; after the 90° turn this float splits into cos 45° and sin
        // 45° shares across bytes 25 and 21.
        assertEquals(57.3f, w, 0.1);

        hold(1, 0, TURN, 0, 0, G, 0);
        // One second at π/2 rad/s turns 90° about the device's y axis, which points up here, so
        // angle 2 changes by about 90 while angle 0 stays.
        assertEquals(90, Math.abs(angle(2) - still[2]), 2);
        assertEquals(still[0], angle(0), 1);
        ByteBuffer turned = packet(main.controllerOutput);
        assertEquals(57.3f * Math.cos(Math.PI / 4), turned.getFloat(25), 1);
        assertEquals(57.3f * Math.sin(Math.PI / 4), Math.abs(turned.getFloat(21)), 1);

        touch(main.findViewById(R.id.resetView), MotionEvent.ACTION_DOWN, 1, 1);
        hold(0.02, 0, 0, 0, 0, G, 0);
        assertEquals(0, angle(0), 0.5);
        assertEquals(0, angle(2), 0.5);
    }

    @Test
    public void withFilteringATiltHeldInTheAccelerometerIsReachedOverTime() {
        float start = angle(1);
        float tilt = (float) Math.toRadians(30);
        // Gravity is measured 30° off y toward z; the test expects only part of the tilt (between
        // 1° and 15°) after 0.1 s and all of it, within 1°, after 5 more seconds.
        hold(0.1, 0, 0, 0, 0, G * (float) Math.cos(tilt), G * (float) Math.sin(tilt));
        float early = Math.abs(angle(1) - start);
        assertTrue(early > 1 && early < 15);
        hold(5, 0, 0, 0, 0, G * (float) Math.cos(tilt), G * (float) Math.sin(tilt));
        assertEquals(30, Math.abs(angle(1) - start), 1);
    }

    @Test
    public void withBiasCorrectionASteadyGyroscopeOffsetOnAStillDeviceStopsTurningTheAngles() {
        float offset = 0.02f; // about 1.1°/s, about the upright axis that gravity can't correct
        // Eight still seconds give the bias time to learn the offset, and over the next two
        // seconds angle 2 must move by less than 0.1.
        hold(8, 0, offset, 0, 0, G, 0);
        float before = angle(2);
        hold(2, 0, offset, 0, 0, G, 0);
        assertEquals(before, angle(2), 0.1);
    }
}
