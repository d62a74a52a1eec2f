/*
 * Edits a free-text taxi comment. The field is prefilled from Storage, and on OK the text goes to
 * a listener. The dialog never writes the text back to storage itself, so saving it is up to the
 * listener. Storage comes from show or, failing that, from the hosting activity. The listener
 * comes from show or the setter.
 */
package me.evnts.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.fragment.BaseFragment;
import me.evnts.android.storage.Storage;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

public class TaxiCommentDialog extends AppCompatDialogFragment {
    private Storage mStorage;
    private OnTaxiCommentDialogListener mTaxiCommentDialogListener;

    public TaxiCommentDialog() {
    }

    public static void show(BaseFragment fragment, OnTaxiCommentDialogListener listener, Storage storage) {
        TaxiCommentDialog dialog = new TaxiCommentDialog();
        dialog.mTaxiCommentDialogListener = listener;
        // onCreateDialog reads the stored comment from mStorage. A dialog the system rebuilds
        // through the empty constructor takes it from its activity instead.
        dialog.mStorage = storage;
        dialog.show(fragment.getFragmentManager(), "TAXI_COMMENT_DIALOG");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.taxi_comment_title);

        // The view is inflated here with no parent, since the AlertDialog gives it its container.
        // Building it here lets the field be filled before the dialog appears.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.taxi_comment_dialog, null);
        EditText text = (EditText) view.findViewById(R.id.comment);
        // This fallback casts the host to BaseActivity, so the dialog must live in one.
        if (mStorage == null) {
            mStorage = ((BaseActivity) getActivity()).getStorage();
        }
        // A missing stored comment shows as an empty field.
        text.setText(Strs.nullToEmpty(mStorage.getTaxiComment()));
        builder.setView(view);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener, OK discards whatever was typed.
                if (mTaxiCommentDialogListener == null) {
                    dialog.dismiss();
                } else {
                    Dialog dv = getDialog();
                    if (dv != null) {
                        EditText view = (EditText) dv.findViewById(R.id.comment);
                        String comment = Views.getText(view);
                        // The EditText itself is passed as well, so the listener can work on the
                        // field directly.
                        mTaxiCommentDialogListener.onTaxiCommentChanged(comment, view);
                        dialog.dismiss();
                    }
                }
            }
        });

        return builder.create();
    }

    public void setTaxiCommentDialogListener(OnTaxiCommentDialogListener listener) {
        mTaxiCommentDialogListener = listener;
    }

    public interface OnTaxiCommentDialogListener {
        void onTaxiCommentChanged(String comment, EditText commentView);
    }
}
