/*
 * Extends the completion-only download listener with start, progress and end callbacks keyed by
 * URL; concrete subclasses must implement all four.
 */
package com.allezo.component_common.download;

import java.io.File;

public abstract class AbstractProgressListener implements DownloadListener {

    //下载开始
    public abstract void onStart(String url);

    //下载进度
    public abstract void onProgress(String url, long total, long process);

    //下载完成
    public abstract void onEnd(String url, boolean result, File localFile, int code, String msg);

}
