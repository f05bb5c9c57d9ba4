/*
 * Decides whether an APK file is signed like the running app. checkApkSignature takes the new
 * APK's signatures from getApkSignatures, falling back to PackageManager. It loads the local APK's
 * signatures through PackageManager and keeps them in a weak cache. It then requires
 * SignatureVerifier.verifyApkCertificates to pass on the new APK and compares the first signature
 * of each side by fingerprint and by equality. getApkSignatures reads entry certificates with
 * JarFile, borrowing an 8192-byte buffer from a weakly held cache that bufferLock guards and
 * returning it after a successful read. Problems are appended to the caller's logBuilder; some
 * lead to false and others to a RuntimeException.
 */
package com.bytedance.thanos.hunter.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.util.CommonLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 检查APK的签名是否正确
 */
public class ApkSignatureChecker {

    private static final String TAG = "a";

    /**
     * Readers can share this buffer for pulling data from entries.
     * 拿buffer来从jar包里拿数据，用完后用WeakReference存起来，方便下次用。
     */
    private static WeakReference<byte[]> cachedBuffer;
    /**
     * Guards the handoff of cachedBuffer: a taker sets the field to null, so two threads never
     * read into the same array.
     */
    private static final Object bufferLock = new Object();

    //缓存的本地正确的签名
    private static WeakReference<Signature[]> cachedSignatures;

    /**
     * 本方法不可并行调用，若要并行调用需要加锁。
     */
    public static boolean checkApkSignature(@NonNull Context context,
                                            @NonNull String newApkPath,
                                            @NonNull StringBuilder logBuilder) {
        // An empty path returns false, while a failure to obtain signatures further down throws,
        // so callers must handle both outcomes.
        if (TextUtils.isEmpty(newApkPath)) {
            logBuilder.append("newApkPath is empty;");
            return false;
        }

        // Path of the running app's own package, used as the reference signature source.
        String localApkPath = context.getPackageResourcePath();

        //获取新APK签名
        Signature[] newApkSignatures = getApkSignatures(newApkPath, true, logBuilder);

        //解析失败时改用PackageManager获取新APK签名
        if (newApkSignatures == null || newApkSignatures.length == 0) {
            // Second attempt when JarFile reading yields nothing: PackageManager parses the
            // archive and reports its signatures.
            PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageArchiveInfo(newApkPath,
                    PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                newApkSignatures = packageInfo.signatures;
            }
        }

        if (newApkSignatures == null || newApkSignatures.length == 0) {
            logBuilder.append("newApkSignatures == null || newApkSignatures.length == 0;");
            throw new RuntimeException("get newApk signatures failed，newApkPath =" + newApkPath
                    + " exists=" + new File(newApkPath).exists());
        }

        // Local signatures are reused across calls while the weak reference holds them; once
        // garbage collected they are reloaded below.
        Signature[] localSignatures = cachedSignatures != null ? cachedSignatures.get() : null;
        //获取本地（运行时）的签名
        if (localSignatures == null || localSignatures.length == 0) {
            // A null PackageInfo makes the field access throw; that exception, like any other
            // here, is logged and rethrown as a RuntimeException.
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageArchiveInfo(localApkPath, PackageManager.GET_SIGNATURES);
                localSignatures = packageInfo.signatures;
                //缓存运行时正确的签名
                cachedSignatures = new WeakReference<>(packageInfo.signatures);
            } catch (Exception e) {
                logBuilder.append(e);
                logBuilder.append("local apk path:").append(localApkPath).append(";");
                throw new RuntimeException("get localApk signatures failed: " + e.getMessage(), e);
            }
        }

