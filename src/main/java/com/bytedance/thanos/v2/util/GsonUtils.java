/*
 * Shares two Gson instances, one compact and one pretty-printing, to turn objects into JSON text,
 * and helps stream JSON through a JsonWriter. The write helpers emit a named member into whatever
 * object the caller has already opened. The caller keeps ownership of the writer and ends with
 * closeJsonWriter.
 */
package com.bytedance.thanos.v2.util;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public class GsonUtils {
    
    /**
     * Gson is thread-safe, so every caller reuses these two instances.
     */
    private final static Gson NORMAL_GSON = new Gson();
    private final static Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();
    
    public static String toPrettyFormatJson(@NonNull Object object) {
        return PRETTY_GSON.toJson(object);
    }
    
    public static String toJsonString(@NonNull Object object) {
        return NORMAL_GSON.toJson(object);
    }
    
    public static JsonWriter newJsonWriter(@NonNull Writer out) throws IOException {
        return NORMAL_GSON.newJsonWriter(out);
    }
    
    /**
     * Flushes before closing and swallows any failure, so a late write error is silently lost.
     */
    public static void closeJsonWriter(@NonNull JsonWriter writer) {
        try {
            writer.flush();
            writer.close();
        } catch (Throwable ignore) {
        
        }
    }
    
    /**
     * Emits name then an object of the entries in the map's iteration order; an empty map writes
     * {}.
     */
    public static void writeMapToJsonWriterNoClose(@NonNull JsonWriter writer
            , @NonNull String name
            , @NonNull Map<String, String> map) throws IOException {
        writer.name(name);
        writer.beginObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            writer.name(entry.getKey());
            writer.value(entry.getValue());
        }
        writer.endObject();
    }
    
    /**
     * An empty list writes []; the writer stays open for further members.
     */
    public static void writeListToJsonWriterNoClose(@NonNull JsonWriter writer
            , @NonNull String name
            , @NonNull List<String> list) throws IOException {
        writer.name(name);
        writer.beginArray();
        for (String s : list) {
            writer.value(s);
        }
        writer.endArray();
    }
}
