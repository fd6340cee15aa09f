/*
 * Converts objects to strings and back; the Type argument picks the object type rebuilt.
 */
package com.torsavik.cachehttp;

import java.lang.reflect.Type;

public interface CacheParse {

    /**
     * 由Stirng转换成对象
     */
    public<T> T stringToObject(String string, Type type);

    /**
     * 将对象转换成String
     */
    public String objectToString(Object object);
}
