// Stand-in for Firebase Cloud Messaging's message (not served by any registry): a data map and an
// optional notification payload, built by whoever delivers the message.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {

    class Notification(val title: String?, val body: String?)
}
