/*
 * Declares the client's server operations as one contract: sign-in and contract loading,
 * configuration edits, vehicle commands, events and notifications, trips and driving statistics.
 * Most methods take either a session token string or a Contract. Every method except getReadEvents
 * and getUnreadEvents declares CobraNetworkException, so callers handle failures through that one
 * type and its codes. Many statistics calls return a raw JSONObject rather than model objects,
 * which leaves field access to the caller.
 */
package com.tordefen.mobile.cobraserverlibrary;

import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface RestProtocol {

	JSONObject getSMICustomerInfos(String token) throws CobraNetworkException;

	/**
	 * The load, add, update and delete configuration methods all return List<Configuration>;
	 * delete identifies the entry by an int id, while add and update pass a whole Configuration.
	 */
	List<Configuration> loadConfigurations(String token) throws CobraNetworkException;

	/**
	 * page selects one page of events, and EventsList is the page container; the numbering base is
	 * set by the implementation.
	 */
	EventsList loadDeviceEvents(Contract contract, int page) throws CobraNetworkException;

	List<Configuration> updateConfiguration(String token, Configuration config) throws CobraNetworkException;

	void loadContractDetails(User user, Contract contract) throws CobraNetworkException;

	/**
	 * Returns void, unlike loadUserContracts, which hands back the list.
	 */
	void loadContractsAsync() throws CobraNetworkException;

	JSONObject getMinAppVersion() throws CobraNetworkException;

	List<Configuration> addConfiguration(String token, Configuration config) throws CobraNetworkException;

	Integer getSMSCredit(String token) throws CobraNetworkException;

	/**
	 * Declares no checked exception, so an implementation cannot report failures here through
	 * CobraNetworkException.
	 */
	NotificationListItem[] getReadEvents(Contract contract);

	NotificationListItem[] getUnreadEvents(Contract contract);

	JSONObject forgotPassword(String userName, String tenant, String language, String appKey) throws CobraNetworkException;

	JSONObject forgotPasswordSMI(String imei, String phoneNumber) throws CobraNetworkException;

	boolean changePwd(String token, String oldPwd, String newPwd) throws CobraNetworkException;

	void deleteServerCommand(String commandId) throws CobraNetworkException;

	CommandStatus checkCommandStatus(String commandId) throws CobraNetworkException;

	ServerCommand getFirstCommand(String deviceId) throws CobraNetworkException;

	/**
	 * Batch form of updateEventStatus that applies one read flag to several ids.
	 */
	void updateEventsStatus(List<String> eventIds, boolean isRead) throws CobraNetworkException;

	void updateEventStatus(String eventId, boolean isRead) throws CobraNetworkException;

	/**
	 * These notification methods take a list of device ids, so one call covers several devices for
	 * the same token.
	 */
	void registerForNotifications(List<String> deviceId, String token, String registrationId) throws CobraNetworkException;

	void enableNotifications(List<String> deviceId, String token) throws CobraNetworkException;

	void disableNotifications(List<String> deviceId, String token) throws CobraNetworkException;

	List<Trip> getDeviceTripsAM(String token, Date activeFrom, Date activeTo) throws CobraNetworkException;

	/**
	 * Dates here are strings whose format the implementation defines, unlike getDeviceTripsAM,
	 * which takes Date objects.
	 */
	JSONObject getTripTracks(String token, String deviceId, String dateFrom,
			String dateTo, int tripId, int page, int maxZoomLevel, int limit) throws CobraNetworkException;

	/**
	 * The vehicle command methods take a Contract and return CommandStatus, the same type
	 * checkCommandStatus returns for a command id.
	 */
	CommandStatus setEngineLock(Contract contract, boolean unlock)
			throws CobraNetworkException;

	CommandStatus setSystemArmed(Contract contract, boolean armed)
			throws CobraNetworkException;

	/**
	 * Timed modes pass the end of the active period as activeTo; setProtectionMode and
	 * setTransportMode follow the same form.
	 */
	CommandStatus setGarageMode(Contract contract, Date activeTo)
			throws CobraNetworkException;

	CommandStatus setGeofence(Contract contract, GeoFence fence)
			throws CobraNetworkException;

	CommandStatus setDissuasionSequence(Contract contract, boolean enable)
			throws CobraNetworkException;

	/**
	 * Pairs a double limit with an int tolerance; the units are set by the implementation.
	 */
	CommandStatus setSpeedLimit(Contract contract, double speedLimit,
			int tolerance) throws CobraNetworkException;

	List<Contract> loadUserContracts(boolean forceRefresh, boolean filtered) throws CobraNetworkException;

	User loginUser(String username, String password, boolean filtered) throws CobraNetworkException;


	GPSPositionInfo getLastDeviceGPSPosition(Contract contract,
			boolean fromCache, long trip_id) throws CobraNetworkException;

	List<TripEvent> getTripDetails(String token, int tripId)
			throws CobraNetworkException;

	List<Trip> getDeviceTrips(String token, Integer deviceId)
			throws CobraNetworkException;

	List<Trip> getIncompleteTripDetails(String token)
			throws CobraNetworkException;

	CommandStatus setSpecialModes(Contract contract)
			throws CobraNetworkException;

	List<Trip> getSMITrips(String token, String dateFrom, String dateTo, String deviceId) throws CobraNetworkException;

	List<TripEvent> getSMITripDetails(String token, String dateFrom,
			String dateTo, String deviceId, int tripId)
			throws CobraNetworkException;

	JSONObject getDailyMileage(String token, String dateFrom, String dateTo, String deviceId) throws CobraNetworkException;

	JSONObject getMonthlyMileage(String token, String deviceId) throws CobraNetworkException;

	JSONObject getRoadTypeDayPart(String token, String dateFrom, String dateTo, String deviceId) throws CobraNetworkException;

	public JSONObject getRoadType(String token, String dateFrom, String dateTo, String deviceId) throws CobraNetworkException;

	JSONObject getJourneyDistribution(String token, String dateFrom, String dateTo, String deviceId) throws CobraNetworkException;

	JSONObject getTripStatistics(final String token, final String dateFrom, final String dateTo, String deviceId, final int tripId) throws CobraNetworkException;

	JSONObject getMonthlyPolicyScores(String token, String deviceId) throws CobraNetworkException;

	JSONObject getWeeklyScore(String token, String deviceId) throws CobraNetworkException;

	/**
	 * Returns a HashMap<String, Object> rather than a model, so callers must cast each value by
	 * key.
	 */
	HashMap<String, Object> getSMITripDetailsHertz(String token,
			String dateFrom, String dateTo, String deviceId, int tripId, int page) throws CobraNetworkException;

	CommandStatus setProtectionMode(Contract contract, Date activeTo) throws CobraNetworkException;

	CommandStatus setTransportMode(Contract contract, Date activeTo) throws CobraNetworkException;

	List<Configuration> deleteConfiguration(String token, int id) throws CobraNetworkException;

}
