// Stand-in for the maker's update server (Hunter, gsdk/thanosv2): answers valid and uploadEntryInfos from
// the request and a folder of APKs named <package_name>-<version_code>.apk, and serves the files it offers.
package local.server;

import com.bytedance.crc.CrcUtilCallBridge;
import com.bytedance.remote.zipdiff.EntryInfo;
import com.bytedance.remote.zipdiff.ZipDiff;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * valid: no "data" when the folder has nothing newer than version_code for package_name (the app's
 * no-update answer); else the newest APK as a ZipDiff patch (pack_type 3) when this app already
 * uploaded its entry infos for (package_name, version_code, apk_identity), else the full APK
 * (pack_type 1), asking for the entry infos; dispatch_type=2 always gets the full APK.
 * Point the app at it with -Dthanos.online_domain=&lt;getBaseUrl()&gt; (ThanosConfig.onlineDomain).
 * Run alone: java local.server.HunterServer &lt;apk folder&gt; [port]
 */
public class HunterServer {
    /**
     * Runs a local HTTP server that serves files and answers two form-encoded endpoints. A valid
     * request is recorded, then the APK folder is scanned for the highest version code above the
     * caller's; with none, the reply has no data. When entry infos were uploaded earlier under the
     * same package name, version code and apk_identity, and dispatch_type is not 2, a ZipDiff
     * patch is built once into a temp folder and reused; otherwise the full APK is offered, and
     * need_upload_entryinfos is set when no infos are stored. Offered files are fetched by file
     * name under /files/ or /files/patch/, and stop() deletes the patches.
     */
    private static final Pattern APK_NAME = Pattern.compile("(.+)-(\\d+)\\.apk");
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final File apkDir;
    private final File patchDir;
    private final Map<String, Map<String, EntryInfo>> entryInfos = new ConcurrentHashMap<>();
    private final List<Map<String, String>> validRequests = new ArrayList<>();
    /** download_type and update_type of the offered package (2: install now, 2: hot update). */
    public volatile int downloadType = 2;
    public volatile int updateType = 2;
    /** Edits each offered package before it is sent (tests use it to send bad fields). */
    public volatile Consumer<JsonObject> packageEditor;

    public HunterServer(File apkDir, int port) throws IOException {
        this.apkDir = apkDir;
        this.patchDir = Files.createTempDirectory("hunter-patches").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base url with the trailing "/" that ThanosConfig.onlineDomain needs. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<Map<String, String>> getValidRequests() {
        return new ArrayList<>(validRequests);
    }

    /** True once an app uploaded its entry infos. */
    public boolean hasEntryInfos() {
        return !entryInfos.isEmpty();
    }

    public void stop() {
        server.stop(0);
        File[] patches = patchDir.listFiles();
        for (File f : patches == null ? new File[0] : patches) {
            f.delete();
        }
        patchDir.delete();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                File file = new File(path.startsWith("/files/patch/") ? patchDir : apkDir,
                        new File(path).getName());
                if (!file.isFile()) {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, Files.readAllBytes(file.toPath()));
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            Map<String, String> form = parseForm(body.toString(StandardCharsets.UTF_8));
            System.out.println("[HunterServer] " + exchange.getRequestMethod() + " " + path + " " + form.keySet());
            String answer;
            if (path.endsWith("gsdk/thanosv2/v2/valid")) {
                synchronized (this) {
                    validRequests.add(form);
                }
                answer = valid(form);
            } else if (path.endsWith("gsdk/thanosv2/v2/uploadEntryInfos")) {
                answer = uploadEntryInfos(form);
            } else {
                send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String uploadEntryInfos(Map<String, String> form) {
        Map<String, EntryInfo> infos = GSON.fromJson(form.get("entry_infos"),
                new TypeToken<Map<String, EntryInfo>>() {}.getType());
        if (infos == null || infos.isEmpty()) {
            return "{\"code\":-1001,\"message\":\"entry_infos missing\"}";
        }
        entryInfos.put(key(form), infos);
        return "{\"code\":0,\"message\":\"ok\"}";
    }

    private String valid(Map<String, String> form) throws Exception {
        String packageName = form.get("package_name");
        int versionCode = Integer.parseInt(form.get("version_code"));
        File newest = null;
        int newestCode = versionCode;
        File[] files = apkDir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = APK_NAME.matcher(f.getName());
            if (m.matches() && m.group(1).equals(packageName) && Integer.parseInt(m.group(2)) > newestCode) {
                newest = f;
                newestCode = Integer.parseInt(m.group(2));
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("code", 0);
        response.addProperty("message", "ok");
        if (newest == null) {
            return response.toString();
        }
        Map<String, EntryInfo> baseInfos = entryInfos.get(key(form));
        File patch = null;
        if (!"2".equals(form.get("dispatch_type")) && baseInfos != null) {
            File target = new File(patchDir, packageName + "_" + versionCode + "_" + newestCode + ".patch");
            patch = target.isFile() ? target
                    : ZipDiff.generateCombinedPatchNoHDiff(newest, baseInfos, target.getAbsolutePath(), new StringBuilder());
        }
        File offered = patch != null ? patch : newest;
        JsonObject pkg = new JsonObject();
        pkg.addProperty("package_name", packageName);
        pkg.addProperty("version_code", newestCode);
        pkg.addProperty("version_name", String.valueOf(newestCode));
        pkg.addProperty("patch_base_version_code", patch != null ? versionCode : 0);
        pkg.addProperty("patch_md5", patch != null ? md5(patch) : "");
        pkg.addProperty("patch_crc32", patch != null ? crc32(patch) : "");
        pkg.addProperty("apk_md5", md5(newest));
        pkg.addProperty("apk_crc32", crc32(newest));
        pkg.addProperty("update_type", updateType);
        pkg.addProperty("download_type", downloadType);
        pkg.addProperty("url", getBaseUrl() + (patch != null ? "files/patch/" : "files/") + offered.getName());
        pkg.add("backup_urls", new JsonArray());
        pkg.addProperty("pack_type", patch != null ? 3 : 1);
        // file_size is read in MB by the app
        pkg.addProperty("file_size", (int) ((offered.length() + (1 << 20) - 1) >> 20));
        pkg.addProperty("pre_download_wifi_notify", 0);
        pkg.addProperty("apk_identity", CrcUtilCallBridge.getApkIdentitySpeed(newest)[0]);
        pkg.addProperty("customized_rule", "");
        Consumer<JsonObject> editor = packageEditor;
        if (editor != null) {
            editor.accept(pkg);
        }
        JsonArray list = new JsonArray();
        list.add(pkg);
        JsonObject data = new JsonObject();
        data.addProperty("is_customized_rule", false);
        data.addProperty("need_upload_entryinfos", patch == null && baseInfos == null);
        data.add("list", list);
        response.add("data", data);
        return response.toString();
    }

    private static String key(Map<String, String> form) {
        return form.get("package_name") + "|" + form.get("version_code") + "|" + form.get("apk_identity");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String crc32(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return Long.toHexString(crc.getValue());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HunterServer server = new HunterServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("hunter server: -Dthanos.online_domain=" + server.getBaseUrl());
    }
}
