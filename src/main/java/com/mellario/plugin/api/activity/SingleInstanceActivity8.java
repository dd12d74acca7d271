package com.mellario.plugin.api.activity;

/**
 * 用于全局的singleInstance对应的activity
 */
public class SingleInstanceActivity8 extends ShardActivity implements ISingleInstance {
}
