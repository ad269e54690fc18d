/*
 * Loads license properties into one static Properties table and answers questions about the
 * license from it, such as product and model codes, dates and option flags. The constructor or
 * either readLicenseFile fills the table once the named license file exists. After that, each
 * getter reads one key, and most default to an empty string when the key is missing. The expiry
 * checks treat ExpireDate and DateCreated as millisecond timestamps and combine them with the
 * result code from LogSelect. Because the table is static, all instances and static callers share
 * whichever license was loaded last.
 */
package com.galvetix.sipadmin;

import com.galvetix.sipadmin.web.LogSelect;
import com.galvetix.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.Properties;

/**
 * Wrapper class of the LogSelect class in order to read Standard/Advanced
 * distinction
 * 
 */

public class SocketWrap {

    public static final String PRODUCT_SIPSERVER = "10";
    public static final String PRODUCT_PBX = "20";
    public static final String PRODUCT_JTAPI = "30";

    public static final String MODEL_EVALUATION = "A0";
    public static final String MODEL_PERSONAL = "B0";
    public static final String MODEL_EDUCATIONAL = "C0";
    public static final String MODEL_GENERAL = "D0";
    public static final String MODEL_ADVANCED = "E0";
    public static final String MODEL_EVAL_ADVANCED = "F0";

    public static int MSEXPIRE = 500;

    /**
     * Shared by every instance. Properties.load adds or replaces keys without clearing old ones,
     * so keys from an earlier license remain if a later one omits them.
     */
    static Properties pro = new Properties();

    /** user data file and user license file of this instance */
    private String udf;
    /**
     * ulf is the path that readLicenseFile() passes to the static existence check below.
     */
    private String ulf;

    public SocketWrap(String udf, String ulf) {
        this.udf = udf;
        this.ulf = ulf;
        // Loads the license at construction. The boolean result is dropped, so a missing file
        // leaves the shared table as it was.
        readLicenseFile();
    }

    /** reads the license file of this instance */
    public boolean readLicenseFile() {
        return readLicenseFile(ulf);
    }

    /**
     * A license that carries an expiry date is renewed by the automatic activation, except an
     * evaluation license.
     */
    public boolean needsAutoActivation() {
        // With no license loaded, hasExpireDate() is false, so this is false too.
        return hasExpireDate() && !isEvalVersion();
    }

    //
    // license methods
    //

    public static boolean hasLicenseFile(String fname) {
        // Any exception, such as the NullPointerException from a null name, is reported as no
        // file.
        try {
            return new File(fname).exists();

        } catch (Exception e) {
            return false;
        }
    }

