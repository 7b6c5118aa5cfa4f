/*
 * Thrown when downloaded update data, UI archive or APK metadata, breaks a rule: a wrong type,
 * size, hash or signature. Callers discard what they downloaded when they catch it.
 */
package com.lanrato.messaging

import java.io.IOException

class InvalidAndroidUpdate : IOException("Invalid Android update")
