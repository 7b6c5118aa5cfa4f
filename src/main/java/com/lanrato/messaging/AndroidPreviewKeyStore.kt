/*
 * Wraps and unwraps preview keys under one fixed Keystore alias, passing scope and device id,
 * joined by a newline, as the context, so both calls need the same pair.
 */
package com.lanrato.messaging

object AndroidPreviewKeyStore {
    private const val alias = "coreflow.notification.preview.v1"

    fun wrap(key: String, scope: String, deviceId: String): String? =
        AndroidKeystoreEnvelope.wrap(alias, key, "$scope\n$deviceId")

    fun unwrap(value: String, scope: String, deviceId: String): String? =
        AndroidKeystoreEnvelope.unwrap(alias, value, "$scope\n$deviceId")
}
