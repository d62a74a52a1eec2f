package me.evnts.android.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

/**
 * View utilities. Varargs helpers skip null views.
 */
public class Views {

    private static final long COLOR_ANIMATION_MS = 300L;

    public static void setVisible(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    public static void setInvisible(View... views) {
        setVisibility(View.INVISIBLE, views);
    }

    public static void setGone(View... views) {
        setVisibility(View.GONE, views);
    }

    public static void setEnabled(View... views) {
        setEnabled(true, views);
    }

    public static void setDisabled(View... views) {
        setEnabled(false, views);
    }

    /**
     * @param view text view
     * @return its text, or "" for null
     */
    public static String getText(TextView view) {
        if (view == null || view.getText() == null) {
            return Strs.empty();
        }
        return view.getText().toString();
    }

    /**
     * @param drawable background to set
     * @param view     target view
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(Drawable drawable, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void animateBackgroundColor(final View view, int fromColor, int toColor) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(COLOR_ANIMATION_MS);
        animator.addUpdateListener(a -> view.setBackgroundColor((Integer) a.getAnimatedValue()));
        animator.start();
    }

    public static void animateTextColor(final TextView view, int fromColor, int toColor) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(COLOR_ANIMATION_MS);
        animator.addUpdateListener(a -> view.setTextColor((Integer) a.getAnimatedValue()));
        animator.start();
    }

    private static void setVisibility(int visibility, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setVisibility(visibility);
            }
        }
    }

    private static void setEnabled(boolean enabled, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setEnabled(enabled);
            }
        }
    }
}
