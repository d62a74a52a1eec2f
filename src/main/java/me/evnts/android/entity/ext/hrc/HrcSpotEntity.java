/*
 * A spot with a title, a total amount and its products held in an IaEntity, all mapped from JSON.
 */
package me.evnts.android.entity.ext.hrc;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

import me.evnts.android.entity.IaEntity;

public class HrcSpotEntity implements Serializable {
    @SerializedName("title") private String mTitle;
    /**
     * The total is stored as received; nothing here sums the product amounts.
     */
    @SerializedName("total_amount") private BigDecimal mTotalAmount;
    /**
     * Each element is an HrcProductEntity, whose toString gives its line label.
     */
    @SerializedName("products") private IaEntity<HrcProductEntity> mProducts;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public IaEntity<HrcProductEntity> getProducts() {
        return mProducts;
    }

    public void setProducts(IaEntity<HrcProductEntity> products) {
        mProducts = products;
    }

    public BigDecimal getTotalAmount() {
        return mTotalAmount;
    }

    public void setTotalAmount(BigDecimal amount) {
        mTotalAmount = amount;
    }
}
