/*
 * A general message dialog with a title, a message, a positive button and an optional Cancel
 * button. Each button reports a fixed action code to the listener, if there is one, and then
 * dismisses. The two show overloads build and display the dialog at once. The shorter overload
 * fills in the platform OK label for the positive button. The create method only builds and
 * configures the dialog, leaving showing to the caller, and keeps the single-button default. Its
 * state is held in plain fields, so only instances made by these factories are configured.
 */
package me.evnts.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import me.evnts.android.R;
import me.evnts.android.fragment.BaseFragment;

public class SimpleDialogFragment extends AppCompatDialogFragment {
    private OnSimpleDialogFragmentListener mSimpleDialogFragmentListener;
    private String mTitle;
    private String mMessage;
    private String mActionTitle;
    /**
     * Defaults to a lone positive button. Only show can turn on Cancel.
     */
    private boolean mSingleButton = true;

    public SimpleDialogFragment() {
    }

    public static void show(
            BaseFragment fragment,
            String title,
            String message,
            OnSimpleDialogFragmentListener listener,
            String actionTitle,
            Boolean singleButton) {

        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.mTitle = title;
        dialog.mMessage = message;
        dialog.mSimpleDialogFragmentListener = listener;
        dialog.mActionTitle = actionTitle;
        // singleButton is unboxed here, so passing null throws a NullPointerException.
        dialog.mSingleButton = singleButton;
        dialog.show(fragment.getFragmentManager(), "SIMPLE_DIALOG");
    }

    public static void show(
            BaseFragment fragment,
            String title,
            String message,
            OnSimpleDialogFragmentListener listener,
            Boolean singleButton) {

        // The platform's OK string becomes the positive button text.
        SimpleDialogFragment.show(fragment, title, message, listener, fragment.getString(android.R.string.ok), singleButton);
    }

    /**
     * Returns an unshown dialog with one button. The caller must show it.
     */
    public static SimpleDialogFragment create(
            String title,
            String message,
            OnSimpleDialogFragmentListener listener,
            String actionTitle) {

        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.mTitle = title;
        dialog.mMessage = message;
        dialog.mSimpleDialogFragmentListener = listener;
        dialog.mActionTitle = actionTitle;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(mTitle);
        builder.setMessage(mMessage);

        builder.setPositiveButton(mActionTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mSimpleDialogFragmentListener != null) {
                    mSimpleDialogFragmentListener.onSimpleDialogClick(OnSimpleDialogFragmentListener.DIALOG_APPLY, dialog);
                }
                dialog.dismiss();
            }
        });

        // Cancel is added only when two buttons were asked for. It reports DIALOG_REJECT before
        // closing.
        if (!mSingleButton) {
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mSimpleDialogFragmentListener != null) {
                        mSimpleDialogFragmentListener.onSimpleDialogClick(OnSimpleDialogFragmentListener.DIALOG_REJECT, dialog);
                    }
                    dialog.dismiss();
                }
            });
        }

        return builder.create();
    }

    public interface OnSimpleDialogFragmentListener {
        /**
         * Listeners compare the action argument against these two distinct codes to tell the
         * positive button from Cancel.
         */
        int DIALOG_APPLY = 0x00001000;
        int DIALOG_REJECT = 0x00002000;

        void onSimpleDialogClick(int action, DialogInterface dialog);
    }
}
