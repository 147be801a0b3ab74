// Stand-in for Firebase Cloud Messaging's service base (not served by any registry): nothing
// delivers messages by itself; whoever has a RemoteMessage (e.g. a test) calls onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
