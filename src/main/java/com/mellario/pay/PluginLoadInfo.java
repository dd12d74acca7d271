/*
 * Holds one cached plugin for ApkPluginManager.invokePlugin: the dex loader built for an APK path,
 * the class name requested with it, and the class and instance created from it. The accessors only
 * read and write fields. The manager sets the loader and class name when it creates an entry and
 * overwrites the class and instance after each call.
 */
package com.mellario.pay;

import dalvik.system.DexClassLoader;

class PluginLoadInfo {
    private DexClassLoader skyPayLoadApkDcl = null;
    private Class<?> skyPayLoadApkClass = null;
    private Object skyPayLoadApkObj = null;

    /**
     * invokePlugin compares this with the requested class name to decide whether the cached class
     * and instance can be reused.
     */
    private String loadClassName = null;

    /**
     * Set once in the constructor; no method here reads it.
     */
    final ApkPluginManager owner;

    public PluginLoadInfo(ApkPluginManager owner) {
        this.owner = owner;
        this.skyPayLoadApkDcl = null;
        this.skyPayLoadApkClass = null;
        this.skyPayLoadApkObj = null;
        this.loadClassName = null;
    }

    public DexClassLoader getLoader() {
        return skyPayLoadApkDcl;
    }

    public void setLoader(DexClassLoader dcl) {
        this.skyPayLoadApkDcl = dcl;
    }

    public void setPluginClass(Class<?> pc) {
        this.skyPayLoadApkClass = pc;
    }

    public void setPluginObject(Object pluginObject) {
        this.skyPayLoadApkObj = pluginObject;
    }

    public void setClassName(String className) {
        this.loadClassName = className;
    }

    public Class<?> getPluginClass() {
        return skyPayLoadApkClass;
    }

    public Object getPluginObject() {
        return skyPayLoadApkObj;
    }

    public String getClassName() {
        return loadClassName;
    }

    @Override
    public String toString() {
        return "LoadClassInfo [skyPayLoadApkDcl=" + skyPayLoadApkDcl
            + ", skyPayLoadApkClass=" + skyPayLoadApkClass
            + ", skyPayLoadApkObj=" + skyPayLoadApkObj + ", loadClassName="
            + loadClassName + "]";
    }
}
