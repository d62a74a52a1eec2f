/*
 * Opens a zipped receipt package by pulling the receipt and signatures JSON entries out of the
 * archive. It then checks the receipt bytes against both a plain SHA-256 digest and an RSA SHA-256
 * signature, and parses the receipt only after both pass. The RSA public key is read from an app
 * asset on first use and cached in the instance. One Gson, built with a Date adapter that reads
 * epoch milliseconds, parses both entries.
 */
package me.evnts.android.util.mint;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.evnts.android.entity.mint.MintReceiptEntity;
import me.evnts.android.entity.mint.MintSignaturesEntity;
import me.evnts.android.util.Strs;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class Mint {
    private static final String PUBLIC_KEY_ASSET = "mint_public.key";
    private static final String PUBLIC_KEY_SCOPE = "(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)";
    private static final String VALIDATE_ALGORITHM = "SHA256withRSA";
    private static final String RSA_KEY = "RSA";

    private static final String CHARSET = "UTF-8";

    private static final String RECEIPT_ENTRY = "receipt.json";
    private static final String SIGNATURES_ENTRY = "signatures.json";
    /**
     * Null until the first RSA check, which loads and stores it for later calls on this instance.
     */
    private PublicKey mPublicKey;

    private static final int BUFFER_SIZE = 4 * 1024;
    private Context mContext;
    private Gson mSerializer;

    public Mint(Context ctx) {
        mContext = ctx;
        mSerializer = getSerializer();
    }

    /**
     * Throws rather than returning null on any problem: a missing or empty entry, absent signature
     * fields, or a failed check. Entry names are compared ignoring case, and if a name appears
     * twice the later copy wins.
     */
    public MintReceiptEntity open(byte[] zipBytes) throws Exception {
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(zipBytes);
        ZipInputStream zipIn = new ZipInputStream(bytesIn);

        byte[] receiptEntryBytes = null, signaturesEntryBytes = null;

        try {
            // Walks every entry; entries with other names are skipped without being read.
            while (true) {
                final ZipEntry entry = zipIn.getNextEntry();

                if (entry == null) {
                    break;
                }

                final String name = entry.getName();
                if (name.equalsIgnoreCase(RECEIPT_ENTRY)) {
                    final ByteArrayOutputStream receiptOut = new ByteArrayOutputStream();
                    byte[] buff = new byte[BUFFER_SIZE];
                    int readCount;

                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this copies exactly one entry.
                    while ((readCount = zipIn.read(buff)) != -1) {
                        receiptOut.write(buff, 0, readCount);
                    }

                    receiptEntryBytes = receiptOut.toByteArray();
                    receiptOut.close();
                    zipIn.closeEntry();
                } else if (name.equalsIgnoreCase(SIGNATURES_ENTRY)) {
                    final ByteArrayOutputStream signaturesOut = new ByteArrayOutputStream();
                    byte[] buff = new byte[BUFFER_SIZE];
                    int readCount;

                    while ((readCount = zipIn.read(buff)) != -1) {
                        signaturesOut.write(buff, 0, readCount);
                    }

                    signaturesEntryBytes = signaturesOut.toByteArray();
                    signaturesOut.close();
                    zipIn.closeEntry();
                }
            }
        } catch (final EOFException ignored) {
            zipIn.close();
        } finally {
            zipIn.close();
        }

        // Both entries must be present and non-empty; a null array counts as empty here.
        if (ArrayUtils.isEmpty(receiptEntryBytes) || ArrayUtils.isEmpty(signaturesEntryBytes)) {
            throw new IllegalStateException("receipt or signatures entry is empty");
        }

        final String signaturesJson = new String(signaturesEntryBytes, CHARSET);

        final MintSignaturesEntity signatures = mSerializer.fromJson(
                signaturesJson, MintSignaturesEntity.class);

        if (signatures == null) {
            throw new IllegalStateException("no signatures");
        }

        final String sha256 = signatures.getSha256();
        final String rsaSha256 = signatures.getSha256Rsa();

        if (Strs.isNullOrEmpty(sha256) || Strs.isNullOrEmpty(rsaSha256)) {
            throw new IllegalStateException("no signatures");
        }

        // Both checks run on the exact bytes taken from the archive, and the receipt JSON is
        // decoded only once both pass.
        final boolean isSha256Valid = isSha256Valid(receiptEntryBytes, sha256);
        final boolean isRsaSha256Valid = isRsaSha256Valid(receiptEntryBytes, rsaSha256);

        if (!isSha256Valid || !isRsaSha256Valid) {
            throw new IllegalStateException("signatures do not match");
        }

        final String receiptJson = new String(receiptEntryBytes, CHARSET);
        return mSerializer.fromJson(receiptJson, MintReceiptEntity.class);
    }

    private boolean isSha256Valid(byte[] bytes, String base64Signature) {
        final MessageDigest msg;

        try {
            msg = MessageDigest.getInstance("SHA256");
            // Base64.DEFAULT output carries line breaks, including a trailing one, so they are
            // stripped before the case-insensitive comparison.
            return Base64
                    .encodeToString(msg.digest(bytes), Base64.DEFAULT)
                    .replace("\n", "")
                    .equalsIgnoreCase(base64Signature);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isRsaSha256Valid(byte[] bytes, String base64signature) throws Exception {
        final PublicKey pk;
        if (mPublicKey != null) {
            pk = mPublicKey;
        } else {
            final InputStream pem = mContext.getAssets().open(PUBLIC_KEY_ASSET);
            final String base64Pk;
            try {
                // The pattern strips the PEM BEGIN and END lines, leaving the base64 body of the
                // key for decoding.
                base64Pk = IOUtils.toString(pem, CHARSET).replaceAll(PUBLIC_KEY_SCOPE, "");
            } finally {
                pem.close();
            }
            final byte[] pkIn = Base64.decode(base64Pk, Base64.DEFAULT);
            final KeyFactory factory = KeyFactory.getInstance(RSA_KEY);
            // X509EncodedKeySpec takes the DER-encoded public key structure that a PEM PUBLIC KEY
            // block carries.
            this.mPublicKey = factory.generatePublic(new X509EncodedKeySpec(pkIn));
            pk = mPublicKey;
        }

        final Signature signature = Signature.getInstance(VALIDATE_ALGORITHM);

        signature.initVerify(pk);
        signature.update(bytes);

        // The signature arrives base64-encoded in the JSON and is decoded to raw bytes before
        // verification.
        return signature.verify(Base64.decode(base64signature, Base64.DEFAULT));
    }


    /**
     * Protected so a subclass can supply its own Gson; the constructor calls it once.
     */
    protected Gson getSerializer() {
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(
                    JsonElement json,
                    Type typeOfT,
                    JsonDeserializationContext context) throws JsonParseException
            {
                // Dates must be JSON numbers of milliseconds since the epoch; an object or array
                // makes getAsJsonPrimitive throw.
                final long milliseconds = json.getAsJsonPrimitive().getAsLong();
                return new Date(milliseconds);
            }
        });
        return builder.create();
    }
}