    public static boolean readLicenseFile(String fname) {
        try {
            Dump.out.debug("checking for fname = " + fname);
            if (!hasLicenseFile(fname)) {
                return false;
            }

            // The properties come from LogSelect.getLD(); fname serves only for the existence
            // check above.
            String s = LogSelect.getLD();

            // Any exception from getLD or while parsing makes the method return false instead of
            // propagating.
            pro.load(new ByteArrayInputStream(s.getBytes("UTF8")));
            Dump.out.debug(s);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public static void getUD(String data) {
        LogSelect.getUD(data);
    }

    /** writes the user data file for the product ID */
    public static void getUD(String productid, String filename) {
        LogSelect.getUD(productid, filename);
    }

    /**
     * Result code from LogSelect, with the MS build using getResult2. isSignatory treats 0 as
     * signed and isExpired treats 3 as expired.
     */
    public static int getLResult() {
        if (SipAdminBase.isMs()) {
            return LogSelect.getResult2();
        } else {
            return LogSelect.getResult();
        }
    }

    public static String getProductID() {
        return pro.getProperty("PID", "");
    }

    public static String getProduct() {
        return pro.getProperty("ProductCode", "");
    }

    public static String getModel() {
        return pro.getProperty("ModelCode", "");
    }

    public static String getMacAddr() {
        return pro.getProperty("MACADDR", "");
    }

    public static String getRandom() {
        return pro.getProperty("RANDOM", "");
    }

    public static String getIPAddr() {
        return pro.getProperty("IPADDR", "");
    }

    /**
     * Defaults to "5" rather than an empty string when the key is absent.
     */
    public static String getLimiter() {
        return pro.getProperty("Limiter", "5");
    }

    public static String getCreateDate() {
        return pro.getProperty("DateCreated", "");
    }

    public static String getExpireDate() {
        return pro.getProperty("ExpireDate", "");
    }

    public static String getOtherInfo() {
        return pro.getProperty("Others", "");
    }

    /**
     * Scans the semicolon-separated Others value for a trimmed entry starting with "Ver=",
     * case-sensitive. For example, "Ver=3.1; optioncode=p" gives "3.1". Returns null when there is
     * no such entry, unlike getOptionCode, which returns an empty string.
     */
    public static String getVer() {
        final String targetText = "Ver=";
        String s = getOtherInfo();
        String[] ss = StringUtil.separateToArrayWithTrim(s, ";");
        for (int i = 0; i < ss.length; i++) {
            String t = ss[i];
            if (t.startsWith(targetText)) {
                return t.substring(targetText.length());
            }
        }
        return null;

    }

    public static String getFullProdName() {
        return getProdName() + getModelName();
    }

    public static String getProdName() {
        return "SIP Server ";
    }

    /**
     * The MS check wins over any model code, and an unknown or empty model code yields "Software".
     */
    public static String getModelName() {

        String name = "Software";
        String model = getModel();
        if (SipAdminBase.isMs()) {
            return "MS Evaluation";
        }

        if (model.equals(MODEL_EVALUATION)) {
            name = "Evaluation";
        } else if (model.equals(MODEL_PERSONAL)) {
            name = "Personal";
        } else if (model.equals(MODEL_EDUCATIONAL)) {
            name = "Academic";
        } else if (model.equals(MODEL_GENERAL)) {
            name = "Standard";
        } else if (model.equals(MODEL_ADVANCED)) {
            name = "Advanced";
        } else if (model.equals(MODEL_EVAL_ADVANCED)) {
            name = "Evaluation Advanced";
        }

        return name;
    }

    public static boolean isAcademic() {
        return getModel().equals(MODEL_EDUCATIONAL);
    }

    public static boolean isPersonal() {
        return getModel().equals(MODEL_PERSONAL);
    }

    public static boolean isStandard() {
        return getModel().equals(MODEL_GENERAL);
    }

    /**
     * Both advanced model codes count, so an evaluation advanced license is both advanced and an
     * evaluation version.
     */
    public static boolean isAdvanced() {
        return getModel().equals(MODEL_ADVANCED) || getModel().equals(MODEL_EVAL_ADVANCED);
    }

    public static boolean isEvalVersion() {
        return getModel().equals(MODEL_EVALUATION) || getModel().equals(MODEL_EVAL_ADVANCED);
    }

    public static boolean isEvalAdvanced() {
        return getModel().equals(MODEL_EVAL_ADVANCED);
    }

    /**
     * False when no PID is loaded or when ExpireDate is "unlimit" in any case. Any other value,
     * even an empty or malformed one, counts as having an expiry date.
     */
    public static boolean hasExpireDate() {
        if ("".equals(pro.getProperty("PID", ""))) {
            // something is wrong. no license file perhaps.
            return false;
        }
        if (getExpireDate().equalsIgnoreCase("unlimit")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Expired when no days are left, when the LogSelect result is 3, or when DateCreated lies more
     * than one day ahead of now.
     */
    public static boolean isExpired() {
        if (getExpireDate().equalsIgnoreCase("unlimit")) {
            return false;
        }
        // A non-numeric ExpireDate makes getDaysLeft() return 0, so any value other than "unlimit"
        // that fails to parse counts as expired.
        if (getDaysLeft() <= 0) {
            return true;
        }

        if (getLResult() == 3) {
            return true;
        }

        boolean expired = false;
        try {
            // Now is shifted forward by one day (86400000 ms), so only a creation date more than a
            // day in the future triggers expiry. An unparseable DateCreated becomes the current
            // time via convert2Date and so passes.
            Date today = new Date(System.currentTimeMillis() + 86400000);
            if (today.before(SocketWrap.convert2Date(SocketWrap.getCreateDate()))) {
                expired = true;
            }
        } catch (Exception e) {
            Dump.out.error("Error determining expire state.  "
                    + "Possible problem with license file.", e);
            expired = true;
        }
        return expired;
    }

    public static boolean isSignatory() {
        return getLResult() == 0;
    }

    /**
     * Matches "temporary" anywhere in Others, case-sensitive, not only as a whole entry.
     */
    public static boolean isTemporaryLicense() {
        final String temporaryKeyword = "temporary";
        String otherInfo = getOtherInfo();
        return otherInfo.indexOf(temporaryKeyword) >= 0;
    }

    /**
     * Counts whole days from DateCreated to ExpireDate, truncated, so a span of 30.5 days gives
     * 30. If either value is not numeric, including "unlimit", the result is 0.
     */
    public static long getLicenseSpan() {
        long span;
        try {
            span = (Long.parseLong(getExpireDate()) - Long.parseLong(getCreateDate())) / 1000 / 60
                    / 60 / 24;
        } catch (NumberFormatException e) {
            Dump.out
                    .error("Error determining license span. "
                            + "Possible problem with license file.",
                            e);
            span = 0;
        }
        return span;
    }

    /**
     * Rounds a partial day up. With 1.5 days left (129600000 ms), the division gives 1 and the
     * positive remainder adds 1, so the result is 2. If the date has passed by half a day, the
     * division truncates to 0, the remainder is negative and the result stays 0. Any negative
     * result is clamped to 0.
     */
    public static long getDaysLeft() {
        long daysLeft;
        try {
            long now = System.currentTimeMillis();
            long expireDate = Long.parseLong(getExpireDate());
            daysLeft = (expireDate - now) / 1000 / 60 / 60 / 24;
            long diff = (expireDate - now) % 86400000;

            // count a remaining partial day as a whole day
            if (daysLeft >= 0) {
                if (diff > 0) {
                    daysLeft++;
                }
            }

        } catch (NumberFormatException e) {
            Dump.out.error("Error calculating days left for evaluation. "
                    + "Possible problem with license file.", e);
            daysLeft = 0;
        }

        if (daysLeft <= 0) {
            daysLeft = 0;
        }
        return daysLeft;
    }

    /**
     * Parse failures are logged and replaced with the current time rather than thrown.
     */
    private static Date convert2Date(String str) {
        Date date;
        try {
            date = new Date(Long.parseLong(str));
        } catch (Exception e) {
            Dump.out.error("Error parsing date: " + str + " - " + e);
            date = new Date();
        }
        return date;
    }

    public static String getOptionCode() {
        final String targetText = "optioncode=";
        String s = getOtherInfo();
        String[] ss = StringUtil.separateToArrayWithTrim(s, ";");
        for (int i = 0; i < ss.length; i++) {
            String t = ss[i];
            if (t.startsWith(targetText)) {
                return t.substring(targetText.length());
            }
        }
        return "";
    }

    /**
     * True when the option code contains a lowercase 'p' anywhere, for example "optioncode=xp".
     */
    public static boolean isMultiPbx() {
        String optionCode = getOptionCode();
        return optionCode.indexOf('p') >= 0;
    }

}
