/*
 * Tells MMKV how to react to damaged stores and routes MMKV's own log output into the app log.
 * Both a CRC check failure and a file length error are answered with discard, so the damaged
 * store's data is dropped instead of recovered.
 */
package com.allezo.component_common.cache;

import com.allezo.component_log.Log;
import com.tencent.mmkv.MMKVHandler;
import com.tencent.mmkv.MMKVLogLevel;
import com.tencent.mmkv.MMKVRecoverStrategic;

public final class MMKVHandlerImp implements MMKVHandler {

    public static final String TAG = MMKVHandlerImp.class.getSimpleName();

    @Override
    public MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID) {
        return MMKVRecoverStrategic.OnErrorDiscard;
    }

    @Override
    public MMKVRecoverStrategic onMMKVFileLengthError(String mmapID) {
        return MMKVRecoverStrategic.OnErrorDiscard;
    }

    @Override
    public boolean wantLogRedirecting() {
        // Returning true makes MMKV send its log lines to mmkvLog instead of printing them itself.
        return true;
    }

    @Override
    public void mmkvLog(MMKVLogLevel level, String file, int line, String function, String message) {
        String log = "MMKV <" + file + ":" + line+ "::" + function + "> "+ message;
        switch (level) {
            case LevelDebug: {
                Log.d(TAG, log);
                break;
            }
            case LevelInfo: {
                Log.i(TAG, log);
                break;
            }
            case LevelWarning: {
                Log.w(TAG, log);
                break;
            }
            case LevelError: {
                Log.e(TAG, log);
                break;
            }
            // Levels other than debug, info, warning and error are dropped.
            default: {
                break;
            }
        }
    }
}
