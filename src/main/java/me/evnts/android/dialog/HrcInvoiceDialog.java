/*
 * Shows a read-only list with one row per invoice product, using each product's toString, and an
 * OK button that closes it. The products array is set only by the static show helper. A dialog
 * built any other way reaches onCreateDialog with a null array.
 */
package me.evnts.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import java.util.ArrayList;

import me.evnts.android.R;
import me.evnts.android.entity.ext.hrc.HrcProductEntity;
import me.evnts.android.fragment.BaseFragment;
import me.evnts.android.util.Collects;

public class HrcInvoiceDialog extends AppCompatDialogFragment {
    private HrcProductEntity[] mProducts;

    public HrcInvoiceDialog() {
    }

    public static void show(BaseFragment fragment, HrcProductEntity[] products) {
        HrcInvoiceDialog dialog = new HrcInvoiceDialog();
        dialog.mProducts = products;
        dialog.show(fragment.getFragmentManager(), "HRC_PRODUCTS_DIALOG");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getActivity();
        ArrayList<String> products = Collects.newArrayList();
        // An empty array yields a dialog with a title and OK button but no rows. A null array
        // fails here.
        for (HrcProductEntity product : mProducts) {
            products.add(product.toString());
        }
        String[] content = products.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.invoice);
        // The listener is empty, so tapping a row only closes the list, as AlertDialog does after
        // an item click.
        builder.setItems(content, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // OK is put in the negative button slot. It only dismisses the dialog.
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
