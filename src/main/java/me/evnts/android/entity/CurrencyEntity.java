/*
 * Describes a currency limited to five ISO 4217 codes, each paired with its numeric code in a
 * static lookup table. Both constructors check input against that table and throw
 * IllegalArgumentException for anything else, so any instance holds a code and number that match.
 * The static helpers turn BigDecimal amounts into text: one plain and one for display with
 * grouping and the currency code. The code and number are serialized by Gson as "code" and
 * "number".
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public final class CurrencyEntity implements Serializable {

    /**
     * Prints at most four fraction digits and no grouping, so 3.10 prints as "3.1" and 5 prints as
     * "5". Separators follow the default locale.
     */
    private static final DecimalFormat COMMON_FORMAT = new DecimalFormat("#0.####");
    /**
     * Prints groups of three digits and at most two fraction digits, so 1234567.891 prints as
     * "1,234,567.89" in an English locale.
     */
    private static final DecimalFormat DISPLAY_FORMAT = new DecimalFormat("###,###,###.##");

    /**
     * Maps each alphabetic code to its numeric code. It is filled once by the static block below,
     * and every constructor and validity check reads it.
     */
    private static Map<String, Integer> sCcy = new HashMap<>();

    public interface Codes {
        String RUB = "RUB";
        String USD = "USD";
        String EUR = "EUR";
        String BYR = "BYR";
        String BYN = "BYN";
    }

    public interface Numbers {
        int RUB = 643;
        int USD = 840;
        int EUR = 978;
        int BYR = 974;
        int BYN = 933;
    }

    static {
        sCcy.put(Codes.BYR, Numbers.BYR);
        sCcy.put(Codes.BYN, Numbers.BYN);
        sCcy.put(Codes.RUB, Numbers.RUB);
        sCcy.put(Codes.EUR, Numbers.EUR);
        sCcy.put(Codes.USD, Numbers.USD);
    }

    /**
     * The lookup is case-sensitive, so "usd" is rejected here even though the constructor would
     * accept it.
     */
    public static boolean isValid(String code) {
        return sCcy.containsKey(code);
    }

    public static boolean isValid(int code) {
        return sCcy.containsValue(code);
    }

    public static String format(CurrencyEntity cur, BigDecimal amount) {
        return COMMON_FORMAT.format(amount);
    }

    /**
     * Appends the upper-case code, so a CurrencyEntity for USD and an amount of 10 give "10 USD".
     */
    public static String displayFormat(CurrencyEntity cur, BigDecimal amount) {
        return DISPLAY_FORMAT.format(amount) + " " + cur.getCode();
    }

    /**
     * The code is upper-cased before the lookup, so "eur" gives code "EUR" and number 978. The
     * number comes from the table, not from the number argument.
     */
    public CurrencyEntity(String code, int number) {
        if (!sCcy.containsKey(code.toUpperCase())) {
            throw new IllegalArgumentException("currency is not valid iso4217");
        }
        mNumber = sCcy.get(code.toUpperCase());
        mCode = code.toUpperCase();
    }

    /**
     * Scans every table entry for one whose numeric value matches. For example, 643 yields "RUB",
     * while 0 or an unknown number leaves mCode null, and the check below then throws.
     */
    public CurrencyEntity(int number) {
        for (Map.Entry<String, Integer> entry : sCcy.entrySet()) {
            if (number == entry.getValue()) {
                mCode = entry.getKey();
                mNumber = number;
            }
        }
        if (mCode == null || mNumber == 0) {
            throw new IllegalArgumentException("currency is not valid iso4217");
        }
    }

    /**
     * Passes 0 as the number. The two-argument constructor takes the number from the table, so the
     * 0 is not stored.
     */
    public CurrencyEntity(String code) {
        this(code, 0);
    }
    public int getNumber() {
        return mNumber;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mCode;
    }

    @SerializedName("number")
    private int mNumber;

    @SerializedName("code")
    private String mCode;
}
