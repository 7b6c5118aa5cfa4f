/*
 * Stand-in for the Firebase client's RemoteMessage: the data of one pushed message.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
