/*
 * Callback contract used by the Bluetooth listener and packet sender threads to report a new
 * connection, or a failure with its cause.
 */
package com.landato.trinus.trinuscontroller.connection;

import android.bluetooth.BluetoothSocket;

public interface ConnectionListener {
    void onConnected(BluetoothSocket socket);
    void onError(ErrorCode error, Exception e);

    enum ErrorCode {
        SENDING,
        CREATE_SOCKET,
        CREATE_LISTENER,
        NO_BLUETOOTH,
    }
}
