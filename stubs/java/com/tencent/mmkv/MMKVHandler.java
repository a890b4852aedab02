/*
 * Stand-in for Tencent's MMKV (see MMKV.java): the callbacks a registered handler gets.
 */
package com.tencent.mmkv;

public interface MMKVHandler {

    MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID);

    MMKVRecoverStrategic onMMKVFileLengthError(String mmapID);

    boolean wantLogRedirecting();

    void mmkvLog(MMKVLogLevel level, String file, int line, String function, String message);
}
