/*
 * Stand-in for Tencent's MMKV, whose served AAR holds only Android native libraries that can't
 * load here. Each store is a JSON file named after its id under the root dir (or the given root
 * path), rewritten on every change. Only the members that component_common calls are here.
 */
package com.tencent.mmkv;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class MMKV {

    public static final int MULTI_PROCESS_MODE = 0x2;

    private static String rootDir;

    private static MMKVHandler handler;

    /**
     * Open stores by file path, so every caller of one store shares its values.
     */
    private static final Map<String, MMKV> stores = new HashMap<>();

    private final File file;

    private JSONObject values;

    private MMKV(File file, JSONObject values) {
        this.file = file;
        this.values = values;
    }

    public static String initialize(String rootDir) {
        MMKV.rootDir = rootDir;
        log(MMKVLogLevel.LevelInfo, "initialize", "root dir: " + rootDir);
        return rootDir;
    }

    public static void registerHandler(MMKVHandler handler) {
        MMKV.handler = handler;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        return mmkvWithID(mmapID, mode, null, rootDir);
    }

    /**
     * The stand-in keeps plain text, so cryptKey is not used; every mode shares one store a file.
     */
    public static synchronized MMKV mmkvWithID(String mmapID, int mode, String cryptKey, String rootPath) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        File file = new File(rootPath, mmapID);
        MMKV mmkv = stores.get(file.getAbsolutePath());
        if (mmkv == null) {
            log(MMKVLogLevel.LevelInfo, "mmkvWithID", "open " + mmapID + " at " + file);
            mmkv = new MMKV(file, read(mmapID, file));
            stores.put(file.getAbsolutePath(), mmkv);
        }
        return mmkv;
    }

    /**
     * A file that can't be read is reported to the handler and discarded.
     */
    private static JSONObject read(String mmapID, File file) {
        if (!file.exists()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            log(MMKVLogLevel.LevelError, "read", "check crc [" + mmapID + "] fail: " + e);
            if (handler != null) {
                // The strategy the handler returns is ignored and the file is always deleted,
                // whereas MMKV acts on the handler's answer and can also recover the file.
                handler.onMMKVCRCCheckFail(mmapID);
            }
            file.delete();
            return new JSONObject();
        }
    }

    private static void log(MMKVLogLevel level, String function, String message) {
        if (handler != null && handler.wantLogRedirecting()) {
            handler.mmkvLog(level, "MMKV.java", 0, function, message);
        } else {
            android.util.Log.i("MMKV", message);
        }
    }

    private synchronized boolean put(String key, String value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            return false;
        }
        return write();
    }

    private synchronized String get(String key) {
        return values.optString(key, null);
    }

    private boolean write() {
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            log(MMKVLogLevel.LevelError, "write", "write " + file + " fail: " + e);
            return false;
        }
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, byte[] value) {
        return put(key, Base64.getEncoder().encodeToString(value));
    }

    public boolean encode(String key, double value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, float value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, long value) {
        return put(key, String.valueOf(value));
    }

    private <T> T decode(String key, T defaultValue, Function<String, T> parse) {
        String value = get(key);
        return value == null ? defaultValue : parse.apply(value);
    }

    public String decodeString(String key, String defaultValue) {
        return decode(key, defaultValue, value -> value);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return decode(key, defaultValue, Boolean::valueOf);
    }

    public int decodeInt(String key, int defaultValue) {
        return decode(key, defaultValue, Integer::valueOf);
    }

    public byte[] decodeBytes(String key) {
        return decode(key, null, Base64.getDecoder()::decode);
    }

    public double decodeDouble(String key, double defaultValue) {
        return decode(key, defaultValue, Double::valueOf);
    }

    public float decodeFloat(String key, float defaultValue) {
        return decode(key, defaultValue, Float::valueOf);
    }

    public long decodeLong(String key, long defaultValue) {
        return decode(key, defaultValue, Long::valueOf);
    }

    public void remove(String key) {
        removeValueForKey(key);
    }

    public synchronized void removeValueForKey(String key) {
        values.remove(key);
        write();
    }

    public synchronized void clearAll() {
        values = new JSONObject();
        write();
    }

    public synchronized String[] allKeys() {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> iterator = values.keys(); iterator.hasNext(); ) {
            keys.add(iterator.next());
        }
        return keys.toArray(new String[0]);
    }
}
