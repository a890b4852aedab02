package com.allezo.component_common.download;

import java.io.File;

/**
 * Downloads a URL into a local directory. Completion goes to the per-call listener and to every
 * registered listener.
 */
public interface IDownload {

    /**
     * 设置本地目录
     *
     * @param dirPath
     */
    void setLocalDir(String dirPath);

    /**
     * 后台下载
     *
     * @param url
     */
    void download(String url);

    /**
     * 下载
     *
     * @param url
     */
    void download(String url, DownloadListener downloadListener);

    /**
     * 是否下载过了
     *
     * @param url
     * @return
     */
    boolean alreadyCompleted(String url);

    /**
     * url to file
     *
     * @param url
     * @return
     */
    File url2File(String url);

    void addDownloadListener(DownloadListener downloadListener);

    void removeDownloadListener(DownloadListener downloadListener);

    void cleanDownloadListener();

    /**
     * Success-process listeners run before any DownloadListener receives onCompleted.
     */
    void addSuccessProcessListener(SuccessProcessListener successProcessListener);
}
