/*
 * Helpers for APK signature checks. getApkSignatureFingerprint hashes the TBS part of the first
 * signature's X.509 certificate with MD5 and returns it as uppercase hex, using getTbsCertificate
 * and toHexString. verifyApkCertificates scans native-library, dex, dll and manifest entries and
 * compares each entry's first certificate. It reads each entry through readEntryCertificates and
 * drainStream, which reuse one spare 4096-byte buffer held in an AtomicReference.
 */
package com.bytedance.thanos.hunter.signature;

import android.content.pm.Signature;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.hunter.support.HunterLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 校验APK中条目的证书并计算签名指纹
 */
public class SignatureVerifier {

    private static final String TAG = "SignatureVerifier";

    /**
     * MD5 fingerprint of the TBS certificate of the first signature.
     */
    public static String getApkSignatureFingerprint(Signature[] mSignatures) {
        // A null array gives null; an empty array or any failure in parsing or hashing is rethrown
        // as a RuntimeException that carries no cause.
        String fingerprint = null;
        if (mSignatures != null) {
            try {
                byte[] signature = mSignatures[0].toByteArray();
                byte[] tbs = getTbsCertificate(signature);
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(tbs);
                byte[] digest = md.digest();
                fingerprint = toHexString(digest);
            } catch (Exception e) {
                throw new RuntimeException("getApkSignatureFingerprint failed！");
            }
        }
        return fingerprint;
    }

    /**
     * Returns null when the bytes cannot be parsed as an X.509 certificate, logging the exception
     * rather than throwing.
     */
    protected static byte[] getTbsCertificate(byte[] signature) {
        byte[] tbsCerBytes = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream inputStream = new ByteArrayInputStream(signature);
            X509Certificate cert = (X509Certificate) factory.generateCertificate(inputStream);
            tbsCerBytes = cert.getTBSCertificate();
        } catch (Exception ex) {
            HunterLog.logTransitionException(TAG, ex.getMessage(), ex);
        }
        return tbsCerBytes;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; e.g. 0x3C becomes "3C", so a
     * 16-byte MD5 digest gives 32 characters.
     */
    private static String toHexString(byte[] sig) {
        char[] hexChars = new char[sig.length * 2];
        for (int j = 0; j < sig.length; j++) {
            int v = sig[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();


    /**
     * Holds at most one spare buffer; a caller takes it with getAndSet(null), so concurrent
     * callers never share an array.
     */
    private static AtomicReference<byte[]> sBuffer = new AtomicReference<>();
    /**
     * Verifies that the so/dex/dll entries and AndroidManifest.xml of the package share the
     * same first certificate. Returns true only if at least two such entries were compared.
     */
    public static boolean verifyApkCertificates(@NonNull String packagePath, StringBuilder logBuilder) {
        JarFile jarFile = null;
        boolean verified = false;
        try {
            jarFile = new JarFile(packagePath);
            Certificate[] expectedCertificates = null;
            // Verify JAR entry names and corresponding certificates.
            List<JarEntry> allEntriesToVerify = new ArrayList<>();
            for (JarEntry jarEntry : Collections.list(jarFile.entries())) {
                if (jarEntry.isDirectory()) {
                    continue;
                }
                String entryName = jarEntry.getName();
                // Matches by suffix without a dot, so names such as "classes.dex" and
                // "lib/x86/libfoo.so" are selected.
                if (entryName.endsWith("so") || entryName.endsWith("dex") || entryName.endsWith("dll")
                        || entryName.equals("AndroidManifest.xml")) {
                    allEntriesToVerify.add(jarEntry);
                }
            }

            for (JarEntry jarEntry : allEntriesToVerify) {
                // Reading the whole entry lets JarFile verify it and expose its certificates.
                Certificate[] entryCertificates = readEntryCertificates(jarFile, jarEntry);
                // Missing certificates are thrown and caught below, so the method returns false
                // instead of propagating.
                if (entryCertificates == null) {
                    throw new RuntimeException("Package " + packagePath + " has no certificates at entry "
                            + jarEntry.getName());
                }
                // The first selected entry only sets the reference; verified turns true once a
                // later entry matches it. An APK with a single matching entry therefore yields
                // false.
                if (expectedCertificates == null) {
                    expectedCertificates = entryCertificates;
                } else if (!expectedCertificates[0].equals(entryCertificates[0])) {
                    throw new RuntimeException("Package " + packagePath + " has mismatched certificates at entry "
                            + jarEntry.getName());
                } else {
                    verified = true;
                }
            }
        } catch (Exception e) {
            // Every exception, including the mismatch ones thrown above, becomes false after
            // logging; finally closes the jar on all paths.
            logBuilder.append(e).append(";");
            HunterLog.logTransitionException(TAG, "Package " + packagePath + " has error certificates at cert verify ", e);
            return false;
        } finally {
            HunterLog.logTransition(TAG, "VERIFY IS DONE");
            FileUtils.closeQuietly(jarFile);
        }
        return verified;
    }


    /**
     * Wraps I/O and runtime failures with the entry and file names so the caller's log identifies
     * where reading stopped.
     */
    private static Certificate[] readEntryCertificates(JarFile jarFile, JarEntry entry)
            throws Exception {
        InputStream is = null;
        try {
            is = jarFile.getInputStream(entry);
            drainStream(is);
            return entry.getCertificates();
        } catch (IOException | RuntimeException e) {
            throw new Exception("Failed reading " + entry.getName() + " in " + jarFile.getName(), e);
        } finally {
            FileUtils.closeQuietly(is);
        }
    }

    /**
     * Returns the byte count read; the buffer goes back to sBuffer only when reading completes, so
     * after an exception the next call allocates a new one.
     */
    private static long drainStream(InputStream in) throws IOException {
        int skipped = 0;
        int skip;

        byte[] buffer = sBuffer.getAndSet(null);
        if (buffer == null) {
            buffer = new byte[4096];
        }

        while ((skip = in.read(buffer, 0, buffer.length)) != -1) {
            skipped += skip;
        }
        sBuffer.set(buffer);
        return skipped;
    }

}
