/*
 * Shows a list of car types read from a string array resource and reports the tapped one to a
 * listener as a fixed numeric code plus its label. The listener is set either by the static show
 * helper or by the setter, and it lives only in a field. A dialog that the system rebuilds through
 * the empty constructor has no listener until one is set again, so taps on it only close the list.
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

public class CarTypeDialog extends AppCompatDialogFragment {
    private OnCarTypeDialogListener mCarTypeDialogListener;

    public CarTypeDialog() {
    }

    public static void show(BaseFragment fragment, OnCarTypeDialogListener listener) {
        CarTypeDialog dialog = new CarTypeDialog();
        dialog.mCarTypeDialogListener = listener;
        dialog.show(fragment.getFragmentManager(), "CAR_TYPE_DIALOG");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getActivity();
        final String[] types = ctx.getResources().getStringArray( R.array.car_types );

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.taxi_car_type_title);
        // Codes are matched to the car_types entries by position, so tapping the second row sends
        // code 2. The resource must hold no more than three entries, because the same index is
        // used for both arrays.
        final int[] typesCodes = { 1, 2, 3 };

        builder.setItems(types, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The listener may be missing. In that case a tap only closes the list.
                if (mCarTypeDialogListener!=null){
                    mCarTypeDialogListener.onCarTypeSelected(typesCodes[which], types[which]);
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

    public void setCarTypeDialogListener(OnCarTypeDialogListener listener) {
        mCarTypeDialogListener = listener;
    }

    public interface OnCarTypeDialogListener {
        void onCarTypeSelected(int typeCode, String typeName);
    }
}
