/*
 * Builds a VolumesFilter for a volume listing from the request parameters of a WebContext. The
 * constructor only captures the context's parameter and error tables. getVolumesFilter builds the
 * filter on first use through validateVolumesFilter and returns the cached instance after that. A
 * storage pool can be given either as a UUID or as a pool name; a name is resolved through the
 * storage pool peer client, and a failed lookup becomes a WebException. The parameter names are
 * public constants assigned in the static initializer.
 */
package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import org.apache.log4j.Logger;

public class VolumesFilterValidator {

    private static Logger logger = Logger.getLogger(VolumesFilterValidator.class.getName());

	private VolumesFilter volumesFilter;
	private Volume volume;
	private Parameters params;
	private Errortable errors;
	private WebContext data;
	
	/**
	 * These five parameter names and the two-entry strings table get their values only in the
	 * static block below, which assigns each of them during class initialization.
	 */
	public static final String VOLUME_NAME_FILTER_PARAM_NAME;
	public static final String STORAGE_POOL_NAME_FILTER_PARAM_NAME;
	public static final String CP_MODULE_ENABLED_FILTER_PARAM_NAME;
	public static final String ORDER_BY_COL_PARAM_NAME;
	public static final String ORDER_BY_DIR_PARAM_NAME;
	private static final String[] strings;

    // Decodes the obfuscated string constants of this class.
    static {
        // Each pass of the labeled loop turns the current character array into an interned string,
        // and the step value decides where it goes: steps 1 to 5 fill the order-direction,
        // module-flag, storage-pool, order-column and volume-name names in that order, step -1
        // fills strings[0], and step 0 fills strings[1] and leaves the loop.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int step = 1;
        String volumeNameParam = null;
        String storagePoolNameParam = null;
        String cpModuleEnabledParam = null;
        String orderByColParam = null;
        String orderByDirParam = null;
        decode: while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int checkBounds;
            // A one-character array goes straight to the character transform; any other length
            // first checks whether pos has already reached the end.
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
                        // Each character is XORed with one of five keys chosen by its position
                        // modulo 5; because any non-zero limit breaks out at once, the inner loop
                        // handles one character per pass.
                        switch (pos % 5) {
                            case 0:
                                key = 71;
                                break;
                            case 1:
                                key = 59;
                                break;
                            case 2:
                                key = 66;
                                break;
                            case 3:
                                key = 120;
                                break;
                            default:
                                key = 37;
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
                            break decode;
                        case 1:
                            orderByDirParam = value;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            cpModuleEnabledParam = value;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            storagePoolNameParam = value;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            orderByColParam = value;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            volumeNameParam = value;
                            encoded = "";
                            step = -1;
                            continue decode;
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
        ORDER_BY_DIR_PARAM_NAME = orderByDirParam;
        CP_MODULE_ENABLED_FILTER_PARAM_NAME = cpModuleEnabledParam;
        STORAGE_POOL_NAME_FILTER_PARAM_NAME = storagePoolNameParam;
        ORDER_BY_COL_PARAM_NAME = orderByColParam;
        VOLUME_NAME_FILTER_PARAM_NAME = volumeNameParam;
        strings = decoded;
    }
	
	/**
	 * The filter itself is not built here, so a new validator holds no filter until
	 * validateVolumesFilter or getVolumesFilter runs.
	 */
	public VolumesFilterValidator(Volume volume, WebContext data){
		this.volume = volume;
		this.data = data;
		this.params = data.getParameters();
		this.errors = data.getErrors();
	}
	
	public void validateVolumesFilter()throws WebException{
		// The new filter is stored before any parameter is read, so the field is non-null even
		// when a storage pool lookup below throws.
		volumesFilter = new VolumesFilter();
		
		volumesFilter.setCpModuleEnabled( params.getBoolean(CP_MODULE_ENABLED_FILTER_PARAM_NAME) );
        // The flag counts as in use whenever the parameter is present at all, whatever its value;
        // an absent parameter leaves it false.
        volumesFilter.setUseCpModuleEnabled( params.getString(CP_MODULE_ENABLED_FILTER_PARAM_NAME, null) != null ? true : false );
		volumesFilter.setVolumeName(params.getString(VOLUME_NAME_FILTER_PARAM_NAME, null));
		String spName = params.getString(STORAGE_POOL_NAME_FILTER_PARAM_NAME, null);
		UUID spId = null;
		if( spName != null ){
			try{
				// A value that parses as a UUID is used directly as the pool ID with no lookup;
				// only a format error falls through to resolving the text as a pool name.
				spId = UUID.fromString(spName);
			}catch(UUIDFormatException e){
				try {
					// An OMException is wrapped with the message in strings[1] and an
					// OMNotFoundException with strings[0], and in both cases the original
					// exception is kept as the cause.
					spId = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByStoragePoolName(spName).getStoragePoolID();
				} catch (OMException e1) {
					throw new WebException(strings[1], e1);
				} catch (OMNotFoundException e1) {
					throw new WebException(strings[0], e1);
				}
			}
		}
		// Stays null when no storage pool parameter was sent.
		volumesFilter.setStoragePoolID( spId );
		// Both ordering values fall back to 0 when their parameter is absent.
		volumesFilter.setOrderByCol(params.getInt(ORDER_BY_COL_PARAM_NAME, 0));
		volumesFilter.setOrderByDir(params.getInt(ORDER_BY_DIR_PARAM_NAME, 0));
		
	}
	
	/**
	 * Builds the filter on the first call and reuses it afterwards, so later parameter changes are
	 * not picked up; calling validateVolumesFilter directly rebuilds it.
	 */
	public VolumesFilter getVolumesFilter() throws WebException{
		if( volumesFilter == null ){
			validateVolumesFilter();
		}		
		return volumesFilter;
	}
}
