/*
 * Contract for the app's key-value settings store: the authorization token, the user profile,
 * scanner and ticket toggles, and taxi preferences. The string constants name the preferences file
 * and the keys that BaseStorage reads and writes. Changing a key's text leaves values saved under
 * the old key unread.
 */
package me.evnts.android.storage;

import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.entity.UserEntity;

public interface Storage {

    String LOCAL_PREFERENCES = "me.evnts.android.local";

    String FIRST_LAUNCH_KEY = "first_launch_key";
    String USER_ENTITY_KEY = "user_entity_key";
    String TICKET_AUTO_DOWNLOAD_KEY = "tickets_auto_download_key";
    String TICKET_SECURITY_KEY = "tickets_security_key";
    String SCANNER_SOUND_KEY = "scanner_sounds_key";
    String SCANNER_VIBRATE_KEY = "scanner_vibrate_key";
    String ACCESS_TOKEN_ENTITY_KEY = "access_token_entity_key";
    String USER_LOCAL_NAME = "user_local_name_key";
    String USER_MOBILE_PHONE = "user_mobile_phone_key";
    String BUILD_VERSION_KEY = "build_version_key";
    String TAXI_NOTIFY = "taxi_notify_key";
    String TAXI_SEARCH_NOT_PAYABLE = "taxi_search_not_payable_key";
    String TAXI_NOT_FOUND_NOTICE_KEY = "taxi_not_found_notice_key";

    /**
     * In BaseStorage this is true exactly when the stored token entity parses to non-null; nothing
     * else about the token is checked.
     */
    boolean isAuthorized();

    boolean isFirstLaunch();

    void setAccessTokenEntity(AccessTokenEntity tokenEntity);

    AccessTokenEntity getAccessTokenEntity();

    void setFirstLaunch(boolean isFirstLaunch);

    UserEntity getUserEntity();

    void setUserEntity(UserEntity user);

    boolean isScannerSoundsOn();

    void setScannerSoundsOn(boolean isScannerSoundsOn);

    boolean isScannerVibrateOn();

    void setScannerVibrateOn(boolean isScannerVibrateOn);

    boolean isTicketAutoDownloadOn();

    void setTicketAutoDownload(boolean isTicketAutoDownloadOn);

    boolean isTicketSecurityOn();

    void setTicketSecurity(boolean isTicketSecurityOn);

    String getUserLocalName();

    void setUserLocalName(String localName);

    String getUserMobilePhone();

    void setUserMobilePhone(String phoneNumber);

    /**
     * MemoryStorage keeps the car type and comment in memory rather than in preferences, which is
     * why no key constant exists for them.
     */
    int getTaxiCarType();

    void setTaxiCarType(int carType);

    String getTaxiComment();

    void setTaxiComment(String comment);

    boolean isTaxiNotify();

    void setTaxiNotify(boolean allow);

    boolean isTaxiSearchNotPayable();

    void setTaxiSearchNotPayable(boolean allowSearchNotPayable);

    boolean isTaxiNotFoundNoticeShown();

    void setTaxiNotFoundNoticeShown(boolean isShown);
}
