/*
 * Stand-in for the device's biometric sensor behind the framework BiometricPrompt, which androidx
 * BiometricPrompt drives on SDK 35. Robolectric's ShadowBiometricPrompt already holds the prompt
 * that is up, and a run tells it how the user answers: authenticateCurrentSessionSuccessfully,
 * failCurrentSessionOnce (not recognised), authenticateCurrentSessionWithError (e.g. cancelled);
 * cancelling the prompt's CancellationSignal ends it with an error. Its success carries no
 * CryptoObject, though; on a device the sensor unlocks the operation the prompt was given, so
 * this shadow hands that CryptoObject back with the success.
 */
package com.lanrato.messaging.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(className = "android.hardware.biometrics.BiometricPrompt", minSdk = 28, isInAndroidSdk = false)
class ShadowBiometricSensor : ShadowBiometricPrompt() {
    @Implementation
    override fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) = super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
            callback.onAuthenticationSucceeded(
                ReflectionHelpers.callConstructor(
                    BiometricPrompt.AuthenticationResult::class.java,
                    ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                    ClassParameter.from(Int::class.javaPrimitiveType, result.authenticationType),
                )
            )

        override fun onAuthenticationError(code: Int, message: CharSequence) = callback.onAuthenticationError(code, message)

        override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
    })
}
