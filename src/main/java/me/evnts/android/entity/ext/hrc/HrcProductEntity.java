/*
 * One product line read from JSON with a description, a unit count and an amount. It is
 * Serializable so it can travel with its spot, and toString gives a one-line label priced in a
 * fixed currency.
 */
package me.evnts.android.entity.ext.hrc;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

import me.evnts.android.entity.CurrencyEntity;

public class HrcProductEntity implements Serializable {
    @SerializedName("description") private String mDescription;
    @SerializedName("units_count") private int mUnitsCount;
    @SerializedName("amount") private BigDecimal mAmount;

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int getUnitsCount() {
        return mUnitsCount;
    }

    public void setUnitsCount(int unitsCount) {
        mUnitsCount = unitsCount;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    /**
     * Prefixes the unit count only when it is above one. Three units of Tea give "3xTea - " plus
     * the formatted amount, while 0 or 1 unit gives "Tea - " plus the amount. The currency is
     * always built from the code BYR.
     */
    @Override
    public String toString() {
        CurrencyEntity currency = new CurrencyEntity("BYR");
        return (1 < mUnitsCount)
                ? mUnitsCount + "x" + mDescription + " - " + CurrencyEntity.displayFormat(currency, mAmount)
                : mDescription + " - " + CurrencyEntity.displayFormat(currency, mAmount);
    }
}
