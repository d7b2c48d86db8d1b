/*
 * Accepts a downloaded APK as an update only when its package name matches both the running app
 * and the policy, its version code and name match the policy, its version code is above the
 * current one, and its signers are compatible with the installed app. version reads the long
 * version code from API 28 and the int field before it. compatible either compares the two signer
 * sets or checks the installed signer against the archive's signing history.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Binds a downloaded APK to policy identity and Android's current package signing lineage.
 */
final class AppUpdatePackageVerifier {
    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    static void verify(Context context, File apk, AppUpdatePolicy policy, long currentVersion)
            throws Exception {
        // The flag decides which field compatible reads: signingInfo from API 28 on, signatures
        // before it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
        PackageInfo archive =
                packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null
                || !context.getPackageName().equals(archive.packageName)
                || !policy.packageName.equals(archive.packageName)
                || version(archive) != policy.versionCode
                || version(archive) <= currentVersion
                || !policy.versionName.equals(archive.versionName)
                || !compatible(installed, archive)) {
            throw new IOException("Incompatible update");
        }
    }

    /**
     * When either side has multiple signers, signing history is ignored and both signer sets must
     * be equal. With single signers, the installed signer may appear anywhere in the archive's
     * certificate history, so an archive signed with a rotated key still passes.
     */
    static boolean compatible(PackageInfo installed, PackageInfo archive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (installed.signingInfo == null || archive.signingInfo == null) {
                return false;
            }
            Signature[] installedSigners = installed.signingInfo.getApkContentsSigners();
            Signature[] archiveSigners = archive.signingInfo.getApkContentsSigners();
            if (installedSigners == null || installedSigners.length == 0
                    || archiveSigners == null || archiveSigners.length == 0) {
                return false;
            }
            if (installed.signingInfo.hasMultipleSigners()
                    || archive.signingInfo.hasMultipleSigners()) {
                return same(installedSigners, archiveSigners);
            }
            Signature[] lineage = archive.signingInfo.getSigningCertificateHistory();
            if (lineage == null) {
                return false;
            }
            for (Signature signature : lineage) {
                if (installedSigners[0].equals(signature)) {
                    return true;
                }
            }
            return false;
        }
        return same(installed.signatures, archive.signatures);
    }

    /**
     * Sets ignore order and duplicates, so {A, B} matches {B, A}; a null or empty array on either
     * side gives false.
     */
    private static boolean same(Signature[] installed, Signature[] archive) {
        if (installed == null || archive == null || installed.length == 0 || archive.length == 0) {
            return false;
        }
        Set<Signature> left = new HashSet<>();
        Set<Signature> right = new HashSet<>();
        Collections.addAll(left, installed);
        Collections.addAll(right, archive);
        return left.equals(right);
    }
}
