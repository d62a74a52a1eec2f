/*
 * Pairs a receipt with its product. It is either built by the constructor or deserialized from the
 * "receipt" and "product" JSON keys, and the getters return the stored references unchanged.
 */
package me.evnts.android.entity.receipt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import me.evnts.android.entity.product.ProductEntity;

public class ReceiptProductEntity implements Serializable {

    @SerializedName("receipt")
    private ReceiptEntity mReceipt;

    @SerializedName("product")
    private ProductEntity mProduct;

    /**
     * Both references are stored as given, so null arguments stay null.
     */
    public ReceiptProductEntity(ProductEntity product, ReceiptEntity receipt) {
        mProduct = product;
        mReceipt = receipt;
    }

    public ProductEntity getProduct() {
        return mProduct;
    }

    public ReceiptEntity getReceipt() {
        return mReceipt;
    }
}
