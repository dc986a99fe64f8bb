package com.melberex.finance;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test setting (robolectric.properties): Robolectric's built-in stand-ins for TabHost, its TabSpec,
 * TabActivity and ActivityGroup keep tabs in a list and start no tab activity, so empty shadows
 * let the framework's own classes run; and, as Robolectric can't launch an embedded activity
 * through ActivityThread, LocalActivityManager starts each tab's activity with Robolectric's
 * controller, as a child of the host (getParent() is the host), puts its window in the tab and
 * passes the host's pause and resume on to the shown one.
 */
public final class FrameworkTabs {

    private FrameworkTabs() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(LocalActivityManager.class)
    public static class Children {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private ActivityController<? extends Activity> current;
        private final Set<ActivityController<? extends Activity>> paused = new HashSet<>();

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> next = started.get(id);
            if (current != null && current != next && paused.add(current)) {
                current.pause();
            }
            if (next == null) {
                next = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                ReflectionHelpers.setField(Activity.class, next.get(), "mParent",
                        ReflectionHelpers.getField(real, "mParent"));
                // Robolectric's ShadowActivity answers getParent() from its own field.
                Shadows.shadowOf(next.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
                ReflectionHelpers.setField(Activity.class, next.get(), "mEmbeddedID", id);
                next.create().start().postCreate(null).resume();
                started.put(id, next);
            } else if (current != next && paused.remove(next)) {
                next.resume();
            }
            current = next;
            return next.get().getWindow();
        }

        /** The host's onResume and onPause reach the shown tab's activity, as on a device. */
        @Implementation
        protected void dispatchResume() {
            if (current != null && paused.remove(current)) {
                current.resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (current != null && paused.add(current)) {
                current.pause();
            }
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = started.get(id);
            return c == null ? null : c.get();
        }
    }
}
