/*
 * Binds fragment classes to the host activity class that will show them, keyed by the fragment's
 * canonical name. The activity type comes from the caller or from the fragment's
 * AssociatedActivity annotation. Most types map to one fixed activity class shared by all
 * fragments of that type. SINGLETON instead hands out a separate numbered SingleInstanceActivity
 * class on each call, from a pool of ten. Later lookups return the class bound under the name, or
 * null if none was bound.
 */
package com.mellario.plugin.impl;

import android.text.TextUtils;
import android.util.Log;

import com.mellario.plugin.api.IActivityAssigner;
import com.mellario.plugin.api.activity.LandscapeActivity;
import com.mellario.plugin.api.activity.OrientationUndefinedActivity;
import com.mellario.plugin.api.activity.PortraitActivity;
import com.mellario.plugin.api.activity.ShardActivity;
import com.mellario.plugin.api.activity.SingleTaskShardActivity;
import com.mellario.plugin.api.activity.SingleTopShardActivity;
import com.mellario.plugin.api.activity.TransparentActivity;
import com.mellario.plugin.api.fragment.annotation.ActivityType;
import com.mellario.plugin.api.fragment.annotation.AssociatedActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivityAssignerImpl implements IActivityAssigner {

    private final String TAG = ActivityAssignerImpl.class.getName();
    /**
     * Index of the next free SingleInstanceActivity slot. It rises only after a class loads, so a
     * failed load leaves it unchanged.
     */
    private final AtomicInteger counter = new AtomicInteger(0);

    /**
     * A later assignment for the same fragment name replaces the earlier binding.
     */
    private final Map<String, Class<?>> activityClzMap = new HashMap<String, Class<?>>();

    private void assignSingletonAcitivity(final Class<?> fragmentClz) {
        final int max = 10;
        // Slots 0 to 9 are valid. With counter at 9 the check is 10 < 10, which passes and loads
        // SingleInstanceActivity9; with counter at 10 it throws. Each SINGLETON call uses a new
        // slot, even for a fragment that is already bound.
        if (max < counter.get() + 1) {
            throw new RuntimeException("超过了最大可分配的SingleInstanceActivity数量");
        }

        try {
            // The slot class is resolved by name through this class's own loader, so the numbered
            // activity classes must be reachable from it.
            final Class activityClz = getClass().getClassLoader().loadClass(
                    "com.mellario.plugin.api.activity.SingleInstanceActivity" + this.counter.get());
            activityClzMap.put(fragmentClz.getCanonicalName(), activityClz);
            Log.i(TAG, "Fragment " + fragmentClz.getCanonicalName() + " 绑定至"
                    + activityClz.getCanonicalName());
            this.counter.incrementAndGet();
        } catch (final ClassNotFoundException e) {
            Log.e(TAG, "为Fragment分配 SingleInstanceActivity失败");
            throw new RuntimeException("为Fragment分配 SingleInstanceActivity失败." + e.getMessage());
        }

    }

    @Override
    public void assignAcitivity(final ActivityType type, final Class<?> fragmentClz) {
        if (fragmentClz == null) {
            throw new IllegalArgumentException("参数fragmentClz为空");
        }
        // No type means the shared activity, the same result as the default branch.
        if (type == null) {
            activityClzMap.put(fragmentClz.getCanonicalName(), ShardActivity.class);
        } else {
            switch (type) {
            case SINGLETON:
                // 独占类型的Activity
                assignSingletonAcitivity(fragmentClz);
                break;
            case TRANSPARENT:
                // 透明类型的Activity
                activityClzMap.put(fragmentClz.getCanonicalName(), TransparentActivity.class);
                break;
            case SINGLETOP:
                // 栈顶复用
                activityClzMap.put(fragmentClz.getCanonicalName(), SingleTopShardActivity.class);
                break;
            case SINGLETASK:
                // 任务内单例激活类型的Activity
                activityClzMap.put(fragmentClz.getCanonicalName(), SingleTaskShardActivity.class);
                break;
            case ORIENTATION_PORTRAIT:
                // 竖屏
                activityClzMap.put(fragmentClz.getCanonicalName(), PortraitActivity.class);
                break;
            case ORIENTATION_LANDSCAPE:
                // 横屏
                activityClzMap.put(fragmentClz.getCanonicalName(), LandscapeActivity.class);
                break;
            case ORIENTATION_UNDEFINED:
                // 未定义方向
                activityClzMap.put(fragmentClz.getCanonicalName(),
                        OrientationUndefinedActivity.class);
                break;
            default:
                // 非独占,非透明类型的Activity
                activityClzMap.put(fragmentClz.getCanonicalName(), ShardActivity.class);
                break;
            }
        }
    }

    @Override
    public void assignAcitivity(final Class<?> fragmentClz) {
        if (fragmentClz == null) {
            throw new IllegalArgumentException("参数fragmentClz为空");
        }

        final AssociatedActivity ann = fragmentClz.getAnnotation(AssociatedActivity.class);
        // A fragment with no AssociatedActivity annotation passes null and so gets ShardActivity.
        assignAcitivity(ann == null ? null : ann.type(), fragmentClz);

    }

    @Override
    public Class<?> getAssociatedAcitivity(final String fragmentName) {
        if (TextUtils.isEmpty(fragmentName)) {
            throw new IllegalArgumentException("fragmentName为空");
        }
        // The name must be the canonical name used when assigning, since that is the map key.
        return activityClzMap.get(fragmentName);
    }
}
