/*
 * Stands in for one host call: the package manager reading an APK archive's signers
 * (getPackageArchiveInfo with GET_SIGNING_CERTIFICATES), for which Robolectric's
 * package manager gives null. The framework's own parser still reads the archive's package name and
 * version; apksig verifies the archive's APK signatures and gives its signer certificates, and an
 * archive whose signatures don't verify gives null, as on a device. signingInfo also gives the
 * installed app its signers.
 */
package com.lanrato.messaging.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import java.security.cert.Certificate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowPackageArchive : ShadowApplicationPackageManager() {
    @Implementation
    public override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signers = PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signers.inv())
        if (info == null || flags and signers == 0) return info
        val result = ApkVerifier.Builder(File(archiveFilePath)).build().verify()
        if (!result.isVerified) return null
        info.signingInfo = signingInfo(result.signerCertificates)
        return info
    }

    companion object {
        fun signingInfo(certificates: List<Certificate>): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.map { cert -> Signature(cert.encoded) }.toTypedArray())
        }
    }
}
