/*
 * Stores typed key-value data in MMKV stores, picking the store by an optional ID and an optional
 * subdirectory under the MMKV root. Every overload without those arguments passes null, which
 * selects a shared default store. put and get dispatch on the value type: Strings, Booleans,
 * Integers, Longs, Floats, Doubles and byte arrays use MMKV's native encodings, and any other type
 * is written as Gson JSON and parsed back to the requested class. Each call looks up its store
 * afresh through getMmkv.
 */
package com.allezo.component_common.cache;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.allezo.component_log.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVHandler;

import java.io.File;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MMKVCacheImp implements ICache {

    public static final String TAG = MMKVCacheImp.class.getSimpleName();

    private final MMKVHandler mmkvHandlerImp = new MMKVHandlerImp();

    private final Gson gson = new Gson();

    private Context context;

    // MMKV is set up globally with rootDir on construction, so stores opened afterward without a
    // relative path live under that directory.
    public MMKVCacheImp(Context context, @NonNull String rootDir) {
        this.context = context;
        init(rootDir);
    }

    // Store ID used whenever no mmkvID is given; a relativePath passed with it is then ignored.
    private final String defConfig = "defConfig";

    private void init(String rootDir) {
        MMKV.initialize(rootDir);
        MMKV.registerHandler(mmkvHandlerImp);
        Log.d("MMKVCacheImp rootDir : " + rootDir);
    }

    @Override
    public <V> void put(@NonNull String k, @NonNull V v) {
        put(null, null, k, v);
    }

    @Override
    public <V> void put(@Nullable String mmkvID, @NonNull String k, @NonNull V v) {
        put(null, mmkvID, k, v);
    }

    @Override
    public <V> void put(@Nullable String relativePath, @Nullable String mmkvID, @NonNull String k, @NonNull V v) {
        // A null value deletes the key instead of storing anything, so put(k, null) acts as
        // remove(k).
        if (v == null) {
            remove(relativePath, mmkvID, k);
            return;
        }
        MMKV mmkv = getMmkv(relativePath, mmkvID);
        if (v instanceof String) {
            mmkv.encode(k, (String) v);
        } else if (v instanceof Boolean) {
            mmkv.encode(k, (boolean) v);
        } else if (v instanceof Integer) {
            mmkv.encode(k, (int) v);
        } else if (v instanceof byte[]) {
            mmkv.encode(k, (byte[]) v);
        } else if (v instanceof Double) {
            mmkv.encode(k, (double) v);
        } else if (v instanceof Float) {
            mmkv.encode(k, (float) v);
        } else if (v instanceof Long) {
            mmkv.encode(k, (long) v);
        } else {
            // Any other type, such as a Short or a custom object, is stored as its Gson JSON text,
            // so reading it back goes through get's JSON branch with the same class.
            mmkv.encode(k, gson.toJson(v));
        }
    }

    private MMKV getMmkv(String relativePath, String mmkvID) {
        MMKV mmkv;
        try {
            // No ID gives the default store, an ID alone a store in the MMKV root, and an ID with
            // a relative path a store in that subdirectory, e.g. ID "user" with path "a/b" opens
            // "user" under root/a/b; all open in multi-process mode so other processes of the app
            // can share them.
            if (TextUtils.isEmpty(mmkvID)) {
                mmkv = MMKV.mmkvWithID(defConfig, MMKV.MULTI_PROCESS_MODE);
            } else {
                if (TextUtils.isEmpty(relativePath)) {
                    mmkv = MMKV.mmkvWithID(mmkvID, MMKV.MULTI_PROCESS_MODE);
                } else {
                    mmkv = MMKV.mmkvWithID(mmkvID, MMKV.MULTI_PROCESS_MODE, null, MMKV.getRootDir() + File.separator + relativePath);
                }
            }
        } catch (IllegalStateException ex) {
            // An IllegalStateException from MMKV leads to a fresh init under the app's internal
            // files directory, then the same lookup is tried again by recursion.
            Log.e("getMmkv error retry init", ex);
            init(context.getFilesDir().getAbsolutePath());
            mmkv = getMmkv(relativePath, mmkvID);
        }
        return mmkv;
    }


    @Override
    public <V> V get(@NonNull String k, @NonNull Class<V> v) {
        return get(null, null, k, v);
    }

    @Override
    public <V> V get(@Nullable String mmkvID, @NonNull String k, @NonNull Class<V> v) {
        return get(null, mmkvID, k, v);
    }

    @Override
    public <V> V get(@Nullable String relativePath, @Nullable String mmkvID, @NonNull String k, @NonNull Class<V> v) {
        // The class is matched by its Type string, e.g. "class java.lang.String". Boxed and
        // primitive classes both take the same branch. Gson's Type of an array is no Class and
        // prints as "byte[]", so byte arrays are matched by class.
        String typeStr = TypeToken.get(v).getType().toString();
        MMKV mmkv = getMmkv(relativePath, mmkvID);
        // Missing keys give fixed defaults rather than null: "" for String, false for Boolean and
        // -1 for Integer, Long, Float and Double, so a stored -1 reads the same as an absent key.
        V result = null;
        if (typeStr.equals(String.class.toString())) {
            result = (V) mmkv.decodeString(k, "");
        } else if (typeStr.equals(Boolean.class.toString()) || typeStr.equals(boolean.class.toString())) {
            result = (V) (Object) mmkv.decodeBool(k, false);
        } else if (typeStr.equals(Integer.class.toString()) || typeStr.equals(int.class.toString())) {
            result = (V) (Object) mmkv.decodeInt(k, -1);
        } else if (v == Byte[].class || v == byte[].class) {
            result = (V) mmkv.decodeBytes(k);
        } else if (typeStr.equals(Double.class.toString()) || typeStr.equals(double.class.toString())) {
            result = (V) (Object) mmkv.decodeDouble(k, -1);
        } else if (typeStr.equals(Float.class.toString()) || typeStr.equals(float.class.toString())) {
            result = (V) (Object) mmkv.decodeFloat(k, -1F);
        } else if (typeStr.equals(Long.class.toString()) || typeStr.equals(long.class.toString())) {
            result = (V) (Object) mmkv.decodeLong(k, -1L);
        } else {
            String json = mmkv.decodeString(k, "");
            try {
                result = gson.fromJson(json, v);
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
                Log.e(TAG, "remove . key : " + k + ",json : " + json, ex);
                mmkv.remove(k);
            }
        }
        return result;
    }

    @Override
    public void clean() {
        clean(null, null);
    }

    @Override
    public void clean(@Nullable String mmkvID) {
        clean(null, mmkvID);
    }

    @Override
    public void clean(@Nullable String relativePath, @Nullable String mmkvID) {
        MMKV mmkv = getMmkv(relativePath, mmkvID);
        // Removes every key of the selected store only; with no ID that is the shared default
        // store.
        mmkv.clearAll();
    }

    @Override
    public String[] allKeys() {
        return allKeys(null, null);
    }

    @Override
    public String[] allKeys(@Nullable String mmkvID) {
        return allKeys(null, mmkvID);
    }

    @Override
    public String[] allKeys(@Nullable String relativePath, @Nullable String mmkvID) {
        MMKV mmkv = getMmkv(relativePath, mmkvID);
        return mmkv.allKeys();
    }

    @Override
    public void remove(String k) {
        remove(null, null, k);
    }

    @Override
    public void remove(@Nullable String mmkvID, String k) {
        remove(null, mmkvID, k);
    }

    @Override
    public void remove(@Nullable String relativePath, @Nullable String mmkvID, String k) {
        MMKV mmkv = getMmkv(relativePath, mmkvID);
        mmkv.removeValueForKey(k);
    }
}
