/*
 * Gives every download listener callback an empty body, so a subclass overrides only the events it
 * cares about; the class is deprecated.
 */
package com.allezo.component_common.download;

import java.io.File;

@Deprecated
public class ProgressDownloadListener extends AbstractProgressListener{
    /**
     * 下载开始
     */
    @Override
    public void onStart(String url) {

    }

    /**
     * 下载进度
     */
    @Override
    public void onProgress(String url, long total, long process) {

    }

    /**
     * Both onEnd and onCompleted receive the outcome, and here neither acts on it.
     */
    @Override
    public void onEnd(String url, boolean result, File localFile, int code, String msg) {

    }

    @Override
    public void onCompleted(boolean result, File localFile, int code, String msg) {

    }
}
