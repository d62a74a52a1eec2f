/*
 * Taxi order request sent as JSON, with the pickup street, street type, building and its indexes,
 * comment, service type, payment flag, and the customer's name and phone. Field initializers set
 * street type STREET, service type SEDAN and payable true, and these apply whenever the setters
 * are not called. LocalTaxiOrderEntity.merge reads the street and building from it.
 */
package me.evnts.android.entity.ext.taxi;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import me.evnts.android.R;

public class TaxiOrderEntity implements Serializable {
    /**
     * Service type codes for the service_type key; the numbers are sent as they are, and only the
     * first three have labels in carTypeToString.
     */
    public static final int SERVICE_TYPE_SEDAN = 1;
    public static final int SERVICE_TYPE_WAGON = 2;
    public static final int SERVICE_TYPE_MINIVAN = 3;
    public static final int SERVICE_TYPE_PAYABLE = 17;
    public static final int SERVICE_TYPE_CREDIT_CARD = 14;
    /**
     * Street type codes for the street_type key, numbered 1 to 8.
     */
    public static final int STREET_TYPE_AVENUE = 1;
    public static final int STREET_TYPE_STREET = 2;
    public static final int STREET_TYPE_BOULEVARD = 3;
    public static final int STREET_TYPE_SHAFT = 4;
    public static final int STREET_TYPE_LANE = 5;
    public static final int STREET_TYPE_SQUARE = 6;
    public static final int STREET_TYPE_TRACT = 7;
    public static final int STREET_TYPE_PASSAGE = 8;

    @SerializedName("street") private String mStreet;
    /**
     * Defaults to STREET_TYPE_STREET. Because the class has a no-argument constructor, Gson keeps
     * this initializer value when the key is absent.
     */
    @SerializedName("street_type") private int mStreetType = STREET_TYPE_STREET;
    @SerializedName("building") private String mBuilding;
    @SerializedName("building_index") private String mBuildingIndex;
    @SerializedName("building_section_index") private String mBuildingSectionIndex;
    @SerializedName("building_doors_index") private String mBuildingDoorsIndex;
    @SerializedName("comment") private String mComment;
    @SerializedName("service_type") private int mServiceType = SERVICE_TYPE_SEDAN;
    /**
     * Payable by default, alongside the sedan default for the service type above.
     */
    @SerializedName("is_payable") private boolean mPayable = true;
    @SerializedName("name") private String mName;
    @SerializedName("phone") private String mPhone;

    /**
     * Maps the sedan and wagon codes to their titles. Every other value, including the payable and
     * credit card codes, falls through to the minivan title.
     */
    public static String carTypeToString(Context ctx, int type) {
        return (SERVICE_TYPE_SEDAN == type)
                ? ctx.getString(R.string.taxi_car_type_sedan_title)
                : (SERVICE_TYPE_WAGON == type)
                ? ctx.getString(R.string.taxi_car_type_wagon_title)
                : ctx.getString(R.string.taxi_car_type_minivan_title);
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        mStreet = street;
    }

    public int getStreetType() {
        return mStreetType;
    }

    public void setStreetType(int streetType) {
        mStreetType = streetType;
    }

    public String getBuilding() {
        return mBuilding;
    }

    public void setBuilding(String building) {
        mBuilding = building;
    }

    public String getBuildingIndex() {
        return mBuildingIndex;
    }

    public void setBuildingIndex(String index) {
        mBuildingIndex = index;
    }

    public String getBuildingSectionIndex() {
        return mBuildingSectionIndex;
    }

    public void setBuildingSectionIndex(String index) {
        mBuildingSectionIndex = index;
    }

    public String getBuildingDoorsIndex() {
        return mBuildingDoorsIndex;
    }

    public void setBuildingDoorsIndex(String index) {
        mBuildingDoorsIndex = index;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public int getServiceType() {
        return mServiceType;
    }

    public void setServiceType(int serviceType) {
        mServiceType = serviceType;
    }

    public boolean isPayable() {
        return mPayable;
    }

    public void setPayable(boolean payable) {
        mPayable = payable;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }
}
