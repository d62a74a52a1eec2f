/*
 * A TextView that applies a typeface picked by an integer font attribute from XML, using the
 * Roboto regular constant when no attribute is given, and loaded through the shared Fonts instance
 * built on the application context.
 */
package me.evnts.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import me.evnts.android.R;
import me.evnts.android.util.Fonts;

public class FontTextView extends TextView {



    public FontTextView(Context context) {
        this(context, null);

    }



    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }



    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Font loading is skipped in layout-editor previews, so the design tool shows the default
        // typeface.
        if (!isInEditMode())
        {

            int font = Fonts.ROBOTO_REGULAR_ATTR;

            if (attrs != null)
            {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Font, defStyleAttr, 0);

                if (a != null)
                {
                    // A style or layout without the font attribute still gets the Roboto regular
                    // default.
                    font = a.getInt(R.styleable.Font_font, Fonts.ROBOTO_REGULAR_ATTR);
                    a.recycle();
                }
            }

            setTypeface(Fonts.getInstance(context.getApplicationContext()).getFont(font));
        }

    }



}
