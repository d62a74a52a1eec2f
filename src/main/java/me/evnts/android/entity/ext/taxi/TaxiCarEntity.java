/*
 * Car assigned to a taxi order, mapped from JSON. It extends TaxiOrderStatusEntity, so the same
 * reply also carries the ext result and the order id. It builds text labels: a plain one, and
 * Context-aware ones that take the eat minutes text from a string resource.
 */
package me.evnts.android.entity.ext.taxi;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import me.evnts.android.R;

public class TaxiCarEntity extends TaxiOrderStatusEntity implements Serializable {
    @SerializedName("car_type") private String mCarType;
    @SerializedName("car_color") private String mCarColor;
    @SerializedName("car_number") private String mCarNumber;
    @SerializedName("eat_minutes") private int mEatMinutes;
    @SerializedName("driver_name") private String mDriverName;
    @SerializedName("search_id") private String mSearchId;

    public int getEatMinutes() {
        return mEatMinutes;
    }

    public void setEatMinutes(int eatMinutes) {
        mEatMinutes = eatMinutes;
    }

    public String getCarType() {
        return mCarType;
    }

    public void setCarType(String carType) {
        mCarType = carType;
    }

    public String getCarColor() {
        return mCarColor;
    }

    public void setCarColor(String carColor) {
        mCarColor = carColor;
    }

    public String getCarNumber() {
        return mCarNumber;
    }

    public void setCarNumber(String carNumber) {
        mCarNumber = carNumber;
    }

    public String getDriverName() {
        return mDriverName;
    }

    public void setDriverName(String driverName) {
        mDriverName = driverName;
    }

    public String getSearchId() {
        return mSearchId;
    }

    public void setSearchId(String searchId) {
        mSearchId = searchId;
    }

    /**
     * Puts the plate in brackets, then the type and color, so plate 1234, type Sedan and color
     * white give "(1234) Sedan white".
     */
    public String toSimpleString() {
        return "(" + mCarNumber + ") " + mCarType + " " + mCarColor;
    }

    /**
     * Uses the taxi_eat_fmt resource as a format string, with the eat minutes as its one argument.
     */
    public String eatToString(Context ctx) {
        String fmt = ctx.getString(R.string.taxi_eat_fmt);
        return String.format(fmt, getEatMinutes());
    }

    /**
     * An overload that takes a Context, not an override of Object.toString; it joins the plain
     * label and the eat text with a comma.
     */
    public String toString(Context ctx) {
        return toSimpleString()+ ", " + eatToString(ctx);
    }
}
