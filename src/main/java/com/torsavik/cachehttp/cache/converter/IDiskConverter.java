package com.torsavik.cachehttp.cache.converter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 存储介质中的数据与内存数据转换器
 */

public interface IDiskConverter {
    /**
     * 加载存储介质中的数据转换成内存对象
     * @param source
     * @param type 内存通用对象类型
     * @param <T>
     * @return
     */
    <T> T load(InputStream source, Class<T> type);

    /**
     * 写数据内存对象到存储介质 io 流中
     * @param sink
     * @param data
     * @return
     */
    boolean writer(OutputStream sink, Object data);
}
