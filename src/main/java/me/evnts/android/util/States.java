/*
 * Switches a screen among content, progress, empty and failure views. setState reads the object's
 * fields marked Content, Progress, Empty or Failure by reflection, then makes the view for the
 * requested state visible and the other three gone. Statable declares the same setState entry
 * point for types that take these state codes.
 */
package me.evnts.android.util;

import android.view.View;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Empty;
import me.evnts.android.annotations.state.Failure;
import me.evnts.android.annotations.state.Progress;

public class States {
    public static final int NORMAL = 4096;
    public static final int PROGRESS = 8192;
    public static final int EMPTY = 12288;
    public static final int FAILURE = 16384;

    public static interface Statable {
        public void setState(int state);
    }

    public static void setState(final int state, Object object) {
        View container = null;
        View progress = null;
        View failure = null;
        View empty = null;

        Class c = object.getClass();
        // getDeclaredFields covers only fields declared by the runtime class, not inherited ones;
        // if several fields carry the same annotation, the last one read wins.
        for (Field field : c.getDeclaredFields()) {
            // Needed so private fields can be read.
            field.setAccessible(true);
            for (Annotation annotation : field.getDeclaredAnnotations()) {

                try {
                    if (annotation instanceof Content) {
                        container = (View)field.get(object);
                    } else if (annotation instanceof Progress) {
                        progress = (View)field.get(object);
                    } else if (annotation instanceof Failure) {
                        failure = (View)field.get(object);
                    } else if (annotation instanceof Empty) {
                        empty = (View)field.get(object);
                    }
                } catch (Exception e) {
                    // Any failure to read or cast an annotated field, such as one that does not
                    // hold a View, surfaces as this exception.
                    throw new IllegalStateException("Progress values supposed to be accessible " +
                        "instance View fields");
                }
            }
        }

        // A state code other than the four constants leaves every view unchanged.
        if (NORMAL == state) {
            Views.setVisible(container);
            Views.setGone(progress, empty, failure);
        } else if (PROGRESS == state) {
            Views.setVisible(progress);
            Views.setGone(container, empty, failure);
        } else if (EMPTY == state) {
            Views.setVisible(empty);
            Views.setGone(container, failure, progress);
        } else if (FAILURE == state) {
            Views.setVisible(failure);
            Views.setGone(container, empty, progress);
        }
    }
}
