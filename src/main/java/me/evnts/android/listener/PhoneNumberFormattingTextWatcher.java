package me.evnts.android.listener;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats a phone number as it is typed, for the given region, with libphonenumber's
 * AsYouTypeFormatter. Formatting stops once the user types or deletes a separator himself, and
 * starts again when the field is cleared.
 */
public class PhoneNumberFormattingTextWatcher implements TextWatcher {

    private final AsYouTypeFormatter mFormatter;

    /**
     * True while this watcher rewrites the text, so its own change is not formatted again.
     */
    private boolean mSelfChange;

    private boolean mStopFormatting;

    /**
     * @param countryCode two-letter region code, e.g. "by"
     */
    public PhoneNumberFormattingTextWatcher(String countryCode) {
        mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode.toUpperCase());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Deleting a separator means the user edits the format himself.
        if (!mSelfChange && !mStopFormatting && count > 0 && hasSeparator(s, start, count)) {
            mStopFormatting = true;
            mFormatter.clear();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // So does typing one.
        if (!mSelfChange && !mStopFormatting && count > 0 && hasSeparator(s, start, count)) {
            mStopFormatting = true;
            mFormatter.clear();
        }
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (mStopFormatting) {
            mStopFormatting = s.length() != 0;
            return;
        }
        if (mSelfChange) {
            return;
        }

        String formatted = reformat(s, Selection.getSelectionEnd(s));
        if (formatted != null) {
            int cursor = mFormatter.getRememberedPosition();
            mSelfChange = true;
            s.replace(0, s.length(), formatted, 0, formatted.length());
            // The formatter's cursor is only valid if the text was not altered by an input filter.
            if (formatted.equals(s.toString())) {
                Selection.setSelection(s, cursor);
            }
            mSelfChange = false;
        }
    }

    /**
     * Feeds the dialable characters to the formatter, remembering the last one before the cursor.
     * @return formatted text, null when there is nothing to format
     */
    private String reformat(CharSequence s, int cursor) {
        int remembered = -1;
        for (int i = 0; i < cursor && i < s.length(); i++) {
            if (PhoneNumberUtils.isNonSeparator(s.charAt(i))) {
                remembered = i;
            }
        }

        String result = null;
        mFormatter.clear();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(c)) {
                result = (i == remembered)
                        ? mFormatter.inputDigitAndRememberPosition(c)
                        : mFormatter.inputDigit(c);
            }
        }
        return result;
    }

    private static boolean hasSeparator(CharSequence s, int start, int count) {
        for (int i = start; i < start + count; i++) {
            if (!PhoneNumberUtils.isNonSeparator(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
