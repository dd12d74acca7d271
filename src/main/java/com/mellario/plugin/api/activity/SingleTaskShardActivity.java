package com.mellario.plugin.api.activity;

/**
 * 用于全局的singleTask对应的activity
 */
public class SingleTaskShardActivity extends
		com.mellario.plugin.api.activity.ShardActivity {
}
