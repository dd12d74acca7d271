/*
 * Reuses ShardActivity unchanged under a separate activity class name.
 */
package com.mellario.plugin.api.activity;

public class TransparentActivity extends ShardActivity {
}
