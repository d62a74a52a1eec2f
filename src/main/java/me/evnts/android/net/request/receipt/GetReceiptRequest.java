/*
 * Base for authorized GET requests that download a receipt by id and store it as a local file.
 * Subclasses supply only the @UrlPath, whose {id} placeholder getPathParams fills.
 * loadDataFromNetwork fetches the bytes, refuses a null or empty body, and writes them under
 * Files.getEtkDir using the name the caller gave.
 */
package me.evnts.android.net.request.receipt;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import me.evnts.android.net.request.GetRequest;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Files;

import org.apache.commons.lang3.ArrayUtils;

public abstract class GetReceiptRequest extends GetRequest<File> {
    public static String ID_PARAM = "id";

    private long mId;
    private String mName;

    public GetReceiptRequest(Context ctx, long id, String name) {
        super(File.class, ctx);
        mId = id;
        mName = name;
    }

    @Override
    public File loadDataFromNetwork() throws Exception {
        String url = getUrl();
        byte[] bytes = loadBytes(url);

        if (ArrayUtils.isEmpty(bytes)) {
            throw new IOException("response is invalid or empty");
        }

        Files files = Files.getInstance(getContext());
        // The name is checked before any write, so a rejected name leaves the directory untouched.
        File receipt = resolveInDir(files.getEtkDir(), mName);
        files.write(receipt, bytes);

        return receipt;
    }

    /**
     * Builds the file from dir and name, then compares canonical paths. For example, the name
     * "../x.pdf" canonicalises outside dir and is refused with an IOException.
     */
    private static File resolveInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "etk2" from passing a prefix test meant
        // for "etk".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("receipt name is invalid");
        }
        return file;
    }

    @Override
    public Map<String, String> getPathParams() {
        Map<String, String> params = Collects.newHashMap();
        params.put(ID_PARAM, Long.toString(mId));

        return params;
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }
}
