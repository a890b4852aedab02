package com.allezo.component_common.download;

import org.xutils.cache.DiskCacheEntity;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.http.loader.Loader;
import org.xutils.http.request.UriRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * xUtils' loader for File results: streams the body to a temporary file beside the save path of
 * the RequestParams (the save path with ".tmp" added) and passes every read through
 * DownloadSpeedLimitManager. Only once the whole body has been read is the temporary file renamed
 * to the save path, so a failed or cancelled download never stands there. With autoResume, a
 * partial temporary file is continued with a Range request. Files have no disk cache.
 */
public class FileLoader extends Loader<File> {

    private static final int BUFFER_SIZE = 8 * 1024;

    private RequestParams params;

    @Override
    public Loader<File> newInstance() {
        return new FileLoader();
    }

    @Override
    public void setParams(RequestParams params) {
        this.params = params;
    }

    @Override
    public File load(UriRequest request) throws Throwable {
        File file = new File(params.getSaveFilePath());
        File tmpFile = new File(params.getSaveFilePath() + ".tmp");
        long start = params.isAutoResume() && tmpFile.isFile() ? tmpFile.length() : 0;
        if (start > 0) {
            params.setHeader("Range", "bytes=" + start + "-");
        }
        request.sendRequest();
        // A server that ignores Range answers 200 with the whole body, which replaces the
        // temporary file.
        boolean append = start > 0 && request.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
        if (!append) {
            start = 0;
        }
        long total = start + request.getContentLength();
        long current = start;
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = request.getInputStream(); OutputStream out = new FileOutputStream(tmpFile, append)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                DownloadSpeedLimitManager.getInstance().readOffset(request.getRequestUri(), total, start, current, len);
                if (progressHandler != null && !progressHandler.updateProgress(total, current, false)) {
                    throw new Callback.CancelledException("download stopped");
                }
            }
        }
        if (file.exists() && !file.delete() || !tmpFile.renameTo(file)) {
            throw new IOException("cannot rename " + tmpFile + " to " + file);
        }
        return file;
    }

    @Override
    public File loadFromCache(DiskCacheEntity cacheEntity) throws Throwable {
        return null;
    }

    @Override
    public void save2Cache(UriRequest request) {
    }
}
