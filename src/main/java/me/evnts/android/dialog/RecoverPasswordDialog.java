/*
 * Asks for an account e-mail in an inflated layout and passes it to a listener when the Recover
 * button is pressed. It is hosted through an activity's support fragment manager, not a fragment.
 * The listener may be null. In that case, as in every other path through the Recover handler, the
 * dialog just closes.
 */
package me.evnts.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.EditText;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

public class RecoverPasswordDialog extends AppCompatDialogFragment {
    private OnPasswordRecoverListener mPasswordRecoverListener;

    public RecoverPasswordDialog() {
    }

    public static void show(BaseActivity atv, @Nullable OnPasswordRecoverListener listener) {
        RecoverPasswordDialog dialog = new RecoverPasswordDialog();
        dialog.setPasswordRecoverListener(listener);
        dialog.show(atv.getSupportFragmentManager(), "RECOVER_DIALOG");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.forgot_password);

        // The layout is inflated when the dialog is built. That is why the click handler finds the
        // field through getDialog, not through a stored reference.
        builder.setView(R.layout.recover_password_dialog);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mPasswordRecoverListener == null) {
                    dialog.dismiss();
                } else {
                    // getDialog can be null if the fragment no longer holds a dialog. The handler
                    // then does nothing.
                    Dialog dv = getDialog();
                    if (dv != null) {
                        EditText email = (EditText) dv.findViewById(R.id.email);
                        String emailStr = Views.getText(email);
                        // Only emptiness is checked, so any non-empty text such as "abc" reaches
                        // the listener. An empty field gets an error message instead of a listener
                        // call.
                        if (Strs.isNullOrEmpty(emailStr)) {
                            email.setError(getString(R.string.invalid_email_error));
                        } else {
                            mPasswordRecoverListener.onPasswordRecover(emailStr);
                        }
                        dialog.dismiss();
                    }
                }
            }
        });

        return builder.create();
    }

    public void setPasswordRecoverListener(@Nullable OnPasswordRecoverListener listener) {
        mPasswordRecoverListener = listener;
    }

    public interface OnPasswordRecoverListener {
        void onPasswordRecover(String email);
    }
}
