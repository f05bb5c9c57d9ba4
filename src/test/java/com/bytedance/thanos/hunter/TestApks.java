package com.bytedance.thanos.hunter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

/**
 * Builds small v1 (JAR) signed test APKs: a binary manifest from Debian's aapt, extra entries,
 * and a signature with a self-signed key made by the JDK's keytool.
 */
final class TestApks {
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    private static final char[] PASSWORD = "secret".toCharArray();
    /** One key store folder per JVM, so every test signs with the same "release" key. */
    private static final File KEYS = new File(System.getProperty("java.io.tmpdir"), "update-test-keys-" + ProcessHandle.current().pid());

    static File build(File dir, String packageName, int versionCode, String manifestText, String signer, File appResources,
            Map<String, byte[]> entries) throws Exception {
        dir.mkdirs();
        File manifest = new File(new File(dir, "manifest-" + versionCode), "AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), manifestText.getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(dir, packageName + "-" + versionCode + ".unsigned");
        File withEntries = new File(dir, packageName + "-" + versionCode + ".zip");
        // the manifest may name the installed app's resources, whose table the entries carry
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK_RES, "-I", appResources.getPath(), "-F", unsigned.getPath());
        try (ZipFile in = new ZipFile(unsigned); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(withEntries))) {
            Enumeration<? extends ZipEntry> all = in.entries();
            while (all.hasMoreElements()) {
                ZipEntry e = all.nextElement();
                if (entries.containsKey(e.getName())) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                try (InputStream is = in.getInputStream(e)) {
                    is.transferTo(out);
                }
            }
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        File apk = new File(dir, packageName + "-" + versionCode + ".apk");
        KeyStore.PrivateKeyEntry key = key(signer);
        try (ZipFile in = new ZipFile(withEntries); OutputStream out = new FileOutputStream(apk)) {
            new JarSigner.Builder(key).digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").build().sign(in, out);
        }
        manifest.delete();
        return apk;
    }

    /** The signer's certificate bytes, as PackageManager reports them in Signature. */
    static byte[] certificate(String signer) throws Exception {
        return key(signer).getCertificate().getEncoded();
    }

    /** Class file of the thanos SDK's BuildConfig that a hot-update APK carries. */
    static byte[] buildConfigClass(String versionName) throws Exception {
        return compile("com.bytedance.thanos.BuildConfig", "public final class BuildConfig {"
                + " public static final String VERSION_NAME = \"" + versionName + "\"; }");
    }

    /** javac of one class (its body after the package line) against the test class path. */
    static byte[] compile(String className, String body) throws Exception {
        File dir = Files.createTempDirectory("update-class").toFile();
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        File src = new File(dir, simpleName + ".java");
        Files.write(src.toPath(), ("package " + className.substring(0, className.lastIndexOf('.')) + "; " + body)
                .getBytes(StandardCharsets.UTF_8));
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d", dir.getPath(), src.getPath()) != 0) {
            throw new IllegalStateException("javac " + className + " failed");
        }
        File classFile = new File(dir, className.replace('.', '/') + ".class");
        byte[] bytes = Files.readAllBytes(classFile.toPath());
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(dir.toPath())) {
            all.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        return bytes;
    }

    private static synchronized KeyStore.PrivateKeyEntry key(String alias) throws Exception {
        File store = new File(KEYS, alias + ".p12");
        if (!store.isFile()) {
            if (KEYS.mkdirs()) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    File[] stores = KEYS.listFiles();
                    for (File f : stores == null ? new File[0] : stores) {
                        f.delete();
                    }
                    KEYS.delete();
                }));
            }
            run("keytool", "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                    "-keypass", "secret", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
                    "-validity", "3650");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD);
        }
        return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD));
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
        }
    }

    private TestApks() {
    }
}
