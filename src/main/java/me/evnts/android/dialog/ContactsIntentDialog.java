/*
 * Builds a confirmation dialog for one contact link. The link's kind picks the title, the message,
 * the button label and an Intent that composes an e-mail, opens the dialer or opens a browser. The
 * positive button starts that Intent. The setter or show must supply the contact before
 * onCreateDialog runs, since it reads mContact with no null check. The three static Intent
 * builders are public and do not depend on any dialog state.
 */
package me.evnts.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import me.evnts.android.R;
import me.evnts.android.entity.LinkEntity;
import me.evnts.android.fragment.BaseFragment;
import me.evnts.android.util.Strs;

public class ContactsIntentDialog extends AppCompatDialogFragment {
    private LinkEntity mContact;

    public ContactsIntentDialog() {
    }

    public static void show(BaseFragment fragment, LinkEntity contact) {
        ContactsIntentDialog dialog = new ContactsIntentDialog();
        dialog.setContact(contact);
        dialog.show(fragment.getFragmentManager(), "CONTACT_DIALOG");
    }

    public static Intent openUrlIntent(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent callIntent(String tel) {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        // Trimming removes surrounding spaces, so " 555 " becomes "tel:555".
        String uri = "tel:" + Strs.nullToEmpty(tel).trim();
        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent emailIntent(String to) {
        // fromParts escapes the address as the scheme-specific part. ACTION_SENDTO with a mailto
        // URI limits the handlers to mail apps, and the chooser lets the user pick among them
        // every time.
        final Uri uri = Uri.fromParts("mailto", to, null);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Hey!");
        return Intent.createChooser(intent, "Email");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int title, actionTitle;
        String message;
        Intent intent;

        final int kind = mContact.getKind();
        // kind 1 is an e-mail address, kind 2 a phone number, anything else a link
        if (LinkEntity.KIND_EMAIL == kind) {
            String email = mContact.getValue();
            title = R.string.email;
            message = String.format(getString(R.string.send_email_format), email);
            actionTitle = R.string.send;
            intent = emailIntent(email);
        } else if (LinkEntity.KIND_PHONE == kind) {
            String phone = mContact.getValue();
            title = R.string.call;
            message = String.format(getString(R.string.call_number_format), phone);
            actionTitle = R.string.call;
            intent = callIntent(phone);
        } else {
            String url = mContact.getValue();
            title = R.string.open;
            message = String.format(getString(R.string.open_link_format), url);
            actionTitle = R.string.open;
            intent = openUrlIntent(url);
        }

        builder.setTitle(title);
        builder.setMessage(message);

        // The copy gives the anonymous click listener a final reference to the Intent chosen in
        // whichever branch ran.
        final Intent finalIntent = intent;
        builder.setPositiveButton(actionTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(finalIntent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    public void setContact(LinkEntity contact) {
        mContact = contact;
    }
}
