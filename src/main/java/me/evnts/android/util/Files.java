/*
 * Lazily creates one shared Files instance holding a weak reference to the latest Context, and
 * uses it to find or create a "MintPay" folder under public Downloads or under the app's private
 * files directory. Files under 512 KiB in those folders are read and decoded through a Mint helper
 * into MintFileEntity pairs. downloadReceipt starts ReceiptDownloadService for a receipt file
 * named by receiptFileName.
 */
package me.evnts.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import me.evnts.android.entity.mint.MintFileEntity;
import me.evnts.android.entity.mint.MintReceiptEntity;
import me.evnts.android.service.ReceiptDownloadService;
import me.evnts.android.util.mint.Mint;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SizeFileFilter;

public class Files {
    public static final String MINT_DIR_NAME = "MintPay";
    public static final String PDF_TYPE = "pdf";
    public static final String MINT_TYPE = "mint";

    /**
     * Declared volatile so the double-checked creation in getInstance publishes a fully
     * constructed instance.
     */
    private static volatile Files mInstance = null;

    private WeakReference<Context> mContextRef;

    private Files() {
    }

    public static Files getInstance(Context ctx) {
        if (mInstance == null) {
            synchronized (Files.class) {
                if (mInstance == null) {
                    mInstance = new Files();
                }
            }
        }

        // Runs on every call, outside the lock, so the directory methods use whichever Context was
        // passed last; the weak reference lets that Context be collected.
        mInstance.mContextRef = new WeakReference<>(ctx);

        return mInstance;
    }

    public static String receiptFileName(long id, String type) {
        // For example id 42 with type "pdf" yields "receipt_42.pdf".
        return "receipt_" + id + "." + type;
    }

    public static void downloadReceipt(Context ctx, int transactionType, long receiptId) {
        String type = MINT_TYPE;
        // Any transactionType other than ReceiptDownloadService.PDF_TYPE gets the "mint"
        // extension.
        if (transactionType == ReceiptDownloadService.PDF_TYPE) {
            type = PDF_TYPE;
        }

        ReceiptDownloadService service = ReceiptDownloadService.getInstance();
        // The service is started only when getInstance returns null; otherwise this method does
        // nothing.
        if (service == null) {
            String name = receiptFileName(receiptId, type);
            // A random int is passed as nId to the service intent together with the file name.
            int nId = new Random().nextInt();
            Intent svcIntent = ReceiptDownloadService.intent(ctx, transactionType, receiptId,
                name, nId);
            ctx.startService(svcIntent);
        }
    }

    public void write(File file, byte[] data) throws IOException {
        FileUtils.writeByteArrayToFile(file, data);
    }

    public byte[] read(File file) throws IOException {
        return FileUtils.readFileToByteArray(file);
    }

    public boolean isExtWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public boolean isExtReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public File getExternalEtkDir() {
        Context ctx = mContextRef.get();
        if (ctx != null) {
            File root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
            File dir = new File(root, MINT_DIR_NAME);
            // mkdirs returns false when the folder already exists, so isDirectory accepts an
            // existing folder; null comes back if it cannot be made or the Context has been
            // collected.
            if (dir.mkdirs() || dir.isDirectory()) {
                return dir;
            }
        }

        return null;
    }

    public File getInternalEtkDir() {
        Context ctx = mContextRef.get();
        if (ctx != null) {
            File root = ctx.getFilesDir();
            File dir = new File(root, MINT_DIR_NAME);
            if (dir.mkdirs() || dir.isDirectory()) {
                return dir;
            }
        }

        return null;
    }

    public File getEtkDir() {
        File dir = getExternalEtkDir();
        // Both lookups always run, so the internal folder is created even when the external one is
        // returned.
        File altDir = getInternalEtkDir();

        return dir != null ? dir : altDir;
    }

    public File[] getEtkDirs() {
        File dir = getExternalEtkDir();
        File internal = getInternalEtkDir();

        // Either slot may be null; lsEtk skips null entries.
        return new File[] { dir, internal };
    }

    public List<MintFileEntity> lsEtk(File[] dirs, Mint helper) {
        List<MintFileEntity> result = Collects.newArrayList();
        // With acceptLarger false the filter passes only files smaller than 524288 bytes, and the
        // null directory filter keeps iteration out of subdirectories.
        IOFileFilter sizeFilter = new SizeFileFilter(512 * 1024, false);
        for (File dir : dirs) {
            if (dir != null) {
                Iterator<File> files = FileUtils.iterateFiles(dir, sizeFilter, null);
                while (files.hasNext()) {
                    File file = files.next();
                    // A file that fails to read, or that helper.open rejects with an exception, is
                    // left out of the result without notice.
                    try {
                        byte[] data = read(file);
                        MintReceiptEntity r = helper.open(data);
                        result.add(new MintFileEntity(r, file));
                    } catch (Exception e) {
                    }
                }
            }
        }

        return result;
    }
}
