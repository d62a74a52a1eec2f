// Stand-in for the io.inject library's Injector (not served by any registry): fills @InjectView
// and @InjectResource fields by reflection, walking the target's class hierarchy up to the first
// framework class.
package io.inject;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import java.lang.reflect.Field;

public final class Injector {

    private Injector() {
    }

    /**
     * Looks views up in the activity's window. Before the window has a decor view (onCreate ahead
     * of setContentView) only resources are injected; the decor is not created here.
     */
    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().peekDecorView(), activity.getResources());
    }

    /**
     * Looks views up under root.
     */
    public static void inject(Object target, View root) {
        inject(target, root, root.getResources());
    }

    private static void inject(Object target, View root, Resources res) {
        for (Class<?> c = target.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                InjectView view = f.getAnnotation(InjectView.class);
                InjectResource resource = f.getAnnotation(InjectResource.class);
                if (view != null && root != null) {
                    set(f, target, root.findViewById(view.value()));
                } else if (resource != null) {
                    // The app injects String[] (R.array) fields only.
                    set(f, target, res.getStringArray(resource.value()));
                }
            }
        }
    }

    private static boolean isFramework(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }

    private static void set(Field f, Object target, Object value) {
        try {
            f.setAccessible(true);
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
