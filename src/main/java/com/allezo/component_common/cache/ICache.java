package com.allezo.component_common.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Key-value store in which each store is chosen by an optional relativePath and idName. Overloads
 * that omit them pass null and so reach the default store. A null value in put is allowed. clean
 * and allKeys act on one selected store only.
 */
public interface ICache {

    /**
     * 存储基本数据、String、自定义类对象
     * @param key 标识
     * @param value 数据
     */
    <V> void put(@NonNull String key, @Nullable V value);
    /**
     * 存储基本数据、String、自定义类对象
     * 默认配置
     * @param idName 用于区分
     * @param key 标识
     * @param value 数据
     */
    <V>  void put(@Nullable String idName, @NonNull String key,@Nullable V value);
    /**
     * 存储基本数据、String、自定义类对象
     * @param idName 用于区分
     * @param key 标识
     * @param value 数据
     */
    <V> void put(@Nullable String relativePath, @Nullable String idName, @NonNull String key, @Nullable V value);

    /**
     * 获取基本数据、String、自定义类对象
     * @param key 标识
     * @return 数据
     */
    <V>V get(@NonNull String key,@NonNull Class<V> clazz);

    /**
     * 获取基本数据、String、自定义类对象
     * 默认配置
     * @param idName 用于区分
     * @param key 标识
     * @return 数据
     */
    <V> V get(@Nullable String idName, @NonNull String key, @NonNull Class<V> clazz);

    /**
     * 获取基本数据、String、自定义类对象
     * @param idName 用于区分
     * @param key 标识
     * @return 数据
     */
    <V>V get(@Nullable String relativePath, @Nullable String idName, @NonNull String key,@NonNull Class<V> clazz);



    /**
     * 清空默认配置
     */
    void clean();

    /**
     * 清空
     */
    void clean(@Nullable String idName);

    /**
     * 清空
     */
    void clean(@Nullable String relativePath, @Nullable String idName);


    /**
     * 当前配置所有key
     * 默认配置
     * @return 当前配置所有key
     */
     String[] allKeys();
    /**
     * 当前配置所有key
     *
     * @param idName 用于区分
     * @return 当前配置所有key
     */
     String[] allKeys(@Nullable String idName);
    /**
     * 当前配置所有key
     *
     * @param idName 用于区分
     * @return 当前配置所有key
     */
    String[] allKeys(@Nullable String relativePath, @Nullable String idName);


    /**
     * 删除
     * @param key
     */
    void remove(String key);

    /**
     * 删除
     * @param key
     */
    void remove(@Nullable String idName, @NonNull String key);

    /**
     * 删除
     * @param key
     */
    void remove(@Nullable String relativePath, @Nullable String idName, @NonNull String key);

}
