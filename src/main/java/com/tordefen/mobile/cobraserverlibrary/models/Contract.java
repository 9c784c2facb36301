/*
 * Holds the state of one device contract as a serializable model: customer and provider details,
 * device readings, special-mode timers, a geofence zone, privileges and a list of analytic
 * sub-contracts. Most fields are public and set from outside; setAnalyticContracts and
 * fillGPSInfoFromDeviceData build their parts from JSON replies. Privilege checks feed the two
 * self-install tests. getAnalyticContractNumber chooses between a sub-contract key and
 * contractNumber, depending on a flag on the library singleton. Identity is contractId alone,
 * through equals and hashCode.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary.APP_PRIVILEGE;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary.DEVICETYPE;
import com.tordefen.mobile.cobraserverlibrary.Utils;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contract implements Serializable {

    private static final long serialVersionUID = 1L;
    
    public Contract() { }
    
    /**
     * Sets only the id; every other field keeps its initializer or Java default.
     */
    public Contract(String contractId) {
        this.contractId = contractId;
    }
    
    public String contractId;
    public String deviceId;
    public String serialNumber;
    public String contractNumber;
    public String pinCode;
    public String deviceStatus;
    public String customerFirstName;
    public String customerLastName;
    public String serviceProviderName;
    public String serviceProviderCode;
    public Assistance assistance;
    public Date expirationDate;
    public Date activationDate;
    public String countryOfService;
    public boolean isUnderTheft = false;
    public boolean isUnderPrivacy;
    
    public Date privacyDate;
    public Date theftDate;
    
    public CarAsset asset;
    public String breakdownPhone;
    public String SOCEmail;
    
    public String SOCPhone;
    /**
     * Gson reads and writes this field under the JSON key customerService.
     */
    @SerializedName("customerService")
    public String customerServicePhone;
    public String emergencyPhone;
    public ArrayList<Event> lastEvents;
    
    public String contractType;
    
    public Date forceUnsetModeExp;
    
    public boolean systemArmed;
    public Date systemRearmExpireTime;
    
    /**
     * These timestamps start at construction time rather than null.
     */
    public Date deviceDataDate = new Date();
    public Date engineStatusUpdateDate = new Date();
    public boolean engineStatus;
    public String productCode;
    public ConstraintList constraintList;
    public double vehicleMileage;
    public Date mileageStatusDate = new Date();
    public double vehicleBatteryValue;
    public double backupBatteryValue;
    public double gsmSignalLevel;
    public boolean geofenceActive;
    public Date garageModeExp;
    public Date transportModeExp;
    public String zone1Type;
    public double zone1Lat1;
    public double zone1Lon1;
    public double zone1Lat2;
    public double zone1Lon2;
    public String zoneDefinitionExp;
    public boolean engineLockActive;
    public Date engineLockStatusDate = new Date();
    public boolean garageModeActive;
    /**
     * Durations are in milliseconds: 60 * 60 * 1000 = 3,600,000, one hour.
     */
    public long garageModeDuration = 60 * 60 * 1000;
    public long garageModeMinDuration;
    public boolean transportModeActive;
    public long transportModeDuration = 60 * 60 * 1000;
    public long transportModeMinDuration;
    public Date specialModeStatusDate = new Date();
    
    public boolean protectionDeactivationActive;
    public boolean protectionDeactivationAvailable = true;
    public long protectionDeactivationDuration = 60 * 60 * 1000;
    public long protectionDeactivationMinDuration;
    
    
    public double speedLimitSpeed = 0;
    
    public boolean speedLimitActive;
    public Date speedLimitStatusDate;
    public Date speedStatusDate;
    
    /**
     * Gson maps this field to the JSON key zone1StatusDate.
     */
    @SerializedName("zone1StatusDate")
    public Date geoFenceStatusDate = new Date();
    public Date lastUpdateDate = new Date();
    public boolean notificationsActive = true;
    /**
     * Starts empty; setAnalyticContracts replaces the whole list instead of appending to it.
     */
    public ArrayList<AnalyticContract> analyticContracts = new ArrayList<AnalyticContract>();
    
    /**
     * Builds a fresh list and swaps it in at the end, so a null array leaves the contract with an
     * empty list. Each value is read with getString inside its own try, so a missing key leaves
     * only that value as an empty string.
     */
    public void setAnalyticContracts (JSONArray vGroups)
    {
    	ArrayList<AnalyticContract> analyticContract = new ArrayList<AnalyticContract>();

        if (vGroups == null)
        {
        	this.analyticContracts = analyticContract;
        	return;
        }
        
        for (int i=0; i < vGroups.length(); i++)
        {
            // A non-object element yields null here; each getString below then throws inside its
            // try, every value stays empty, and the entry is dropped.
            JSONObject vGroup = vGroups.optJSONObject(i);
            
            String contractKey = "";
            try
            {
                contractKey =  vGroup.getString("vodafoneContractKey");
            }
            catch (Exception e)
            {
                
            }
            
            String productCode =  "";
            try
            {
            	productCode =  vGroup.getString("serviceProfileCode");
            }
            catch (Exception e)
            {
            	
            }

            String contractCode =  "";
            try
            {
                contractCode = vGroup.getString("serviceProviderCode");
            }
            catch (Exception e)
            {
                
            }
            
            // The product description wins, and the profile description is used only when the
            // product one is missing or empty; for example, product "" and profile "Basic" give
            // "Basic".
            String description = "";
            try
            {
            	description = vGroup.getString("serviceProductDescription");
            }
            catch (Exception e)
            {
            	
            }

            String description2 = "";
            try
            {
            	description2 = vGroup.getString("serviceProfileDescription");
            }
            catch (Exception e)
            {
            	
            }
            if (description.isEmpty())
            	description = description2;
            
            AnalyticContract aContract = new AnalyticContract(contractKey,productCode,contractCode,description);
            // Groups without a key are dropped, so indexes into the list count only keyed entries.
            if (!contractKey.isEmpty()) {
            	analyticContract.add(aContract);	
            }        	
        }
        
        this.analyticContracts = analyticContract;
    }
    
    /**
     * Compares the enum's toString against each privilege string, ignoring case; returns false
     * when the list or its array is null.
     */
    public boolean hasPrivilege(APP_PRIVILEGE priv)
    {
    	if (this.privilegeList == null || this.privilegeList.privileges == null)
    		return false;
    	
        for (String privilegeListStr : this.privilegeList.privileges)
        {
        	if (privilegeListStr.equalsIgnoreCase(priv.toString())) {
        		return true;
        	}
        }
        return false;
    }
    
    /**
     * A pinCode of exactly four characters selects OBD; any other length, or null, selects SCD.
     */
    public CobraServerLibrary.DEVICETYPE getDeviceType()
    {
    	if (pinCode != null && pinCode.length() == 4)
    	{
    		return DEVICETYPE.DEVICE_TYPE_OBD;
    	}
    	
    	return DEVICETYPE.DEVICE_TYPE_SCD;
    }
    
    
    /**
     * True only for the four listed product codes, and among those only when contractType names a
     * self-install type or the self-install privilege is granted.
     */
    public boolean isOBDEAutoInstall() {
        
    	if ("2031".equals(productCode) ||
                "2033".equals(productCode) ||
                "2035".equals(productCode) ||
                "2037".equals(productCode)) {
    	
	        if ("OBD-E_Self-Install".equalsIgnoreCase(contractType) || 
	        		"DEMO_OBD-E_Self-Install".equals(contractType) || 
	        		"OBD-E_Self-Install".equals(contractType))
	            return true;
	        
	       	if (hasPrivilege(APP_PRIVILEGE.MOB_SELF_INSTALL)) {
	       		return true;
	       	}
    	}
        return false;
    }
    
    /**
     * Falls back to contractNumber when the singleton flag is off, when the list is null or empty,
     * or when index is out of range. For example, with two entries, index 1 returns the second key
     * and index 2 returns contractNumber.
     */
    public String getAnalyticContractNumber(int index) {
    	if (!CobraServerLibrary.getInstance().useAnalyticContracts)
    		return contractNumber;
    	
    	if (analyticContracts == null || analyticContracts.isEmpty() )
    		return contractNumber;
    	
    	if (index >= 0 && index < analyticContracts.size()) {
    		return analyticContracts.get(index).vodafoneContractKey;
    	}
    	else {
    		return contractNumber;
    	}
    }
    
    /**
     * Needs both conditions: one of the two product codes and the self-install privilege.
     */
    public boolean isBFDAutoInstall() {
		return ("2510".equals(productCode) || "2515".equals(productCode)) && hasPrivilege(APP_PRIVILEGE.MOB_SELF_INSTALL); 
    }
    
    
    public GeoFence currentGeoFence;
    public boolean dissuasionSequence;
	public List<Configuration> configurations;
    public PropertyList propertyGroupList;
    public GPSPositionInfo gpsPositionInfo;
    
    /**
     * Replaces gpsPositionInfo on each call. optDouble yields NaN for a missing coordinate or
     * speed. gpsDate keeps its construction-time default when GPSDate is absent, empty or
     * unparsable.
     */
    public void fillGPSInfoFromDeviceData(JSONObject deviceData) {
    	gpsPositionInfo = new GPSPositionInfo();
    	gpsPositionInfo.latitude = deviceData.optDouble("GPSLatitude");
    	gpsPositionInfo.longitude = deviceData.optDouble("GPSLongitude");
    	gpsPositionInfo.speed = deviceData.optDouble("GPSSpeed");
	    try {
			String d = deviceData.optString("GPSDate",null);
			if (d!=null && d.length() > 0) gpsPositionInfo.gpsDate = Utils.dateFormatter.parse(d);
		} catch (ParseException e) {
		}
	    // The debug log fires only for explicit zeros, since NaN never equals 0.
	    if (gpsPositionInfo.latitude == 0 && gpsPositionInfo.longitude == 0) Logger.debug("Gps info are null in device data");
    }
    
    public int SMSCountAvailable = -1;
    public PrivilegeList privilegeList;
    PackageList packageList;
    
    /**
     * Works out to 31 + contractId.hashCode(), or 31 for a null id, which matches equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((contractId == null) ? 0 : contractId.hashCode());
        return result;
    }
    
    /**
     * Requires the same runtime class and equal contractId; two contracts with null ids are equal.
     */
    @Override
    public boolean equals(
        Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Contract other = (Contract)obj;
        if (contractId == null)
        {
            if (other.contractId != null) return false;
        }
        else if (!contractId.equals(other.contractId)) return false;
        return true;
    }
}
