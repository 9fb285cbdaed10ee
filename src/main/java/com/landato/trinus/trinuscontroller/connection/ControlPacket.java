/*
 * Holds the latest controller state and turns it into the fixed 67-byte packet described below.
 * Sensor, touch and sender code share one instance. The setters and toBytes lock on the instance,
 * so toBytes takes a consistent snapshot while other threads keep updating fields. Buttons are bit
 * flags in one byte per controller, and the BUTTON_ constants give the bit numbers. toBytes reuses
 * one backing array, so each call overwrites the result of the last one.
 */
package com.landato.trinus.trinuscontroller.connection;

import java.nio.ByteBuffer;

public class ControlPacket {
    /*
     * The data structure to be serialized and sent over the connection.
     * Floats are written little-endian.
     * Packet structure (67 BYTES):
     * Header (1 BYTE): always 1
     * Raw rotation values (3 floats): Rx,Ry,Rz (12 BYTES)
     * Quaternion: x, y, z, w (16 BYTES)
     * Acceleration: Ax, Ay, Az (12 BYTES)
     * Touch pad position values (2 floats): x, y (8 BYTES)
     * Trigger active (1 float): 0 or 1 (4 BYTES)
     * Buttons byte   (1 BYTE)
     *                  Trigger active: bit 4
     *
     * SECOND CONTROLLER
     * Touch pad position values (2 floats): x, y (8 BYTES)
     * Trigger active (1 float): 0 or 1 (4 BYTES)
     * Buttons byte (1 BYTE), trigger active: bit 4
     */
    static ByteBuffer scratchBuffer = ByteBuffer.wrap(new byte[4]);

    /**
     * 67 bytes: 1 header, 13 floats of 4 bytes and 1 buttons byte for the first controller (54),
     * plus 3 floats and 1 buttons byte for the second (13).
     */
    ByteBuffer packetBuffer = ByteBuffer.wrap(new byte[67]);

    float rotX, rotY, rotZ;
    float accelX, accelY, accelZ;
    float quatX, quatY, quatZ, quatW;
    /**
     * triggerActive is only ever set to 0 or 1 by setTriggerActive.
     */
    float touchX, touchY, triggerActive = 0;
    byte buttons = 0;

    // second controller
    float touch2X, touch2Y;
    float trigger2Active = 0;
    byte buttons2 = 0;

    /**
     * The BUTTON_ values also serve as bit numbers in the buttons bytes. For example, BUTTON_GRIP
     * (2) is mask 0x04 and BUTTON_TRIGGER (4) is mask 0x10.
     */
    public static final byte BUTTON_NONE = -1;
    public static final byte BUTTON_MENU = 0;
    public static final byte BUTTON_SYSTEM = 1;
    public static final byte BUTTON_GRIP = 2;
    public static final byte BUTTON_TOUCHPAD = 3;
    public static final byte BUTTON_TRIGGER = 4;
    public static final byte BUTTON_RESET = 5;

    /**
     * Any value without a case, BUTTON_NONE included, gives "NONE".
     */
    public static String buttonName(byte b) {
        String buttonName = "NONE";
        switch (b) {
            case ControlPacket.BUTTON_MENU:
                buttonName = "MENU";
                break;
            case ControlPacket.BUTTON_SYSTEM:
                buttonName = "SYSTEM";
                break;
            case ControlPacket.BUTTON_GRIP:
                buttonName = "GRIP";
                break;
            case ControlPacket.BUTTON_RESET:
                buttonName = "RESET";
                break;
            case ControlPacket.BUTTON_TRIGGER:
                buttonName = "TRIGGER";
                break;
            case ControlPacket.BUTTON_TOUCHPAD:
                buttonName = "TOUCHPAD";
                break;
        }

        return buttonName;
    }

    public static boolean isValidButton(byte b) {
        // true for every value below BUTTON_RESET, BUTTON_NONE included
        return b < BUTTON_RESET;
    }

    /**
     * Writes into the shared static scratchBuffer and returns its own array, so the result is only
     * valid until the next call; toBytes copies it at once with put. The position is reset so each
     * float fills the same four bytes. For example, 1.0f is written as 3F 80 00 00 and returned as
     * 00 00 80 3F.
     */
    public static byte[] floatToBytes(float value) {
        scratchBuffer.position(0);
        byte[] array = scratchBuffer.putFloat(value).array();
        // reverse the big-endian bytes into little-endian order
        for (int i=0; i<array.length/2;i++) {
            byte temp = array[i];
            array[i] = array[array.length-1-i];
            array[array.length-1-i] = temp;
        }

        return array;
    }

