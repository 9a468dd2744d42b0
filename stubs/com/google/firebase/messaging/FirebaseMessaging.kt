// Stand-in for Firebase Cloud Messaging's client, which gets its token from Google Play services
// and Google's servers: this one makes a random token once a run. A Task with no result failed.
package com.google.firebase.messaging

import java.util.UUID

class FirebaseMessaging private constructor() {
    var token = Task(UUID.randomUUID().toString())

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}

class Task<T>(val result: T?) {
    val isSuccessful get() = result != null

    fun addOnCompleteListener(listener: (Task<T>) -> Unit) = apply { listener(this) }
}
