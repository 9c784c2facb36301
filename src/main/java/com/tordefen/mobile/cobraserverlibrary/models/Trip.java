/*
 * Holds one trip's data: id, start and stop dates and positions, addresses, running and idle time,
 * distances by road type, speed figures, a fuel estimate, KPIs, an overall score and the trip's
 * events. A trip with no stop date counts as incomplete, and this decides how its duration is
 * formatted. For an incomplete trip the duration is the time elapsed since the start; for a
 * complete one it is the stored runningTime. Boxed speed fields and the position flags stay null
 * until set, and their getters turn null into fixed defaults. isSameTo compares two trips by
 * completion state, by id and by their events in order.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.shared.logger.Logger;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Trip implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private long tripId;
	private Date startDate = null;
    /**
     * A null stopDate marks the trip as incomplete; see isIncomplete.
     */
    private Date stopDate = null;
    
    /**
     * Counted in seconds, as getCompleteTripDurationString splits it into hours, minutes and
     * seconds.
     */
    private int runningTime;
    private double distance;
    private double totalIdleTime;
    /** Totale distance driven after entering a tunnel, when GPS signal disappears */
    private double totalDistanceNoGps;
    
    /**
     * Boxed so an unset value stays null. The getters report null as -1.0 for averageSpeed and as
     * 0 for topSpeed and the three maximum speeds.
     */
    private Double averageSpeed;
    private Double maxSpeedUrban;
    private Double maxSpeedExtraUrban;
    private Double maxSpeedMotorway;
    
    private double totalDistanceUrban;
    private double totalDistanceExtraUrban;
    private double totalDistanceMotorway;
    
    
    private Double topSpeed = null;
    private double startLatitude; // WGS84
    private double startLongitude; // WGS84
    private double stopLatitude; // WGS84
    private double stopLongitude; // WGS84
    /**
     * Null means no explicit answer, so the matching getter falls back to checking the
     * coordinates.
     */
    private Boolean isStartPositionGoodForMap = null;
    private Boolean isStopPositionGoodForMap = null;
    private String startAddress = null;
    private String stopAddress = null;
    private double estimatedFuelConsumption; // litres
    private List<KPI> kpis = null;
    private OverallScore overallScore = null;
    private boolean hasTrip = false;
    
    /** List of events associated with the trip */
	private List<TripEvent> tripEvents = null;
	
	public List<KPI> getKpis() {
		return kpis;
	}

	public void setKpis(List<KPI> kpis) {
		this.kpis = kpis;
	}

	public OverallScore getOverallScore() {
		return overallScore;
	}

	public void setOverallScore(OverallScore overallScore) {
		this.overallScore = overallScore;
	}

	/**
	 * seconds is unboxed, so passing null throws NullPointerException.
	 */
	public String getTripDurationString(Boolean seconds) {
		if (isIncomplete())
			return getIncompleteTripDurationString(seconds);
		else
			return getCompleteTripDurationString(seconds);
	}
	
	public String getIncompleteTripDurationString(Boolean seconds) {
		if (startDate == null) {
			return seconds ? "00:00:00" : "00:00" ;
		}
		
		// Only the current instant is taken from this calendar, so its UTC zone has no effect on
		// the elapsed time.
		Calendar serverCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		 
		long millisStart = serverCal.getTime().getTime() - startDate.getTime();
		// Example: 3,725,000 ms elapsed gives hours 1, min 2 and sec 5, printed as "01:02:05" or
		// "01:02". Hours are not wrapped at 24, so a 26-hour trip shows 26.
		long hours = millisStart / (1000 * 60 * 60);
		long min = (millisStart / (1000 * 60))  % 60;
		long sec = (millisStart / 1000)  % 60;
		
		return seconds ? String.format("%02d:%02d:%02d", hours, min, sec) 
				: String.format("%02d:%02d", hours, min);
	}
	
	public String getCompleteTripDurationString(Boolean seconds) {
		// Example: a runningTime of 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted
		// as "01:02:05" or "01:02".
		long hours = runningTime / 3600;
		long minutes = (runningTime-(hours*3600)) / 60;
		long sec = (runningTime-(hours*3600)-(minutes*60));
		return seconds ? String.format("%02d:%02d:%02d", hours, minutes, sec) 
				: String.format("%02d:%02d", hours, minutes);
	}
	
	/**
     * Tells whether this Trip is an incomplete Trip
     * @return <code>true</code> if this Trip is not complete
     */
	public boolean isIncomplete() {
		return stopDate == null;
	}
	
	// Tells if the two Trip are the same. Only tracked items are compared.
	public boolean isSameTo(Trip otherTrip) {
		if (otherTrip == null) {
			return false;
		}
		
		// This check rejects only the case where the other trip is incomplete and this one is
		// complete; the reverse case goes on to the id check.
		if (otherTrip.isIncomplete() && !isIncomplete()) {
			// can't be the same!
			return false;
		}
		 
		if (tripId != otherTrip.getTripId()) {
			return false;
		}
		
		// Check tripEvents
		if (getTripEvents() == null && otherTrip.getTripEvents() != null) {
			// can't be the same!
			return false;
		}
		
		// At this point both event lists are null, because the previous check already returned
		// false when only this one was null.
		if (getTripEvents() == null) {
			return true;
		}
		
		if (otherTrip.getTripEvents() == null) {
			return false;
		}
		
		if (getTripEvents().size() != otherTrip.getTripEvents().size()) {
			return false;
		}
		
		try {
			// Events are compared pairwise by position, so the same events in a different order
			// make the trips differ.
			for (int i = 0; i < getTripEvents().size(); i++) {
				TripEvent te = getTripEvents().get(i);
				TripEvent ote = otherTrip.getTripEvents().get(i);
				
				if (!te.isSameTo(ote)) {
					return false;
				}
			}
		} catch (Exception e) {
			// If comparing events throws, the exception is logged, the loop stops and the method
			// goes on to return true.
			Logger.error("Trip", e, "Error while comparing two trips");
		}
		
		// should be the same
		return true;
	}
	
	public long getTripId() {
		return tripId;
	}

	public void setTripId(long tripId) {
		this.tripId = tripId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getStopDate() {
		return stopDate;
	}

	public void setStopDate(Date stopDate) {
		this.stopDate = stopDate;
	}

	public int getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(int runningTime) {
		this.runningTime = runningTime;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getAverageSpeed() {
		// An unset average is reported as -1.0, unlike the other speed getters, which report 0.
		if(averageSpeed == null)
			return -1.0;
		return averageSpeed;
	}

	/**
	 * Takes a primitive, so once set, averageSpeed cannot be cleared back to null; setTopSpeed
	 * takes a Double and can.
	 */
	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public double getTopSpeed() {
		if(topSpeed == null)
			return 0;
		return topSpeed;
	}

	public void setTopSpeed(Double topSpeed) {
		this.topSpeed = topSpeed;
	}

	public double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public double getStopLatitude() {
		return stopLatitude;
	}

	public void setStopLatitude(double stopLatitude) {
		this.stopLatitude = stopLatitude;
	}

	public double getStopLongitude() {
		return stopLongitude;
	}

	public void setStopLongitude(double stopLongitude) {
		this.stopLongitude = stopLongitude;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	public String getStopAddress() {
		return stopAddress;
	}

	public void setStopAddress(String stopAddress) {
		this.stopAddress = stopAddress;
	}

	public List<TripEvent> getTripEvents() {
		return tripEvents;
	}

	public void setTripEvents(List<TripEvent> tripEvents) {
		this.tripEvents = tripEvents;
	}

	public boolean isHasTrip() {
		return hasTrip;
	}

	public void setHasTrip(boolean hasTrip) {
		this.hasTrip = hasTrip;
	}

	public double getMaxSpeedUrban() {
		if(maxSpeedUrban == null)
			return 0;
		return maxSpeedUrban;
	}

	public void setMaxSpeedUrban(double maxSpeedUrban) {
		this.maxSpeedUrban = maxSpeedUrban;
	}

	public double getMaxSpeedExtraUrban() {
		if(maxSpeedExtraUrban == null)
			return 0;
		return maxSpeedExtraUrban;
	}

	public void setMaxSpeedExtraUrban(double maxSpeedExtraUrban) {
		this.maxSpeedExtraUrban = maxSpeedExtraUrban;
	}

	public double getMaxSpeedMotorway() {
		if(maxSpeedMotorway == null)
			return 0;
		return maxSpeedMotorway;
	}

	public void setMaxSpeedMotorway(double maxSpeedMotorway) {
		this.maxSpeedMotorway = maxSpeedMotorway;
	}

	public double getTotalIdleTime() {
		return totalIdleTime;
	}

	public void setTotalIdleTime(double totalIdleTime) {
		this.totalIdleTime = totalIdleTime;
	}

	public double getTotalDistanceNoGps() {
		return totalDistanceNoGps;
	}

	public void setTotalDistanceNoGps(double totalDistanceNoGps) {
		this.totalDistanceNoGps = totalDistanceNoGps;
	}

	public double getTotalDistanceUrban() {
		return totalDistanceUrban;
	}

	public void setTotalDistanceUrban(double totalDistanceUrban) {
		this.totalDistanceUrban = totalDistanceUrban;
	}

	public double getTotalDistanceExtraUrban() {
		return totalDistanceExtraUrban;
	}

	public void setTotalDistanceExtraUrban(double totalDistanceExtraUrban) {
		this.totalDistanceExtraUrban = totalDistanceExtraUrban;
	}

	public double getTotalDistanceMotorway() {
		return totalDistanceMotorway;
	}

	public void setTotalDistanceMotorway(double totalDistanceMotorway) {
		this.totalDistanceMotorway = totalDistanceMotorway;
	}

	public double getEstimatedFuelConsumption() {
		return estimatedFuelConsumption;
	}

	public void setEstimatedFuelConsumption(double EstimatedFuelConsumption) {
		this.estimatedFuelConsumption = EstimatedFuelConsumption;
	}

	public boolean getStartPositionGoodForMap()
	{
		if(isStartPositionGoodForMap == null)
		{
			// Casting truncates toward zero, so coordinates strictly between -1 and 1 count as 0.
			// Example: latitude 0.5 with longitude 0.9 gives false, while latitude 45.2 gives
			// true.
			if((int)startLatitude != 0 || (int)startLongitude != 0)
				return true;
			else
				return false;
		}
		
		// An explicitly set flag always takes precedence over the coordinate check.
		return isStartPositionGoodForMap;
	}

	public void setStartPositionGoodForMap(Boolean isStartPositionGoodForMap) {
		this.isStartPositionGoodForMap = isStartPositionGoodForMap;
	}

	public boolean getStopPositionGoodForMap()
	{
		if(isStopPositionGoodForMap == null)
		{
			// Same truncation rule as for the start position, applied to the stop coordinates.
			if((int)stopLatitude != 0 || (int)stopLongitude != 0)
				return true;
			else
				return false;
		}
		
		return isStopPositionGoodForMap;
	}

	public void setStopPositionGoodForMap(Boolean isStopPositionGoodForMap) {
		this.isStopPositionGoodForMap = isStopPositionGoodForMap;
	}
	
	
	
}
