/*
 * Posts a payment form to the address stored under "__base_url" in a transfer's external map and
 * returns where the server redirects, not a parsed body. The form joins fixed fields, optional
 * user details and every other external entry. Redirects are disabled on a cloned client, so a
 * non-redirect reply fails with HttpException. A relative Location is made absolute from the
 * posted address. nameSurname and emailToName derive the name fields when the user has no two-part
 * name.
 */
package me.evnts.android.net.request.post;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.Pair;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.entity.receipt.AssistTransferEntity;
import me.evnts.android.net.HttpException;
import me.evnts.android.net.request.BaseRequest;
import me.evnts.android.storage.Storage;
import me.evnts.android.util.Strs;

public class SendAssistForm extends BaseRequest<String> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // fields

    public static final String URL_RETURN    = "URL_RETURN";
    public static final String COMMENT_PARAM = "OrderComment";
    public static final String FIRST_NAME    = "Firstname";
    public static final String LAST_NAME     = "Lastname";
    public static final String EMAIL         = "Email";
    public static final String MOBILE_PHONE  = "MobilePhone";
    public static final String TEST_MODE     = "TestMode";

    /**
     * Sent as the URL_RETURN field of every form.
     */
    public static final String ROOT_URL = "https://payments.example/";
    public static final String RESULT_SCRIPT = "result.cfm";

    /**
     * Source of the target address, the extra form fields and the transfer comment.
     */
    private AssistTransferEntity mTransfer;
    /**
     * May be null; then no email, name or phone fields are sent.
     */
    private UserEntity mUser;

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public SendAssistForm(Context ctx, AssistTransferEntity t, @Nullable UserEntity user) {
        super(String.class, ctx);
        mTransfer = t;
        mUser = user;
    }

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // methods

    @Override public String loadDataFromNetwork() throws Exception {
        Context ctx = getContext();

        // redirects are not followed: the redirect location is the result
        OkHttpClient client = getOkHttpClient().clone();
        // Cloning keeps these two settings off the shared client from getOkHttpClient.
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        // The same map also supplies form fields; the loop below leaves this key out.
        String url = mTransfer.getExternal().get("__base_url");

        Storage storage = getStorage();
        ReceiptTransferEntity transfer = mTransfer.getTransfer();
        Map<String, String> tForm = mTransfer.getExternal();
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        // A null comment is sent as an empty value, so the field is always present.
        formBuilder.add(COMMENT_PARAM, Strs.nullToEmpty(transfer.getComment()));
        formBuilder.add(TEST_MODE, ctx.getString(R.string.assist_payment_test));
        formBuilder.add(URL_RETURN, ROOT_URL);

        if (mUser != null) {
            // Name pair and phone are fetched together; the phone field is added only when storage
            // holds a non-empty number.
            Pair<String, String> pair = nameSurname(mUser);
            String mobile = storage.getUserMobilePhone();

            // A null email is sent as an empty value.
            formBuilder.add(EMAIL, Strs.nullToEmpty(mUser.getEmail()));
            formBuilder.add(FIRST_NAME, pair.first);
            formBuilder.add(LAST_NAME, pair.second);

            if (!Strs.isNullOrEmpty(mobile)) {
                formBuilder.add(MOBILE_PHONE, mobile);
            }
        }

        // Keys are compared ignoring case, so "__BASE_URL" is skipped too; a key equal to a field
        // added above is appended again, not replaced.
        for (Map.Entry<String, String> e : tForm.entrySet()) {
            if (!e.getKey().equalsIgnoreCase("__base_url")) {
                formBuilder.add(e.getKey(), e.getValue());
            }
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.post(formBuilder.build());

        try {
            Request req = builder.build();
            Response res = client.newCall(req).execute();
            // Any non-redirect status, including a 2xx, counts as failure here.
            if (!res.isRedirect()) {
                throw new HttpException(null, res, extractJsonErrorIfSet(res));
            }
            // With no Location header the result is an empty string; the redirect's body is unread.
            String redirectLocation = Strs.nullToEmpty(res.header("Location"));
            // The body is closed unread to release the connection.
            res.body().close();
            // String.replace changes every occurrence, e.g. "?Mobile=false&a=1" becomes
            // "?Mobile=true&a=1".
            redirectLocation = redirectLocation.replace("Mobile=false", "Mobile=true");
            if (!Strs.isNullOrEmpty(redirectLocation) && redirectLocation.startsWith("/")) {
                Uri uri = Uri.parse(url);
                String root = uri.getScheme() + "://" + uri.getHost();
                redirectLocation = root + redirectLocation;
            }
            return redirectLocation;
        } catch (IOException e) {
            // Network failures from the call are rethrown wrapped in HttpException.
            throw new HttpException(e);
        }
    }

    /**
     * A non-empty name is split on whitespace runs. One token gives that token, capitalized, as
     * both first and last name; two or more give the first two tokens unchanged, e.g. "a b c"
     * gives ("a", "b"). An empty or null name falls back to the email.
     */
    protected Pair<String, String> nameSurname(UserEntity user) {
        String name = user.getName();

        if (!Strs.isNullOrEmpty(name)) {
            String[] nameSur = name.split("\\s+");
            if (nameSur.length < 2) {
                name = Strs.capitalize(name);
                return Pair.create(name, name);
            }
            return Pair.create(nameSur[0], nameSur[1]);
        }

        name = emailToName(user.getEmail());
        return Pair.create(name, name);
    }

    /**
     * Takes the text before the first "@", or the whole string if there is none, and passes it
     * through Strs.capitalize; the email must be non-null or split throws.
     */
    protected String emailToName(String email) {
        String localPart = email.split("@")[0];
        return Strs.capitalize(localPart);
    }
}
