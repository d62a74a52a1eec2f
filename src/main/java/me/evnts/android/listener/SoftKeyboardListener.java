/*
 * Callback pair for reacting to the soft keyboard showing or hiding.
 */
package me.evnts.android.listener;

public interface SoftKeyboardListener {

    void onSoftKeyboardShow();

    void onSoftKeyboardHide();

}
