package com.bytedance.thanos.v2.util;

import androidx.annotation.NonNull;

import com.google.gson.c.c_2;
import com.google.gson.f;
import com.google.gson.g;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public class GsonUtils {
    
    /**
     * Shared static instances, so every call in the app uses the same two configurations.
     */
    private final static f NORMAL_GSON = new f();
    private final static f PRETTY_GSON = new g().a().b();
    
    public static String toPrettyFormatJson(@NonNull Object object) {
        return PRETTY_GSON.a(object);
    }
    
    public static String toJsonString(@NonNull Object object) {
        return NORMAL_GSON.a(object);
    }
    
    public static c_2 newJsonWriter(@NonNull Writer out) throws IOException {
        return NORMAL_GSON.a(out);
    }
    
    /**
     * Any failure in flush or close is swallowed, so callers get no signal that the output may be
     * incomplete.
     */
    public static void closeJsonWriter(@NonNull c_2 writer) {
        try {
            writer.flush();
            writer.close();
        } catch (Throwable ignore) {
        
        }
    }
    
    /**
     * The writer is left open so several named fields can be added to one enclosing output before
     * closeJsonWriter. Entries go out in the map's own iteration order, each as key then value.
     */
    public static void writeMapToJsonWriterNoClose(@NonNull c_2 writer
            , @NonNull String name
            , @NonNull Map<String, String> map) {
        writer.a(name);
        writer.d();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            writer.a(entry.getKey());
            writer.b(entry.getValue());
        }
        writer.e();
    }
    
    /**
     * Same contract as the map variant. Items keep list order, and duplicates are written as they
     * are.
     */
    public static void writeListToJsonWriterNoClose(@NonNull c_2 writer
            , @NonNull String name
            , @NonNull List<String> list) {
        writer.a(name);
        writer.b();
        for (String s : list) {
            writer.b(s);
        }
        writer.c();
    }
}
