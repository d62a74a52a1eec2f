/*
 * Lets the user pick a receipt download format from a resource list. It maps the tapped row to one
 * of ReceiptDownloadService's type constants and hands it to the listener together with the dialog
 * itself. The listener comes from show or the setter and is kept only in a field. Without a
 * listener, a tap just closes the list.
 */
package me.evnts.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import me.evnts.android.R;
import me.evnts.android.fragment.BaseFragment;
import me.evnts.android.service.ReceiptDownloadService;

public class ReceiptTypeDialog extends AppCompatDialogFragment {
    private OnReceiptTypeSetListener mReceiptSetListener;

    public ReceiptTypeDialog() {
    }

    public static void show(BaseFragment fragment, OnReceiptTypeSetListener listener) {
        ReceiptTypeDialog dialog = new ReceiptTypeDialog();
        dialog.setReceiptSetListener(listener);
        dialog.show(fragment.getFragmentManager(), "RECEIPT_DIALOG");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getActivity();
        String[] modes = ctx.getResources().getStringArray(R.array.receipt_modes);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.download_receipt_title);
        // The constants line up with receipt_modes by position: the first row gives MINT_TYPE and
        // the second gives PDF_TYPE. The resource array must not have more than two entries, since
        // the same index reads this array.
        final int[] types = {ReceiptDownloadService.MINT_TYPE, ReceiptDownloadService.PDF_TYPE};
        builder.setItems(modes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                if (mReceiptSetListener != null){
                    // The dialog instance is passed along, so the receiver knows which dialog made
                    // the choice.
                    mReceiptSetListener.onReceiptTypeSelected(ReceiptTypeDialog.this, types[index]);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    public void setReceiptSetListener(OnReceiptTypeSetListener listener) {
        mReceiptSetListener = listener;
    }

    public interface OnReceiptTypeSetListener {
        void onReceiptTypeSelected(ReceiptTypeDialog receiptDialog, int receiptType);
    }
}
