package com.mellario.android.json;

/**
 * The <code>JSONString</code> interface should
 * be implemented by any class whose instances are intended
 * to be serialized as Json 
 */
public interface JSONString {
    /**
     * The <code>toJSONString</code> method allows a class to produce its own JSON 
     * serialization. 
     *
     * @return A strings in proper JSON format from the object. 
     */
    String toJSONString();
}
