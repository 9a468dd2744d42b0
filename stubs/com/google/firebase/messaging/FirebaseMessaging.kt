// Stand-in for Firebase Cloud Messaging's client, which gets its token from Google Play services
// and Google's servers: this one makes a random token once a run and hands it to the listeners.
package com.google.firebase.messaging

import java.util.UUID

class FirebaseMessaging private constructor() {
    val token = Task(UUID.randomUUID().toString())

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { listener(result) }
}
