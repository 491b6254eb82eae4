/*
 * Takes a snapshot of license key and usage state for display. The constructor reads everything
 * once: key details from the KeyLicenseInfo singleton, trial, metering, maintenance and validity
 * flags from the LicenseManager singleton, and total disk usage from the volume peer client. After
 * that, the getters only return the stored fields, so a fresh object is needed to see changes. The
 * derived checks compare the usage against the limit, with 0xFFFFFFFF meaning unlimited. The fixed
 * message getters return entries from the strings table filled in by the static block.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.key.KeyLicenseInfo;
import com.dalralin.util.key.ProductCodeFormatter;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class LicenseKeyStatus implements Serializable
{
    /**
     * Changing this version breaks deserialization of instances serialized with the current value.
     */
    private static final long serialVersionUID = 2L;

    /**
     * This is a fixed initial value that the constructor never overwrites, so every instance
     * reports the same key version.
     */
    private long keyVersion = 65792L;
    private UUID productKey;
    private boolean keyFileExists;
    private boolean keyOK;
    private String  lastErrorMsg;

    private boolean isMeteredBilling;
    private boolean isMeteredBillingStatusOK;
    private boolean maxDiskUsageReportFailuresExceeded;
    private long diskUsage;
    private long diskUsageLimit;
    private boolean isTimeLimited;
    private boolean isExpired;
    private Date expireDate;
    private boolean maxTimeLimitFailuresExceeded;

    private boolean isPooledLicense;
    private boolean isPooledLicenseStatusOK;
    private boolean maxPooledLicenseReportFailuresExceeded;
    private String pooledLicenseReportLastErrMsg;

    private String installedProductCodeString;
    private String  licensedProductCodeString;
    private boolean productOK;
    private boolean canRun;
    private boolean diskUsageApplies;
    private List warnings;
    private static final String[] strings;

    /**
     * All state is copied here in one pass; each flag from the LicenseManager is stored exactly as
     * the call on its right returns it, and the getters below hand it back unchanged.
     */
    public LicenseKeyStatus() {
        KeyLicenseInfo kli = KeyLicenseInfo.getInstance();
        this.productKey = kli.getProductKey();
        this.keyFileExists = kli.keyFileExists();
        this.keyOK = kli.isKeyOK();
        this.warnings = kli.getWarnings();
        this.lastErrorMsg = kli.getLastErrorMsg();
        this.isTimeLimited = kli.isTimeLimited();
        this.licensedProductCodeString = ProductCodeFormatter.formatCode(kli.getLicensedProductCode());
        this.isMeteredBilling = kli.isMeteredBilling();
        this.isPooledLicense = kli.isPooledLicense();

        com.dalralin.backup.server.LicenseManager lm = com.dalralin.backup.server.LicenseManager.getInstance();
        this.isExpired = lm.isTrialValid();
        this.expireDate = lm.getTrialDate();
        this.maxTimeLimitFailuresExceeded = lm.isTrialActive();

        this.isMeteredBillingStatusOK = lm.isKeyMissing();
        this.maxDiskUsageReportFailuresExceeded = lm.isLicensed();
        this.diskUsageLimit = lm.getVolumeLimit();

        this.isPooledLicenseStatusOK = lm.isMaintenanceCurrent();
        this.maxPooledLicenseReportFailuresExceeded = lm.isMaintenanceValid();
        this.pooledLicenseReportLastErrMsg = lm.getMaintenanceText();
        this.canRun = lm.isValid();
        this.installedProductCodeString = ProductCodeFormatter.formatCode(BUServer.getInstalledProductCode());
        this.productOK = lm.verifyKeyMatch();

        try {
            // If the volume sum fails with an OMException, diskUsage becomes -1 instead of the
            // exception being raised, so the status can still be built.
            this.diskUsage = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doSumDiskUsageAllVolumes();
        }
        catch (OMException e) {
            this.diskUsage = -1;
        }
        // This uses the same server-type check that LicenseFeatureStatusFactory uses before
        // building any feature status.
        this.diskUsageApplies = ((BUServer.isType0Allowed()) || (BUServer.isType1Allowed()));
    }

    public long getKeyVersion() {
        return keyVersion;
    }

    public UUID getProductKey() {
        return productKey;
    }

    public boolean keyFileExists() {
        return keyFileExists;
    }

    public boolean keyOK() {
        return keyOK;
    }

    public List getWarnings() {
        return warnings;
    }

    public String getLastErrorMsg() {
        return lastErrorMsg;
    }

    public boolean isTimeLimited() {
        return isTimeLimited;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public boolean maxTimeLimitFailuresExceeded() {
        return maxTimeLimitFailuresExceeded;
    }

    /**
     * The message getters return a fixed entry from the strings table whatever the current state
     * is, so callers should check the matching flag first.
     */
    public String getMaxTimeLimitFailuresExceededMsg() {
        return strings[4];
    }

    public String getInstalledProductCodeString() {
        return installedProductCodeString;
    }

    public String getLicensedProductCodeString() {
        return licensedProductCodeString;
    }

    public boolean isProductOK() {
        return productOK;
    }

    public boolean canRun() {
        return canRun;
    }

    public boolean isMeteredBilling() {
        return isMeteredBilling;
    }

    public boolean isMeteredBillingStatusOK() {
        return isMeteredBillingStatusOK;
    }

    public boolean maxDiskUsageReportFailuresExceeded() {
        return maxDiskUsageReportFailuresExceeded;
    }

    public String getMaxDiskUsageReportFailuresExceededMsg() {
        return strings[1];
    }

    public String getMeteredBillingNotSupportedMsg() {
        return strings[2];
    }

    public String getMaxPooledLicenseReportFailuresExceededMsg() {
        return strings[3];
    }

    public boolean isPooledLicense() {
        return isPooledLicense;
    }

    public boolean isPooledLicenseStatusOK() {
        return isPooledLicenseStatusOK;
    }

    public String getPooledLicenseReportLastErrMsg() {
        return pooledLicenseReportLastErrMsg;
    }

    public boolean maxPooledLicenseReportFailuresExceeded() {
        return maxPooledLicenseReportFailuresExceeded;
    }

    public long getDiskUsage() {
        return diskUsage;
    }

    public String getDiskUsageString() {
        return Quota.getFriendlyDiskString(diskUsage);
    }

    public boolean isDiskUsageLimited() {
        // The constant 0xFFFFFFFF marks no disk limit; any other value, including 0, counts as a
        // limit.
        return diskUsageLimit != 0xffffffffL;
    }

    public long getDiskUsageLimit() {
        return diskUsageLimit;
    }

    public String getDiskUsageLimitString() {
        // When there is no limit, this returns the fixed text in strings[0] instead of formatting
        // the sentinel as a byte size.
        if (diskUsageLimit == 0xffffffffL) {
            return strings[0];
        }
        return Quota.getFriendlyDiskString(diskUsageLimit);
    }

    public boolean isDiskUsageOK() {
        // The check is a strict less-than. For example, with a limit of 100, a usage of 99 is OK
        // and 100 is not; a usage of -1 from a failed sum always counts as OK.
        return ((!isDiskUsageLimited()) || (diskUsage < diskUsageLimit));
    }

    public boolean getDiskUsageApplies() {
        return diskUsageApplies;
    }

    public String toString(){
    	// This lists every field through reflection, so new fields appear in the output without
    	// any change here.
    	return ToStringBuilder.reflectionToString(this);
    }

    // Decodes the obfuscated string constants of this class.
    static {
        // The step order is -1 into strings[0], then 0 to 3 into strings[1] to strings[4], and
        // step 3 ends the loop; each pass applies the same five-key, position-based XOR used in
        // the other classes.
        String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int step = -1;
        decode: while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int checkBounds;
            if (length == 1) {
                checkBounds = 0;
            } else {
                checkBounds = 1;
            }
            while (true) {
                if (checkBounds == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 40;
                                break;
                            case 1:
                                key = 59;
                                break;
                            case 2:
                                key = 82;
                                break;
                            case 3:
                                key = 35;
                                break;
                            default:
                                key = 98;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    checkBounds = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (currentStep) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                checkBounds = 0;
            }
        }
        strings = decoded;
    }
}
