package com.mellario.plugin.api.activity;

/**
 * Marker interface with no methods; implementing it only tags a class.
 */
public interface ISingleInstance {}
