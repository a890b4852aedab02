/*
 * Loads local image files, downscaled to a requested size, into Drawables for a caller or into
 * ImageViews, and fetches remote images through the configured IDownload before showing them. Both
 * display paths and both prepare paths go through a process method. It first checks the shared
 * LruCache under a key built from absolute path, width and height. On a miss it hands a
 * DisplayRunnable or LoadRunnable to this class's own pool, which decodes with decodeFile and
 * caches the result. Bitmaps bound for an ImageView are posted to the view through
 * SetImageBitmapTask, and viewRequests holds each view's latest URL or cache key so late results
 * from older requests are dropped; load alone reads or decodes on the calling thread and stores
 * nothing.
 */
package com.allezo.component_common.img;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.download.DownloadListener;
import com.allezo.component_common.download.IDownload;
import com.allezo.component_common.ThreadPool;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

/**
 * USE: 原生图片加载器实现，有着自己的线程池，所以不用在意线程的问题，放心调用即可
 */
public class NativeImageDisplayImp implements ImageDisplay {

    /**
     * Runs the decode work for every cache miss, so decodeFile runs on the caller's thread only
     * when reached through load.
     */
    private final ExecutorService simpleImageLoadImpPool = ThreadPool.newCachedThreadPool("SimpleImageLoadImp");

    /**
     * Used to build every BitmapDrawable; only the Resources are kept, not the Context.
     */
    private final Resources resources;

    /**
     * What each view was last asked to show, its URL or its cache key, so that an image that
     * arrives after a newer request for the same view is not shown.
     */
    private final Map<ImageView, String> viewRequests = Collections.synchronizedMap(new WeakHashMap<>());

    public NativeImageDisplayImp(Context context) {
        resources = context.getResources();
    }

    /**
     * The same file at another size is a separate cache entry, e.g. /a.png at 100x200 gives the
     * key "/a.png-100-200".
     */
    private String getLruKey(File path, int width, int height) {
        return path.getAbsolutePath() + "-" + width + "-" + height;
    }

    @Override
    public Drawable load(File path, int width, int height) {
        if (path == null) {
            return null;
        }
        // Same key as the asynchronous paths use, so a bitmap they cached is found here; a bitmap
        // decoded below is not put into the cache.
        String key = getLruKey(path, width, height);
        //优先从内存中获取
        Bitmap bitmap = lruCache.get(key);
        //如果内存获取不到，那么直接解码文件
        if (bitmap == null) {
            // Decodes on the calling thread, so calling load from the main thread blocks it for
            // the whole decode.
            bitmap = decodeFile(path, width, height);
        }
        // decodeFile gives null when the file cannot be decoded, which load passes on as a null
        // Drawable.
        if (bitmap == null) {
            return null;
        }

        return new  BitmapDrawable(resources, bitmap);
    }

    @Override
    public void prepare(File path, int width, int height) {
        // With no listener the bitmap is still decoded and cached, which fills the cache for a
        // later display or load at the same size.
        prepare(path, width, height, null);
    }

    @Override
    public void prepare(File path, int width, int height, onResourceReadyListener listener) {
        process(path, width, height, listener);
    }

    @Override
    public void display(File path, int width, int height, ImageView target) {
        // Local files skip the download step and go straight to the cache-or-decode path.
        process(path, width, height, target);
    }

    /**
     * 下载图片，然后显示到组件的过程
     * 下载完成的回调目标是ImageView，所以这里单独使用InternalDownloadListener
     */
    @Override
    public void display(String url, int width, int height, ImageView target) {
        IDownload componentDownload = ConfigManager.getInstance().getDownload();
        //首先判断是否已经下载过了
        if (componentDownload.alreadyCompleted(url)) {
            //获取文件，并没有判断改文件是否正常
            File path = componentDownload.url2File(url);
            //读取到文件后，缓存起来以便下次使用
            process(path, width, height, target);
        } else {
            // Records the URL as the view's latest request before the download starts, so
            // InternalDownloadListener can tell whether the view was given another image
            // meanwhile; the already-downloaded branch records the cache key instead, inside
            // process.
            viewRequests.put(target, url);
            // The listener holds this loader softly and the view weakly, so a pending download
            // keeps neither of them alive.
            componentDownload.download(url, new InternalDownloadListener(this, url, width, height, target));
        }
    }

    /**
     * 用于下载的内部监听，下载成功后将文件显示到ImageView
     */
    static class InternalDownloadListener implements DownloadListener {

        final SoftReference<NativeImageDisplayImp> softReference;
        final String url;
        final int width;
        final int height;
        final WeakReference<ImageView> imageViewWeakReference;

        public InternalDownloadListener(NativeImageDisplayImp simpleImageLoadImp, String url, int width, int height, ImageView target) {
            this.softReference = new SoftReference<>(simpleImageLoadImp);
            this.url = url;
            this.width = width;
            this.height = height;
            imageViewWeakReference = new WeakReference<>(target);
        }

