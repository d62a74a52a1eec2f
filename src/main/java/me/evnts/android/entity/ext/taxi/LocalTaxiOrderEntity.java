/*
 * Local database record of a taxi order, stored by ORMLite in the table local_taxi_orders. merge
 * builds a new record from the order request, the car reply, the pickup position and an optional
 * user, starting it in the pending status. The public column-name constants are the names the
 * field annotations use. The stored creation time and eat minutes drive getEatDate, isEatOver and
 * toEatMinutesString, which compare that moment with the current clock.
 */
package me.evnts.android.entity.ext.taxi;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import me.evnts.android.entity.UserEntity;

@DatabaseTable(tableName = "local_taxi_orders")
public class LocalTaxiOrderEntity implements Serializable {
    /**
     * Column names used by the field annotations below; renaming one changes the stored schema.
     */
    public static final String ID = "id";
    public static final String CAR = "car";
    public static final String TAXI_PLATE = "taxi_plate";
    public static final String DESTINATION = "destination";
    public static final String LAT = "lat";
    public static final String LON = "lon";
    public static final String EAT = "eat_minutes";
    public static final String LOCAL_STATUS = "local_status";
    public static final String CREATED_AT = "created_at";
    public static final String COMPLETED_AT = "completed_at";
    public static final String ORDER_ID = "order_id";
    public static final String TRANSFER_NUMBER = "transfer_number";
    public static final String USER_ID = "user_id";

    /**
     * Values for the local_status column; merge always starts a record at LOCAL_STATUS_PENDING.
     */
    public static final int LOCAL_STATUS_PENDING = 1;
    public static final int LOCAL_STATUS_DECLINED = 2;
    public static final int LOCAL_STATUS_PARTIALLY_COMPLETED = 3;
    public static final int LOCAL_STATUS_COMPLETED = 4;

    /**
     * Copies the car label, plate, eat minutes and order id from the car reply, the destination
     * from the order, and the coordinates from pos, and sets the creation time to now. The order
     * id comes from the car because TaxiCarEntity extends TaxiOrderStatusEntity. The id,
     * completion time and transfer number are left unset.
     */
    public static LocalTaxiOrderEntity merge(TaxiOrderEntity order, TaxiCarEntity car, LatLng pos,
            @Nullable UserEntity user) {
        LocalTaxiOrderEntity entity = new LocalTaxiOrderEntity();

        // Only the street and building go into the destination, so Main and 12 give "Main, 12";
        // the building index and section are not included.
        String dst = order.getStreet() + ", " + order.getBuilding();
        entity.setCar(car.toSimpleString());
        entity.setTaxiPlate(car.getCarNumber());
        entity.setDestination(dst);
        entity.setLat(pos.latitude);
        entity.setLon(pos.longitude);
        entity.setEatMinutes(car.getEatMinutes());
        entity.setLocalStatus(LOCAL_STATUS_PENDING);
        entity.setCreatedAt(new Date());
        entity.setOrderId(car.getOrderId());

        // A null user, or one with id 0, leaves the user id at its default of 0, so 0 means no
        // linked user.
        if (null != user && 0 != user.getId()) {
            entity.setUserId(user.getId());
        }

        return entity;
    }

    /**
     * The database assigns the id on insert; allowGeneratedIdInsert lets a record that already has
     * a nonzero id be inserted with that id.
     */
    @DatabaseField(allowGeneratedIdInsert=true, generatedId=true, columnName = ID)
    private int mId;

    @DatabaseField(dataType = DataType.LONG_STRING, columnName = CAR)
    private String mCar;

    @DatabaseField(dataType = DataType.LONG_STRING, columnName = TAXI_PLATE)
    private String mTaxiPlate;

    /**
     * Destination, status and creation time are declared not null, and merge sets all three.
     */
    @DatabaseField(canBeNull = false, columnName = DESTINATION)
    private String mDestination;

    @DatabaseField(columnName = LAT)
    private double mLat;

    @DatabaseField(columnName = LON)
    private double mLon;

    @DatabaseField(columnName = EAT)
    private int mEatMinutes;

    @DatabaseField(canBeNull = false, columnName = LOCAL_STATUS)
    private int mLocalStatus;

    @DatabaseField(canBeNull = false, columnName = CREATED_AT)
    private Date mCreatedAt;

    @DatabaseField(columnName = COMPLETED_AT)
    private Date mCompletedAt;

    @DatabaseField(columnName = ORDER_ID)
    private long mOrderId;

    /**
     * Unique across rows; merge does not set it.
     */
    @DatabaseField(columnName = TRANSFER_NUMBER, unique = true)
    private String mTransferNumber;

    @DatabaseField(columnName = USER_ID)
    private long mUserId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getCar() {
        return mCar;
    }

    public void setCar(String car) {
        mCar = car;
    }

    public String getTaxiPlate() {
        return mTaxiPlate;
    }

    public void setTaxiPlate(String taxiPlate) {
        mTaxiPlate = taxiPlate;
    }

    public String getDestination() {
        return mDestination;
    }

    public void setDestination(String destination) {
        mDestination = destination;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public void setLon(double lon) {
        mLon = lon;
    }

    public int getEatMinutes() {
        return mEatMinutes;
    }

    public void setEatMinutes(int eatMinutes) {
        mEatMinutes = eatMinutes;
    }

    public int getLocalStatus() {
        return mLocalStatus;
    }

    public void setLocalStatus(int localStatus) {
        mLocalStatus = localStatus;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    public Date getCompletedAt() {
        return mCompletedAt;
    }

    public void setCompletedAt(Date completedAt) {
        mCompletedAt = completedAt;
    }

    public long getOrderId() {
        return mOrderId;
    }

    public void setOrderId(long orderId) {
        mOrderId = orderId;
    }

    public String getTransferNumber() {
        return mTransferNumber;
    }

    public void setTransferNumber(String transferNumber) {
        mTransferNumber = transferNumber;
    }

    public long getUserId() {
        return mUserId;
    }

    public void setUserId(long userId) {
        mUserId = userId;
    }

    /**
     * Adds the eat minutes to the creation time, so a record created at 12:00:00 with 7 minutes
     * gives 12:07:00. Needs a non-null creation time, which merge supplies.
     */
    public Date getEatDate() {
        return new Date(mCreatedAt.getTime() + (mEatMinutes * 60 * 1000));
    }

    /**
     * True once the current time has reached or passed the eat date.
     */
    public boolean isEatOver() {
        return (getEatDate().getTime() - new Date().getTime() <= 0);
    }

    /**
     * Formats the time left until the eat date as minutes and zero-padded seconds, so 125000 ms
     * left gives 2 minutes and 5 seconds, shown as "2:05".
     */
    public String toEatMinutesString() {
        long t = getEatDate().getTime() - new Date().getTime();
        long m = t / (60 * 1000);
        long s = (t / 1000) % 60;

        return String.format("%d:%02d", m, s);
    }
}
