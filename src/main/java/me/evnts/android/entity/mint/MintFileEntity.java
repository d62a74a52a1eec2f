/*
 * Pairs a receipt with its local file; both are set once in the constructor, and there are no
 * setters.
 */
package me.evnts.android.entity.mint;

import java.io.File;
import java.io.Serializable;

/**
 * File entity simple data transfer object for files.
 */
public class MintFileEntity implements Serializable {

    private MintReceiptEntity mReceipt;

    private File mFile;

    public MintFileEntity(MintReceiptEntity receipt, File file) {
        this.mReceipt = receipt;
        this.mFile = file;
    }

    public MintReceiptEntity getReceipt() {
        return mReceipt;
    }

    public File getFile() {
        return mFile;
    }
}
