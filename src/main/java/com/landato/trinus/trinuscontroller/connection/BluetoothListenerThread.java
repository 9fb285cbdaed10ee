/*
 * Opens an RFCOMM server socket in the constructor. run then blocks in accept until one client
 * connects, hands that socket to the ConnectionListener and ends. Errors go through the listener:
 * from the constructor they arrive on the caller's thread, from run on this thread. cancel, called
 * from another thread, clears running and closes both sockets, so a blocked accept returns without
 * reporting an error.
 */
package com.landato.trinus.trinuscontroller.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothListenerThread extends Thread {
    private final BluetoothServerSocket serverSocket;
    BluetoothSocket dataSocket = null;
    volatile boolean running = true;
    /**
     * Set to true only when the server socket was created. Otherwise serverSocket stays null, so
     * callers should check isListenerReady before start, because run calls accept on it.
     */
    boolean listenerReady = false;
    ConnectionListener listener;

    public BluetoothListenerThread(ConnectionListener listener) {
        this.listener = listener;

        // Use a temporary object that is later assigned to serverSocket, because serverSocket is final
        BluetoothServerSocket tmp = null;
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null || !mAdapter.isEnabled()) {
            // The adapter will be null if Bluetooth is not supported at all.
            // And will be disabled if it was not enabled, even though there's support
            listener.onError(ConnectionListener.ErrorCode.NO_BLUETOOTH, null);
        }
        else {
            try {
                // The remote side must connect using this same service UUID for accept to return.
                tmp = mAdapter.listenUsingRfcommWithServiceRecord("trinuscontroller", UUID.fromString("0e0a30d7-3b7b-417b-83ea-d2cd2b04ccf5"));
                listenerReady = true;
            } catch (IOException e) {
                listener.onError(ConnectionListener.ErrorCode.CREATE_LISTENER, e);
            }
        }

        serverSocket = tmp;
    }

    public boolean isListenerReady() {
        return listenerReady;
    }

    /**
     * Clearing running before closing matters. The close makes accept throw, and run then sees
     * running false and skips the CREATE_SOCKET error.
     */
    public void cancel() {
        running = false;

        try {
            if (dataSocket != null) {
                dataSocket.close();
            }
        } catch (IOException e) {
            Log.e("trinuscontroller", "Could not close the data socket", e);
        }

        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.e("trinuscontroller", "Could not close the connect socket", e);
        }
    }

    @Override
    public void run() {
        // The loop stops after the first accepted connection, so a second client is never accepted
        // by this thread.
        while (running) {
            try {
                dataSocket = serverSocket.accept();
            } catch (IOException e) {
                if (running) {
                    running = false;
                    listener.onError(ConnectionListener.ErrorCode.CREATE_SOCKET, e);
                }

                return;
            }

            // If a connection was accepted
            if (dataSocket != null) {
                // onConnected runs on this thread and the listener takes over the socket, but
                // cancel still closes dataSocket if it is called later.
                listener.onConnected(dataSocket);
                break;
            }
        }
    }
}
