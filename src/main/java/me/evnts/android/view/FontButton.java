/*
 * A Button whose typeface comes from the Font styleable attribute, falling back to Roboto Regular
 * when the attribute is absent.
 */
package me.evnts.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import me.evnts.android.R;
import me.evnts.android.util.Fonts;

public class FontButton extends Button {
    public FontButton(Context context) {
        this(context, null);
    }

    public FontButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skipped in the layout editor preview, where the button keeps its default typeface.
        if (!isInEditMode()) {
            int fontAttr = Fonts.ROBOTO_REGULAR_ATTR;
            if (attrs != null) {
                TypedArray values = context.obtainStyledAttributes(
                        attrs, R.styleable.Font, defStyleAttr, 0);
                if (values != null) {
                    // Index 0 is the first attribute of the Font styleable; the TypedArray is
                    // recycled as soon as the value is read.
                    fontAttr = values.getInt(0, Fonts.ROBOTO_REGULAR_ATTR);
                    values.recycle();
                }
            }
            // Looks up the typeface for the chosen attribute value through Fonts, given the
            // application context.
            setTypeface(Fonts.getInstance(context.getApplicationContext()).getFont(fontAttr));
        }
    }
}
