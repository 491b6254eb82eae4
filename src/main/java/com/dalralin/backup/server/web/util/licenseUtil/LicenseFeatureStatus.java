/*
 * Reports one license feature as a licensed value against a used count. The limit checks go from
 * isUnlimited to isExceeded to isOK. The constant 0xFFFFFFFF in value means no limit. Naming, type
 * and value formatting are handed to Feature using the raw feature ID. toString joins these parts
 * with three separator strings that the static initializer fills in.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.util.key.Feature;

import java.io.Serializable;

public class LicenseFeatureStatus
implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * These fields are package-private, so classes in this package can read and write them without
     * going through the setters.
     */
    long feature;
    long value;
    long used;
    private static final String[] strings;
    
    /**
     * With this constructor, value and used stay 0 until their setters are called, so a status
     * with a later used count of 1 and no value set counts as exceeded.
     */
    public LicenseFeatureStatus(long feature)
    {
        this.feature = feature;
    }
    
    public LicenseFeatureStatus(long feature, long value, long used)
    {
        this(feature);
        this.setValue(value);
        this.setUsed(used);
    }
    
    public long getUsed()
    {
        return used;
    }
    public void setUsed(long used) {
        this.used = used;
    }
    public long getValue() {
        return value;
    }
    public void setValue(long value) {
        this.value = value;
    }
    
    public long getFeature() {
        return feature;
    }
    
    public boolean isExceeded()
    {
        // Used must be strictly greater than the value. For example, value 10 and used 10 is not
        // exceeded, but used 11 is; if the value is 0xFFFFFFFF, no used count is ever exceeded.
        return !isUnlimited() && used > value;
    }
    
    public boolean isUnlimited()
    {
        // This is an exact match on the sentinel, so any other large value is still treated as a
        // real limit.
        return value == 0XFFFFFFFFL;
    }
    
    public boolean isBoolean()
    {
        return Feature.isBooleanFeature(feature);
    }

    public boolean isOK() 
    {
        return !isExceeded();
    }
    
    public String getName()
    {
        return Feature.featureToString(feature);
    }
    
    public String getValueAsString()
    {
        return Feature.valueToString(feature, value);
    }
    
    public String toString(){
    	// The output is the default object text, then strings[2] and the feature name, strings[1]
    	// and the used count, and strings[0] and the formatted value.
    	return super.toString() + "" + strings[2] + getName() + strings[1] + getUsed() + strings[0] + getValueAsString() + "";
    }

    // Decodes the obfuscated string constants of this class.
    static {
        // The step order is -1 into strings[0], then 0 into strings[1], then 1 into strings[2],
        // which ends the loop; each string uses the same five-key XOR pass as the other classes.
        String[] decoded = new String[3];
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
                                key = 81;
                                break;
                            case 1:
                                key = 95;
                                break;
                            case 2:
                                key = 10;
                                break;
                            case 3:
                                key = 3;
                                break;
                            default:
                                key = 20;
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
