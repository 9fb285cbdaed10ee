/*
 * Serializes the shared ControlPacket and writes it to the Bluetooth socket's output stream about
 * every 15 ms. It stops when stopSending clears the flag or a write fails. A failure while still
 * running closes the stream and is reported once as SENDING.
 */
package com.landato.trinus.trinuscontroller.connection;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;

public class PacketSenderThread extends Thread {
    volatile boolean running = true;
    ControlPacket packet = null;
    BluetoothSocket socket = null;
    ConnectionListener listener = null;

    public PacketSenderThread(ConnectionListener listener, BluetoothSocket socket, ControlPacket packet) {
        this.packet = packet;
        this.socket = socket;
        this.listener = listener;
    }

    /**
     * The loop only notices this after the current write and sleep. The socket is left open.
     */
    public void stopSending() {
        running = false;
    }

    @Override
    public void run() {
        OutputStream os = null;
        try {
            os = socket.getOutputStream();
            // 15 ms of sleep per write caps the rate at about 66 packets per second, less the time
            // each write takes.
            while (running) {
                os.write(packet.toBytes());

                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    // eat it
                }
            }
        }
        catch (IOException e) {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e2) {
                // eat
            }

            // An IOException after stopSending counts as shutdown and is not reported.
            if (running) {
                running = false;
                listener.onError(ConnectionListener.ErrorCode.SENDING, e);
            }
        }
    }
}
