/*
 * Holds one process-wide set of service implementations for networking, image display, downloading
 * and caching, each created on first request unless a caller installed its own through the
 * matching setter. init stores the application, download directory and cache directory that the
 * default image, download and cache implementations are built from, so it should run before their
 * first getter call; an implementation created earlier keeps the null values it was built with. A
 * setter replaces the held instance outright, and the next getter returns it.
 */
package com.allezo.component_common;

import android.app.Application;

import com.allezo.component_common.cache.ICache;
import com.allezo.component_common.cache.MMKVCacheImp;
import com.allezo.component_common.download.IDownload;
import com.allezo.component_common.download.XUtilsDownloadImp;
import com.allezo.component_common.img.ImageDisplay;
import com.allezo.component_common.img.NativeImageDisplayImp;
import com.allezo.component_common.net.INetRequest;
import com.allezo.component_common.net.NativeRequestImp;
import com.allezo.component_common.net2.OkHttpRequestImp;

public class ConfigManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this one object.
     */
    private final static ConfigManager mConfigManager = new ConfigManager();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return mConfigManager;
    }

    private INetRequest netRequest;

    /**
     * A second request interface from the net2 package, held apart from netRequest; its default is
     * the OkHttp-based implementation.
     */
    private com.allezo.component_common.net2.INetRequest netRequest2;

    private ImageDisplay imageLoad;

    public Application application;

    private String downloadDir;

    private String cacheDir;

    public INetRequest getNetRequest() {
        if (netRequest == null) {
            netRequest = new NativeRequestImp();
        }
        return netRequest;
    }

    public com.allezo.component_common.net2.INetRequest getNetRequest2() {
        if (netRequest2 == null) {
            netRequest2 = new OkHttpRequestImp();
        }
        return netRequest2;
    }

    public void setNetRequest(INetRequest netRequest) {
        this.netRequest = netRequest;
    }

    public void setNetRequest2(com.allezo.component_common.net2.INetRequest netRequest2) {
        this.netRequest2 = netRequest2;
    }

    public ImageDisplay getImageLoader() {
        if (imageLoad == null) {
            imageLoad = new NativeImageDisplayImp(application);
        }
        return imageLoad;
    }

    public void setImageLoad(ImageDisplay imageLoad) {
        this.imageLoad = imageLoad;
    }

    private IDownload download = null;

    /**
     * The download directory is applied only when the default is created here; an implementation
     * passed to setDownload keeps whatever directory it already has.
     */
    public IDownload getDownload() {
        if (download == null) {
            download = new XUtilsDownloadImp(application);
            download.setLocalDir(downloadDir);
        }
        return download;
    }

    public void setDownload(IDownload download) {
        this.download = download;
    }

    public void init(Application application, String downloadDir, String cacheDir) {
        this.application = application;
        this.downloadDir = downloadDir;
        this.cacheDir = cacheDir;
    }

    private ICache cache = null;

    public ICache getCache() {
        if (cache == null) {
            this.cache = new MMKVCacheImp(application, cacheDir);
        }
        return this.cache;
    }

    public void setCache(ICache cache) {
        this.cache = cache;
    }
}
