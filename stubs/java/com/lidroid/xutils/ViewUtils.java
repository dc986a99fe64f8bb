// Stand-in for xUtils: a small view injector. Each field marked @ViewInject(id), in the target's
// class and its superclasses, is set by reflection to findViewById(id) on the activity or on the
// given view.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

    public static void inject(Activity activity) {
        inject(activity, activity, null);
    }

    public static void inject(Object target, View root) {
        inject(target, null, root);
    }

    private static void inject(Object target, Activity activity, View root) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                int id = inject.value();
                try {
                    field.setAccessible(true);
                    field.set(target, activity != null ? activity.findViewById(id) : root.findViewById(id));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
