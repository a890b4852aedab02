/*
 * Downloads a URL with xUtils into a file named after the URL's last path segment in a configured
 * directory, reporting through ProgressCallbackAdapter. download checks its input in a fixed order
 * and answers early failures and already-present files synchronously on the caller's thread; only
 * a request that passes every check is added to downloadingUrls and sent, and its entry is removed
 * again in onFinished. Successful results go first to every SuccessProcessListener, then to the
 * shared and per-request download listeners.
 */
package com.allezo.component_common.download;

import android.app.Application;
import android.text.TextUtils;

import com.allezo.component_common.Status;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.xutils.http.RequestParams;
import org.xutils.http.loader.Loader;
import org.xutils.http.loader.LoaderFactory;
import org.xutils.x;

public class XUtilsDownloadImp implements IDownload {

    private String dirPath;

    /**
     * URLs with a request in flight; another download of one of them fails with
     * ERROR_DOWNLOAD_REPEATED_REQUEST until the first finishes.
     */
    private final List<String> downloadingUrls = Collections.synchronizedList(new LinkedList<>());

    private final Set<DownloadListener> downloadListeners = new LinkedHashSet<>();

    private final Set<SuccessProcessListener> successProcessListeners = new LinkedHashSet<>();

    public XUtilsDownloadImp(Application application) {
        x.Ext.init(application);
        x.Ext.setDebug(true);
        Field converterHashMapField = null;
        try {
            // xUtils keeps its loaders in this private static map; the built-in File entry is
            // taken out so that FileLoader, registered below, serves File results. Reflection
            // errors are only printed, and registration still runs.
            converterHashMapField = LoaderFactory.class.getDeclaredField("converterHashMap");
            converterHashMapField.setAccessible(true);
            HashMap<Type, Loader> converterHashMap = (HashMap<Type, Loader>) converterHashMapField.get(null);
            if (converterHashMap != null && converterHashMap.containsKey(File.class)) {
                converterHashMap.remove(File.class);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        LoaderFactory.registerLoader(File.class, new FileLoader());
    }

    @Override
    public void setLocalDir(String dirPath) {
        this.dirPath = dirPath;
    }

    @Override
    public void download(String url) {
        download(url, null);
    }

    @Override
    public void download(String url, DownloadListener downloadListener) {
        // Built before validation because every early return reports through it too.
        ProgressCallbackAdapter progressCallbackAdapter = new ProgressCallbackAdapter(url, downloadListeners, downloadListener) {
            @Override
            void onCompletedSuccess(String url, DownloadListener downloadListener, Status status, File result) {
                // Processing runs before any listener hears of the success, for fresh downloads
                // and for files already on disk alike.
                for (SuccessProcessListener successProcessListener : successProcessListeners) {
                    successProcessListener.onProcess(url, result);
                }
                super.onCompletedSuccess(url, downloadListener, status, result);
            }

            @Override
            public void onFinished() {
                // Frees the URL once xUtils ends the request, so a later call can download it
                // again.
                downloadingUrls.remove(url);
            }
        };
        if (TextUtils.isEmpty(url)) {
            progressCallbackAdapter.onCompletedFailed(url, downloadListener, Status.ERROR_DOWNLOAD_URL_EMPTY);
            return;
        }
        int index = url.lastIndexOf("/");
        if (index == -1) {
            progressCallbackAdapter.onCompletedFailed(url, downloadListener, Status.ERROR_DOWNLOAD_URL_FORMAT);
            return;
        }
        if (TextUtils.isEmpty(dirPath)) {
            progressCallbackAdapter.onCompletedFailed(url, downloadListener, Status.ERROR_DOWNLOAD_DIRECTORY_EMPTY);
            return;
        }
        String saveFileName = url.substring(index);
        String saveFilePath = dirPath + File.separator + saveFileName;
        if (downloadingUrls.contains(url)) {
            progressCallbackAdapter.onCompletedFailed(url, downloadListener, Status.ERROR_DOWNLOAD_REPEATED_REQUEST);
            return;
        }
        File saveFile = new File(saveFilePath);
        // An existing nonempty file at the path is taken as finished and returned with
        // DOWNLOAD_ALREADY_COMPLETED without any request.
        if (saveFile.exists() && saveFile.length() > 0) {
            progressCallbackAdapter.onCompletedSuccess(url, downloadListener, Status.DOWNLOAD_ALREADY_COMPLETED, saveFile);
            return;
        }
        RequestParams params = new RequestParams(url);
        // Resume lets xUtils continue the partial download of saveFilePath instead of restarting
        // from zero.
        params.setAutoResume(true);
        //自动为文件命名,这里设为false
        params.setAutoRename(false);
        params.setSaveFilePath(saveFilePath);
        //超时
        params.setConnectTimeout(30000);
        params.setReadTimeout(30000);

        params.addHeader("Connection", "close");
        // Marked only now, after every check, because early returns never reach onFinished to
        // unmark it.
        downloadingUrls.add(url);
        x.http().get(params, progressCallbackAdapter);
    }

    @Override
    public boolean alreadyCompleted(String url) {
        File saveFile = url2File(url);
        if (saveFile == null) {
            return false;
        }
        // Same nonempty-file rule as download's shortcut, and false for any URL that url2File
        // rejects.
        return saveFile.exists() && saveFile.length() > 0;
    }

    @Override
    public File url2File(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int index = url.lastIndexOf("/");
        if (index == -1) {
            return null;
        }
        if (TextUtils.isEmpty(dirPath)) {
            return null;
        }
        String saveFileName = url.substring(index);
        return new File(dirPath, saveFileName);
    }

    @Override
    public void addDownloadListener(DownloadListener downloadListener) {
        if (downloadListener == null) {
            return;
        }
        // A LinkedHashSet ignores a listener already added and notifies in registration order.
        downloadListeners.add(downloadListener);
    }

    @Override
    public void removeDownloadListener(DownloadListener downloadListener) {
        if (downloadListener == null) {
            return;
        }
        downloadListeners.remove(downloadListener);
    }

    @Override
    public void cleanDownloadListener() {
        downloadListeners.clear();
    }

    @Override
    public void addSuccessProcessListener(SuccessProcessListener successProcessListener) {
        if (successProcessListener == null) {
            return;
        }
        successProcessListeners.add(successProcessListener);
    }
}