        @Override
        public void onCompleted(boolean success, File file, int code, String msg) {
            // A cleared loader leaves no cache or pool to finish with, so the callback does
            // nothing.
            NativeImageDisplayImp simpleImageLoadImp = softReference.get();
            if (simpleImageLoadImp == null) {
                return;
            }
            ImageView imageView = imageViewWeakReference.get();
            // Drops the result when the view is gone or now maps to something other than this URL,
            // e.g. a reused list row that was given a second URL before the first finished.
            if (imageView == null || !url.equals(simpleImageLoadImp.viewRequests.get(imageView))) {
                return;
            }

            // A failed download leaves the view unchanged; on success display(File...) re-keys the
            // view from the URL to the file's cache key and takes the cache-or-decode path.
            if (success) {
                //将地址丢到display显示图片
                simpleImageLoadImp.display(file, width, height, imageView);
            }
        }
    }

    /**
     * 用于显示图片给ImageView
     */
    static class DisplayRunnable implements Runnable {

        final SoftReference<NativeImageDisplayImp> softReference;
        final File path;
        final int width;
        final int height;
        final String key;
        final WeakReference<ImageView> weakReference;

        public DisplayRunnable(NativeImageDisplayImp simpleImageLoadImp, File path, int width, int height, String key, ImageView target) {
            softReference = new SoftReference<>(simpleImageLoadImp);
            this.path = path;
            this.width = width;
            this.height = height;
            this.key = key;
            weakReference = new WeakReference<>(target);
        }

        @Override
        public void run() {
            NativeImageDisplayImp simpleImageLoadImp = softReference.get();

            if (simpleImageLoadImp == null) {
                return;
            }
            // Decodes even if the view has been collected, so the bitmap still lands in the cache
            // for later requests.
            Bitmap bitmap = simpleImageLoadImp.decodeFile(path, width, height);
            // target may be null here; onBitmapGet then returns without posting, but the cache has
            // already been filled.
            ImageView target = weakReference.get();
            // A failed decode produces no callback for the view; it keeps whatever image it had.
            if (bitmap != null) {
                // 1. 调用成功，说明path对应的是真实的图片地址，立马Lru缓存起来
                simpleImageLoadImp.lruCache.put(key, bitmap);
                // 2. 主动回调给主线程
                simpleImageLoadImp.onBitmapGet(bitmap, key, target);
            }
        }
    }

    /**
     * 用于显示图片给onResourceReadyListener
     */
    static class LoadRunnable implements Runnable {

        final SoftReference<NativeImageDisplayImp> softReference;
        final File path;
        final int width;
        final int height;
        final String key;
        private final onResourceReadyListener onResourceReadyListener;

        public LoadRunnable(NativeImageDisplayImp simpleImageLoadImp, File path, int width, int height, String key, onResourceReadyListener listener) {
            softReference = new SoftReference<>(simpleImageLoadImp);
            this.path = path;
            this.width = width;
            this.height = height;
            this.key = key;
            this.onResourceReadyListener = listener;
        }


        @Override
        public void run() {

            NativeImageDisplayImp simpleImageLoadImp = softReference.get();
            // The listener is answered in every branch, with null when the loader is gone or
            // decoding fails, so a caller waiting on it gets a reply.
            if (simpleImageLoadImp == null) {
                if (onResourceReadyListener != null) {
                    onResourceReadyListener.onResourceReady(null);
                }
                return;
            }

            Bitmap bitmap = simpleImageLoadImp.decodeFile(path, width, height);
            // The listener is invoked on this pool thread; onBitmapGet posts only for ImageView
            // targets.
            if (bitmap != null) {
                // 1. 调用成功，说明path对应的是真实的图片地址，立马Lru缓存起来
                simpleImageLoadImp.lruCache.put(key, bitmap);
                // 2. 主动回调给主线程
                simpleImageLoadImp.onBitmapGet(bitmap, key, onResourceReadyListener);
            } else {
                //如果解码失败
                if (onResourceReadyListener != null) {
                    onResourceReadyListener.onResourceReady(null);
                }
            }
        }
    }


    /**
     * 回调结果，目标只能是ImageView或者onResourceReadyListener
     */
    private void onBitmapGet(Bitmap bitmap, String key, Object object) {
        // A null target is the prepare-without-listener case or a collected view; nothing is
        // delivered.
        if (object == null) {
            return;
        }
        // Listeners are called directly on the current thread, the caller's on a cache hit or a
        // pool thread after decoding, while ImageViews are posted to so setImageBitmap runs on the
        // view's thread.
        if (object instanceof onResourceReadyListener) {
            ((onResourceReadyListener) object).onResourceReady(new BitmapDrawable(resources, bitmap));
        } else if (object instanceof ImageView) {
            //通过post回到主线程设置图片
            ((ImageView) object).post(new SetImageBitmapTask(this, (ImageView) object, bitmap, key));
        }
    }

    /**
     * Runs on the view's thread after post. The bitmap is checked again because it may have been
     * recycled between posting and running, and it is dropped if the view has since been asked for
     * another image.
     */
    static class SetImageBitmapTask implements Runnable {
        final WeakReference<ImageView> imageViewWeakReference;
        /**
         * Holds the loader's own map, so the check in run sees requests made after this task was
         * posted.
         */
        private final Map<ImageView, String> viewRequests;
        private final Bitmap bitmap;
        private final String key;

