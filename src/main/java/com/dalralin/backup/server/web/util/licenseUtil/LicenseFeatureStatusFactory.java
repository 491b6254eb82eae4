/*
 * Collects LicenseFeatureStatus objects for the license page. Limit features get their value and
 * used count from the LicenseManager singleton. Value features hold only an enabled flag converted
 * by Feature.valueOf. Three more statuses are built from the manager's record, tracked-host and
 * cloud settings.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;

import java.util.ArrayList;
import java.util.Collection;

public class LicenseFeatureStatusFactory {
    public static final long baseFeatureIds[] = {
        3974883046L, 3974883053L
    };
    public static final long extraFeatureIds[] = {
        3974883049L
    };
    
    public static Collection createFeatureStatuses() throws KeyException{
        // When debug is on, each of the two loops breaks after its first ID, so the list holds 1 +
        // 1 + 3 = 5 entries instead of the 2 + 1 + 3 = 6 it holds otherwise.
        boolean debugEnabled = LicenseActivation.debugEnabled;
        ArrayList<LicenseFeatureStatus> licenseFeatureStatusList = new ArrayList<LicenseFeatureStatus>();
        // If neither server type is allowed, no manager call is made and an empty list is
        // returned.
        if(BUServer.isType1Allowed()||BUServer.isType0Allowed()){
            for(long featureId : baseFeatureIds){
                licenseFeatureStatusList.add(createLimitStatus(featureId));
                if( debugEnabled ){ break; }
            }
            for(long featureId : extraFeatureIds){
                licenseFeatureStatusList.add(createValueStatus(featureId));
                if( debugEnabled ){ break; }
            }
            licenseFeatureStatusList.add(new LicenseFeatureStatus(
                3974883050L,
                com.dalralin.backup.server.LicenseManager.getInstance().getRecordLimit(),
                com.dalralin.backup.server.LicenseManager.getInstance().countFlaggedHosts() ));
            licenseFeatureStatusList.add(new LicenseFeatureStatus(
                3974883055L,
                com.dalralin.backup.server.LicenseManager.getInstance().getTrackedLimit(),
                com.dalralin.backup.server.LicenseManager.getInstance().countTrackedHosts() ));
            licenseFeatureStatusList.add(new LicenseFeatureStatus(
                3974883054L,
                Feature.valueOf(com.dalralin.backup.server.LicenseManager.getInstance().isCloudEnabled()),
                0 ));
        }
        return licenseFeatureStatusList;
    }
    
    public static LicenseFeatureStatus createLimitStatus(long feature)
        throws KeyException 
    {
        com.dalralin.backup.server.LicenseManager lm = com.dalralin.backup.server.LicenseManager.getInstance();
        LicenseFeatureStatus fs = new LicenseFeatureStatus(feature);
        fs.setValue(lm.getLimit(feature));
        fs.setUsed(lm.countHostsByFeature(feature));
        return fs;
    }
    
    public static LicenseFeatureStatus createValueStatus(long feature)
        throws KeyException
    {
        LicenseFeatureStatus fs = new LicenseFeatureStatus(feature);
        // The used count is left at 0, so only the enabled flag, converted to a value by Feature,
        // is carried in this status.
        fs.setValue(Feature.valueOf(com.dalralin.backup.server.LicenseManager.getInstance().isFeatureEnabled(feature)));         
        return fs;
    }
}
