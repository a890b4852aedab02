/*
 * Declares one callback reporting a download outcome with result flag, file, code and message.
 */
package com.allezo.component_common.download;

import java.io.File;

public interface DownloadListener {

    //下载完成
    void onCompleted(boolean result, File localFile, int code, String msg);
}
