/*
 * Adds nothing to ShardActivity; only its distinct class identity sets it apart.
 */
package com.mellario.plugin.api.activity;

public class LandscapeActivity extends ShardActivity {
}
