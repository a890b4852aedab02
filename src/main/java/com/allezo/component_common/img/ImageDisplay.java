/*
 * Defines an image service that takes local files or network URLs with a requested width and
 * height; load only returns a cached drawable or null, while prepare warms it beforehand.
 */
package com.allezo.component_common.img;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

public interface ImageDisplay {

    /**
     * 缓存中 有就直接返回  如果没有 则返回NULL
     */
    Drawable load(File path, int width, int height);

    /**
     * 预先加载显示 准备
     */
    void prepare(File path, int width, int height);

    /**
     * 预先加载显示 准备
     */
    void prepare(File file, int width, int height, onResourceReadyListener onResourceReadyListener);

    /**
     * 加载图片路径 显示到Imageview 上
     */
    void display(File path, int width, int height, ImageView imageView);

    /**
     * 加载网络图片
     */
    void display(String url, int width, int height, ImageView imageView);

    /**
     * 清除内存缓存
     */
    void cleanMemory();


    /**
     * Notified with the drawable when a prepare call that was given this listener finishes
     * loading.
     */
    interface onResourceReadyListener{
        void onResourceReady(Drawable drawable);
    }
}