        // Stays false unless every check passes; exceptions during verification are logged and
        // also give false.
        boolean result = false;
        try {
            //校验apk证书
            if (!SignatureVerifier.verifyApkCertificates(newApkPath, logBuilder)) {
                logBuilder.append("checkApkSign failed;");
                return false;
            }
            String localSignatureFingerprint =
                    SignatureVerifier.getApkSignatureFingerprint(localSignatures);
            String newApkSignatureFingerprint =
                    SignatureVerifier.getApkSignatureFingerprint(newApkSignatures);

            CommonLog.logInfo(TAG, "localSignatureFingerprint ..> " + localSignatureFingerprint);
            CommonLog.logInfo(TAG, "newApkSignatureFingerprint ..> " + newApkSignatureFingerprint);
            // Both sides must agree on the MD5 fingerprint of the first signature's TBS
            // certificate and on the full first Signature; only index 0 is compared and further
            // signatures are ignored.
            if (localSignatureFingerprint != null
                    && localSignatureFingerprint.equals(newApkSignatureFingerprint)
                    && localSignatures[0] != null
                    && localSignatures[0].equals(newApkSignatures[0])) {
                result = true;
            }

        } catch (Exception e) {
            CommonLog.logError(TAG, "checkSignature failed", e);
            logBuilder.append("checkoutSignature failed: ").append(e).append(";");
        }
        return result;
    }

    /**
     * With judgeSignLength true only AndroidManifest.xml's certificates are read; otherwise every
     * file outside META-INF must carry the same certificate set. Returns null on any problem, with
     * details in logBuilder.
     */
    public static Signature[] getApkSignatures(String filePath,
                                               boolean judgeSignLength,
                                               StringBuilder logBuilder) {
        WeakReference<byte[]> readBufferRef;
        byte[] readBuffer = null;
        // Takes the cached buffer if one is still reachable, leaving cachedBuffer null while this
        // call owns it.
        synchronized (bufferLock) {
            readBufferRef = cachedBuffer;
            if (readBufferRef != null) {
                cachedBuffer = null;
                readBuffer = readBufferRef.get();
            }
            if (readBuffer == null) {
                // Allocated when nothing was cached or the weak reference was already cleared.
                readBuffer = new byte[8192];
                readBufferRef = new WeakReference<byte[]>(readBuffer);
            }
        }
        try {
            JarFile jarFile = new JarFile(filePath);
            Certificate[] certs = null;
            if (judgeSignLength) {
                //只从AndroidMainifest.xml获取Certificate，不确保所有的so/dex是否相等。
                JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
                certs = readCertificates(jarFile, jarEntry, readBuffer, logBuilder);
                // A manifest that is unsigned or unreadable makes the whole APK count as having no
                // signatures.
                if (certs == null) {
                    jarFile.close();
                    logBuilder.append("certs == null;");
                    return null;
                }
            } else {
                //遍历每一个Entry，确保每个Entry的证书是一样的;
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry ze = entries.nextElement();
                    if (ze.isDirectory()) {
                        continue;
                    }
                    // Entries under META-INF hold the signature data themselves, so they carry no
                    // certificates of their own.
                    if (ze.getName().startsWith("META-INF/")) {
                        //不校验META-INF下的文件
                        continue;
                    }
                    final Certificate[] localCerts = readCertificates(
                            jarFile, ze, readBuffer, logBuilder);
                    if (localCerts == null) {
                        jarFile.close();
                        logBuilder.append("localCerts == null;");
                        return null;
                    } else if (certs == null) {
                        certs = localCerts;
                    } else {
                        // Ensure all certificates match.
                        for (int i = 0; i < certs.length; i++) {
                            // Each certificate of the first entry must appear in this entry's set,
                            // and both sets must be the same size; e.g. {A,B} against {B,A}
                            // passes, while {A} against {A,B} fails on length.
                            boolean found = false;
                            for (int j = 0; j < localCerts.length; j++) {
                                if (certs[i] != null && certs[i].equals(localCerts[j])) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found || certs.length != localCerts.length) {
                                jarFile.close();
                                logBuilder.append("!found || certs.length != localCerts.length,")
                                        .append(" found: ").append(found).append(";");
                                return null;
                            }
                        }
                    }
                }
            }

            jarFile.close();
            // The buffer returns to the cache only on this success path; after an early return the
            // cache stays empty and the next call allocates a new array.
            synchronized (bufferLock) {
                cachedBuffer = readBufferRef;
            }

            // One Signature is built per certificate from its encoded bytes, in the same order, so
            // index 0 is the entry's first certificate.
            if (certs != null && certs.length > 0) {
                final int N = certs.length;
                Signature[] ss = new Signature[N];
                for (int i = 0; i < N; i++) {
                    ss[i] = new Signature(certs[i].getEncoded());
                }
                return ss;
            } else {
                logBuilder.append("!(certs != null && certs.length > 0);");
            }
        } catch (Throwable e) {
            logBuilder.append(e);
        }
        return null;
    }

    /**
     * 从jar里获取jarEntry的签名
     */
    private static Certificate[] readCertificates(JarFile jarFile,
                                                  JarEntry jarEntry,
                                                  byte[] readBuffer,
                                                  StringBuilder logBuilder) {
        // JarFile verifies an entry and fills in its certificates only after the entry's stream
        // has been read to the end, hence the read loop that discards the data.
        InputStream is = null;
        try {
            is = new BufferedInputStream(jarFile.getInputStream(jarEntry));
            // The bytes are thrown away; reading to end-of-stream is what triggers the
            // verification.
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {
                // not using
            }
            is.close();
            // Any failure, including a missing entry, is logged to logBuilder and yields null
            // instead of an exception.
            Certificate[] certs = jarEntry != null ? jarEntry.getCertificates() : null;
            return certs;
        } catch (Throwable e) {
            logBuilder.append("jarFile: ").append(jarFile)
                    .append(", jarEntry: ").append(jarEntry)
                    .append("exception: ").append(e)
                    .append(";");
            return null;
        }
    }

}