    /**
     * Any positive input counts as pressed. 0.3 stores 1 and sets bit 4 (mask 0x10); 0 or a
     * negative value stores 0 and clears that bit.
     */
    public void setTriggerActive(float active) {
        triggerActive = active > 0 ? 1 : 0;
        setButtonBit(active > 0, BUTTON_TRIGGER);
    }
    public void setTouchPosition(float x, float y) {
        synchronized (this) {
            touchX = x;
            touchY = y;
        }
    }

    // raw rotation
    public void setRotation(float rotX, float rotY, float rotZ) {
        synchronized (this) {
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
        }
    }

    public void setQuaternion(float x, float y, float z, float w) {
        synchronized (this) {
            quatX = x;
            quatY = y;
            quatZ = z;
            quatW = w;
        }
    }

    /**
     * Same effect as setButtonBit(set, BUTTON_TOUCHPAD).
     */
    public void setTouchpadBit(boolean set) {
        synchronized (this) {
            if (set) {
                buttons |= (1 << BUTTON_TOUCHPAD);
            } else {
                buttons &= ~(1 << BUTTON_TOUCHPAD);
            }
        }
    }

    /**
     * bit is the shift count, 0 to 7 for a byte. With bit 3, set true ORs in 0x08 and set false
     * ANDs with ~0x08, so only that bit changes.
     */
    public void setButtonBit(boolean set, int bit) {
        synchronized (this) {
            if (set) {
                buttons |= (1 << bit);
            } else {
                buttons &= ~(1 << bit);
            }
        }
    }

    /**
     * The field order here defines the wire layout and must match the structure comment, starting
     * with header 1. The position is reset so each call rewrites bytes 0 to 66 in place.
     */
    public byte[] toBytes() {
        synchronized (this) {
            packetBuffer.position(0);
            packetBuffer.put((byte)1);
            packetBuffer.put(floatToBytes(rotX));
            packetBuffer.put(floatToBytes(rotY));
            packetBuffer.put(floatToBytes(rotZ));
            packetBuffer.put(floatToBytes(quatX));
            packetBuffer.put(floatToBytes(quatY));
            packetBuffer.put(floatToBytes(quatZ));
            packetBuffer.put(floatToBytes(quatW));
            packetBuffer.put(floatToBytes(accelX));
            packetBuffer.put(floatToBytes(accelY));
            packetBuffer.put(floatToBytes(accelZ));
            packetBuffer.put(floatToBytes(touchX));
            packetBuffer.put(floatToBytes(touchY));
            packetBuffer.put(floatToBytes(triggerActive));

            // controller 1 buttons
            packetBuffer.put(buttons);

            // controller 2 values
            packetBuffer.put(floatToBytes(touch2X));
            packetBuffer.put(floatToBytes(touch2Y));
            packetBuffer.put(floatToBytes(trigger2Active));
            packetBuffer.put(buttons2);
        }

        // ByteBuffer.array returns the buffer's own array, not a copy, so a caller must finish
        // with it before calling toBytes again.
        return packetBuffer.array();
    }

    /**
     * Same rule as setTriggerActive, applied to trigger2Active and bit 4 of buttons2.
     */
    public void setTrigger2Active(float active) {
        trigger2Active = active > 0 ? 1 : 0;
        setButton2Bit(active > 0, BUTTON_TRIGGER);
    }

    public void setTouch2Position(float x, float y) {
        synchronized (this) {
            touch2X = x;
            touch2Y = y;
        }
    }

    // second controller
    public void setTouchpad2Bit(boolean set) {
        synchronized (this) {
            if (set) {
                buttons2 |= (1 << BUTTON_TOUCHPAD);
            } else {
                buttons2 &= ~(1 << BUTTON_TOUCHPAD);
            }
        }
    }

    public void setButton2Bit(boolean set, int bit) {
        synchronized (this) {
            if (set) {
                buttons2 |= (1 << bit);
            } else {
                buttons2 &= ~(1 << bit);
            }
        }
    }

    @Override
    public String toString() {
        // Masking with 0xFF prints the byte as 8 unsigned bits; without it, a set bit 7 would
        // sign-extend to 32 ones.
        return "Rypr " + rotX + "," +rotY + "," + rotZ + " Txy " + touchX + "," + touchY + " B " + Integer.toBinaryString(buttons & 0xFF);
    }
}
