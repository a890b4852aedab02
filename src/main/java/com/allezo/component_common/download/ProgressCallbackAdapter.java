/*
 * Turns xUtils download callbacks for one URL into calls on two audiences: the shared listener set
 * and an optional per-request listener. Every event reaches the set first, in its iteration order,
 * and then the per-request listener. Listeners that extend AbstractProgressListener also receive
 * start, progress and end events with the URL; plain listeners only get onCompleted. The set is
 * held by reference, not copied, so listeners added to it while a download runs receive its later
 * events.
 */
package com.allezo.component_common.download;

import com.allezo.component_common.Status;
import com.allezo.component_log.Log;

import java.io.File;
import java.util.Set;

import org.xutils.common.Callback;

public class ProgressCallbackAdapter implements Callback.ProgressCallback<File> {

    private final String url;
    private final Set<DownloadListener> downloadListeners;
    private final DownloadListener downloadListener;

    public ProgressCallbackAdapter(String url, Set<DownloadListener> downloadListeners, DownloadListener downloadListener) {
        this.url = url;
        this.downloadListeners = downloadListeners;
        this.downloadListener = downloadListener;
    }

    @Override
    public void onSuccess(File result) {
        onCompletedSuccess(url, downloadListener, Status.COMPLETED, result);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // Errors and cancellations share the failure path, both reporting the exception's stack
        // trace as the message.
        onCompletedFailed(url, downloadListener, ex);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        onCompletedFailed(url, downloadListener, cex);
    }

    /**
     * Left empty here; a subclass can put cleanup after the request ends in it, as the download
     * implementation does.
     */
    @Override
    public void onFinished() {

    }

    @Override
    public void onWaiting() {

    }

    @Override
    public void onStarted() {
        for (DownloadListener downloadListener : downloadListeners) {
            if (downloadListener instanceof AbstractProgressListener) {
                ((AbstractProgressListener) downloadListener).onStart(url);
            }
        }
        if (downloadListener != null) {
            if (downloadListener instanceof AbstractProgressListener) {
                ((AbstractProgressListener) downloadListener).onStart(url);
            }
        }
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        for (DownloadListener downloadListener : downloadListeners) {
            // Calls with isDownloading false are forwarded to neither audience.
            if (downloadListener instanceof AbstractProgressListener && isDownloading) {
                ((AbstractProgressListener) downloadListener).onProgress(url, total, current);
            }
        }
        if (downloadListener != null && isDownloading) {
            if (downloadListener instanceof AbstractProgressListener) {
                ((AbstractProgressListener) downloadListener).onProgress(url, total, current);
            }
        }
    }

    /**
     * Reports a failure with a fixed Status code and message, for checks that fail before any
     * request is made, so no start or progress events precede it.
     */
    void onCompletedFailed(String url, DownloadListener downloadListener, Status status) {
        for (DownloadListener downloadListener_ : downloadListeners) {
            if (downloadListener_ instanceof AbstractProgressListener) {
                ((AbstractProgressListener) downloadListener_).onEnd(url, false, null, status.code, status.msg);
            }
            downloadListener_.onCompleted(false, null, status.code, status.msg);
        }
        // The per-request listener is optional; null skips it after the shared set has been told.
        if (downloadListener == null) {
            return;
        }
        if (downloadListener instanceof AbstractProgressListener) {
            ((AbstractProgressListener) downloadListener).onEnd(url, false, null, status.code, status.msg);
        }
        downloadListener.onCompleted(false, null, status.code, status.msg);
    }

    void onCompletedFailed(String url, DownloadListener downloadListener, Throwable throwable) {
        // The code reported for an exception is its hashCode, an arbitrary int rather than a
        // Status code, and the message is the full stack trace; a null throwable falls back to
        // ERROR_UNKNOWN, -1005.
        int statusCode = throwable == null ? Status.ERROR_UNKNOWN.code : throwable.hashCode();
        String content = throwable == null ? Status.ERROR_UNKNOWN.msg : Log.getStackTraceString(throwable);
        for (DownloadListener downloadListener_ : downloadListeners) {
            if (downloadListener_ instanceof AbstractProgressListener) {
                ((AbstractProgressListener) downloadListener_).onEnd(url, false, null, statusCode, content);
            }
            downloadListener_.onCompleted(false, null, statusCode, content);
        }
        if (downloadListener == null) {
            return;
        }
        if (downloadListener instanceof AbstractProgressListener) {
            ((AbstractProgressListener) downloadListener).onEnd(url, false, null, statusCode, content);
        }
        downloadListener.onCompleted(false, null, statusCode, content);
    }

    /**
     * Also reached directly for a file already on disk, with DOWNLOAD_ALREADY_COMPLETED in place
     * of COMPLETED, so success listeners receive code -1000 as well as 0.
     */
    void onCompletedSuccess(String url, DownloadListener downloadListener, Status status, File result) {
        for (DownloadListener downloadListener_ : downloadListeners) {
            if (downloadListener_ instanceof AbstractProgressListener) {
                ((AbstractProgressListener) downloadListener_).onEnd(url, true, result, status.code, status.msg);
            }
            downloadListener_.onCompleted(true, result, status.code, status.msg);
        }
        if (downloadListener == null) {
            return;
        }
        if (downloadListener instanceof AbstractProgressListener) {
            ((AbstractProgressListener) downloadListener).onEnd(url, true, result, status.code, status.msg);
        }
        downloadListener.onCompleted(true, result, status.code, status.msg);
    }
}
