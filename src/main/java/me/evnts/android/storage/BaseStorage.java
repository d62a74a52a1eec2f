/*
 * Persists app settings and the signed-in user's data in one SharedPreferences instance supplied
 * by a subclass. Booleans and strings go straight to keys declared in Storage. The access token
 * and user objects are converted to JSON with Gson and stored as strings. Every write goes through
 * putString or putBool, which commit with apply. The class is abstract because it leaves the taxi
 * car type and comment to subclasses.
 */
package me.evnts.android.storage;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.entity.UserEntity;

public abstract class BaseStorage implements Storage {

    private SharedPreferences mPreferences;
    /**
     * One Gson instance serves every JSON read and write of the token and user entities.
     */
    private Gson mMapper;

    public BaseStorage(SharedPreferences pref) {
        mMapper = new Gson();
        mPreferences = pref;
    }

    @Override
    public boolean isAuthorized() {
        AccessTokenEntity tokenEntity = getAccessTokenEntity();
        return tokenEntity != null;
    }

    @Override
    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install counts as a first launch until
        // setFirstLaunch(false) is stored.
        return mPreferences.getBoolean(FIRST_LAUNCH_KEY, true);
    }

    @Override
    public void setAccessTokenEntity(AccessTokenEntity tokenEntity) {
        // Gson writes a null entity as the text null, which parses back to null, so passing null
        // makes isAuthorized return false.
        String data = mMapper.toJson(tokenEntity);
        putString(ACCESS_TOKEN_ENTITY_KEY, data);
    }

    @Override
    public AccessTokenEntity getAccessTokenEntity() {
        String raw = mPreferences.getString(ACCESS_TOKEN_ENTITY_KEY, "");
        return mMapper.fromJson(raw, AccessTokenEntity.class);
    }

    @Override
    public void setFirstLaunch(boolean first) {
        putBool(FIRST_LAUNCH_KEY, first);
    }

    @Override
    public UserEntity getUserEntity() {
        String raw = mPreferences.getString(USER_ENTITY_KEY, "");
        return mMapper.fromJson(raw, UserEntity.class);
    }

    @Override
    public void setUserEntity(UserEntity user) {
        String data = mMapper.toJson(user);
        putString(USER_ENTITY_KEY, data);
    }

    @Override
    public boolean isScannerSoundsOn() {
        return mPreferences.getBoolean(SCANNER_SOUND_KEY, true);
    }

    @Override
    public void setScannerSoundsOn(boolean on) {
        putBool(SCANNER_SOUND_KEY, on);
    }

    @Override
    public boolean isScannerVibrateOn() {
        return mPreferences.getBoolean(SCANNER_VIBRATE_KEY, true);
    }

    @Override
    public void setScannerVibrateOn(boolean vibrateOn) {
        putBool(SCANNER_VIBRATE_KEY, vibrateOn);
    }

    @Override
    public boolean isTicketAutoDownloadOn() {
        return mPreferences.getBoolean(TICKET_AUTO_DOWNLOAD_KEY, true);
    }

    @Override
    public void setTicketAutoDownload(boolean on) {
        putBool(TICKET_AUTO_DOWNLOAD_KEY, on);
    }

    @Override
    public boolean isTicketSecurityOn() {
        // Unlike most of the other toggles, ticket security and the taxi-not-found notice default
        // to false when never set.
        return mPreferences.getBoolean(TICKET_SECURITY_KEY, false);
    }

    @Override
    public void setTicketSecurity(boolean secure) {
        putBool(TICKET_SECURITY_KEY, secure);
    }

    @Override
    public String getUserLocalName() {
        // Returns an empty string rather than null when no name has been saved.
        return mPreferences.getString(USER_LOCAL_NAME, "");
    }

    @Override
    public void setUserLocalName(String newName) {
        putString(USER_LOCAL_NAME, newName);
    }

    @Override
    public String getUserMobilePhone() {
        return mPreferences.getString(USER_MOBILE_PHONE, "");
    }

    @Override
    public void setUserMobilePhone(String phoneNumber) {
        putString(USER_MOBILE_PHONE, phoneNumber);
    }

    @Override
    public boolean isTaxiNotify() {
        return mPreferences.getBoolean(TAXI_NOTIFY, true);
    }

    @Override
    public void setTaxiNotify(boolean taxiNotify) {
        putBool(TAXI_NOTIFY, taxiNotify);
    }

    @Override
    public boolean isTaxiSearchNotPayable() {
        return mPreferences.getBoolean(TAXI_SEARCH_NOT_PAYABLE, true);
    }

    @Override
    public void setTaxiSearchNotPayable(boolean taxiSearchNotPayable) {
        putBool(TAXI_SEARCH_NOT_PAYABLE, taxiSearchNotPayable);
    }

    @Override
    public boolean isTaxiNotFoundNoticeShown() {
        return mPreferences.getBoolean(TAXI_NOT_FOUND_NOTICE_KEY, false);
    }

    @Override
    public void setTaxiNotFoundNoticeShown(boolean shown) {
        putBool(TAXI_NOT_FOUND_NOTICE_KEY, shown);
    }

    protected void putString(String key, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        editor.apply();
    }

    protected void putBool(String key, boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

}