        public SetImageBitmapTask(NativeImageDisplayImp simpleImageLoadImp, ImageView target, Bitmap bitmap, String key) {
            imageViewWeakReference = new WeakReference<>(target);
            viewRequests = simpleImageLoadImp.viewRequests;
            this.bitmap = bitmap;
            this.key = key;
        }

        @Override
        public void run() {
            ImageView imageView = imageViewWeakReference.get();
            // The view must still map to this exact cache key; a view later pointed at a URL or at
            // another size rejects this bitmap.
            if (imageView == null || !key.equals(viewRequests.get(imageView))) {
                return;
            }
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            imageView.setImageBitmap(bitmap);
        }
    }


    /**
     * 说明
     * 把load丢到线程池中处理，完了如果目标显示是ImageView，那么用ImageView的post返回到主线程显示
     */
    private void process(File path, int width, int height, ImageView target) {
        // A null path returns before the view is recorded, so nothing is shown or changed.
        if (path == null) {
            return;
        }

        String key = getLruKey(path, width, height);
        // Recorded before the cache check and before queuing, so from here on SetImageBitmapTask
        // rejects any older pending result for this view.
        viewRequests.put(target, key);
        // 先从缓存中取出，如果有则对目标ImageView展示
        // 为什么要先从缓存中取？加入有两个ImageView显示同一个图片地址，此时可以直接从缓存中取出后直接显示即可。
        Bitmap bitmap = lruCache.get(key);
        if (bitmap != null) {
            // Even a cache hit is posted rather than set directly, so the image appears on a later
            // turn of the view's message loop, not inside this call.
            onBitmapGet(bitmap, key, target);
            return;
        }
        // Two views asking for the same uncached key each queue their own decode; the cache only
        // helps once one has finished.
        simpleImageLoadImpPool.execute(new DisplayRunnable(this, path, width, height, key, target));
    }

    private void process(File path, int width, int height, onResourceReadyListener listener) {
        if (path == null) {
            // A null path is answered with null at once, matching LoadRunnable's failure reply.
            if (listener != null) {
                listener.onResourceReady(null);
            }
            return;
        }

        String key = getLruKey(path, width, height);
        // 如果缓存起来了，那么拿出来返回
        Bitmap bitmap = lruCache.get(key);
        if (bitmap != null) {
            // On a cache hit the listener is called synchronously, before prepare returns.
            onBitmapGet(bitmap, key, listener);
            return;
        }

        simpleImageLoadImpPool.execute(new LoadRunnable(this, path, width, height, key, listener));
    }

    /**
     * 内存缓存，最大为可用内存的1/8，按Bitmap的字节数计算大小
     */
    private final LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value == null ? 0 : value.getByteCount();
        }
    };

    @Override
    public void cleanMemory() {
        // Only empties the memory cache; images already on views and decodes in progress are
        // untouched, so a running decode can refill it.
        lruCache.evictAll();
    }

    /**
     * 按目标尺寸采样解码图片，解码失败返回null
     */
    final Bitmap decodeFile(File path, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        try {
            // A null path throws here and is caught below, giving a null result.
            String binaryPath = path.getAbsolutePath();

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only the size fields are filled and no pixels are allocated;
            // for a file that is not an image the second decode below returns null.
            BitmapFactory.decodeFile(binaryPath, options);

            // 原始的图片宽高
            final int outWidth = options.outWidth;
            final int outHeight = options.outHeight;

            options.inJustDecodeBounds = false;
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha channel,
            // so cached bitmaps cost half and transparent areas are not kept.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // Images no larger than the request on both sides decode at full size; only larger
            // ones are subsampled.
            if (outWidth > reqWidth || outHeight > reqHeight) {

                // A zero reqWidth or reqHeight makes the ratio Infinity, which Math.round turns
                // into Integer.MAX_VALUE.
                final float widthScale = (float) outWidth / (float) reqWidth;

                final float heightScale = (float) outHeight / (float) reqHeight;

                // The larger ratio wins, rounded to nearest: 1000x600 into 300x300 gives ratios
                // 3.33 and 2.0, so inSampleSize 3, which the decoder may round down to a power of
                // two.
                int scale = Math.round(widthScale);

                if (heightScale > widthScale) {

                    scale = Math.round(heightScale);

                }

                // A ratio below 1.5 rounds to 1 and would decode at full size; forcing 2 halves
                // it, e.g. 1200x800 into 1000x1000 gives ratio 1.2 and a 600x400 bitmap.
                if (scale == 1) {

                    scale = 2;

                }

                options.inSampleSize = scale;
            }
            bitmap = BitmapFactory.decodeFile(binaryPath, options);
        } catch (Exception e) {
            // Failures either throw and are caught here or make BitmapFactory return null; both
            // end as a null result.
            e.printStackTrace();
        }
        return bitmap;
    }
}
