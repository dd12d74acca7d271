package com.mellario.plugin.api.activity;

/**
 * 用于全局的singleTop对应的activity
 */
public class SingleTopShardActivity extends
		com.mellario.plugin.api.activity.ShardActivity {
}
