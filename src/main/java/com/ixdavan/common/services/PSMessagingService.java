package com.ixdavan.common.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PSMessagingService extends FirebaseMessagingService {

    /**
     * Bound to the main Looper, so handleMessage runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        /*
         * handleMessage() defines the operations to perform when
         * the Handler receives a new Message to process.
         */
        @Override
        public void handleMessage(Message inputMessage) {
            Log.d("TODO:", "handleMessage 1");
        }
    };

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("TODO:", "onMessageReceived 1");
        if (!remoteMessage.getData().isEmpty()) {
            Log.d("TODO:", "onMessageReceived 2");
        } else {
            Log.d("TODO:", "onMessageReceived 3");
            // getNotification is null when the message carries no notification part.
            if (remoteMessage.getNotification() != null) {
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                notification.getBody();
            }
        }
        Log.d("TODO:", "onMessageReceived 4");
    }
}
