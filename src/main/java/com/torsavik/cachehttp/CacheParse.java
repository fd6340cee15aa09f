package com.torsavik.cachehttp;

/**
 * 描述: 缓存解析类，用于自定义数据解析
 */
public interface CacheParse {
    /**
     * @param object  解析对象，用于将对象转成缓存
     * @return 返回 {@link String}
     */
    String objectToString(Object object);

    /**
     * @param cache  缓存数据
     * @param clazz  缓存实体类
     * @param <T>   泛型缓存实体类
     * @return 返回 T
     */
    <T> T stringToObject(String cache, Class<T> clazz);
}
