/*
 * Tracks one trip through its states (Waiting, then InProgress and Paused in turn, ending in
 * Complete, or WaitingCanceled from Waiting) and gathers the figures a fare is computed from.
 * While InProgress, each location reading adds its time and distance to one of three speed bands.
 * A timer adds up the time the location provider reports itself inactive. A separate check records
 * the first point found outside the city area. Cost and the price summaries are delegated to a
 * CostCalculator, which reads these totals back through the getters.
 */
package ru.eltetix.taxa.services;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.Price;
import ru.eltetix.taxa.domain.Trip;
import ru.eltetix.taxa.location.ILocationListener;
import ru.eltetix.taxa.location.ILocationProvider;
import ru.eltetix.taxa.location.ILocationProviderStatus;
import ru.eltetix.taxa.location.LocationData;
import ru.eltetix.taxa.utils.Report;

public class TripImpl implements Trip {
	
	/**
	 * Readings whose accuracy value is 500 or more are dropped by sufficientAccuracy and count
	 * neither time nor distance.
	 */
	private static float maxAccuracyRange = 500;
	/**
	 * Moves shorter than this from the anchor point add zero path, so jitter around a standing
	 * point is not billed, while small steps still add up once they reach this distance.
	 */
	private static double minDistanceBetweenTwoPoints = 100;
	private static final long serialVersionUID = -3463571809176824212L;
	
	private ILocationProvider locationProvider = null;	
	private State state = State.Waiting;
	
	private boolean inCity = true;
	/**
	 * Filled only by Start; before that every band getter returns 0 and updateRangeData finds no
	 * band to add to.
	 */
	private Map<SpeedRange, SpeedRangeData> rangeDatas = new HashMap<SpeedRange, SpeedRangeData>();
	/**
	 * Raw milliseconds; getInactiveTime converts them to hours.
	 */
	private double inactiveTime = 0.0;
	
	private Date startTime = null;
	private Date completeTime = null;
	
	private LocationData lastLocation = null;
	private LocationData lastLocationForDistance = null;  // anchor point while moves stay below the minimum distance
	/**
	 * Set once, when inCity first turns false; only Start sets inCity back to true.
	 */
	private LocationData locationOutOfCity = null;
	
	private Order order = null;
	private Price price = null;
	
	private int waitingMinutes = 0;
	private Date estimatedEndWaitingTime = null;
	private Timer updateInactiveTimeTimer = null;
	
	private Report report = null;
		
	/**
	 * The order must not be null, since its sending time becomes the estimated end of waiting.
	 */
	public TripImpl(int waitingMinutes, Order order, Price price, ILocationProvider locationProvider) {
		startReport();
		this.order = order;
		this.price = price;
		logReport("ChangePrice", price == null ? "null" : price.toString());
		this.locationProvider = locationProvider;
		this.waitingMinutes = waitingMinutes;		
		this.state = State.Waiting;	
		logReport("ChangeState", state.name());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(order.getSendingTime());
		estimatedEndWaitingTime = calendar.getTime();
	}
	
		
	protected void startReport() {
	}
	
	protected void stopReport() {
		if (report != null) {
			report.close();
			report = null;
		}
	}
	
	/**
	 * Each entry also records the current cost, so every logged event runs the calculator.
	 */
	protected void logReport(String event, String message) {
		if (report == null) return;
		StringBuilder sb = new StringBuilder();
		sb.append(message);
		sb.append(String.format("; cost=%.2f", calculateCost()));
		report.Log(event, sb.toString());
	}
	
	/**
	 * Registered in Start and removed in Stop; while Paused it stays registered, but readings are
	 * ignored by the state check below.
	 */
	private ILocationListener locationListener = new ILocationListener() {
		
		@Override
		public void onStatusChanged(ILocationProviderStatus status) {
			logReport("LocationStatusChanged", String.format("active: %b; count: %d", status.getIsActive(), status.getSateliteCount()));
			applyLocationStatusChange(status);
		}
		
		@Override
		public void onLocationChanged(LocationData locationData) {
			if (inState(State.InProgress)) {
				logReport("LocationChanged", locationData.toString());
				updateRangeData(locationData);
				updateCityStatus(locationData);
			}
		}
	};
	
	public boolean inState(State... states) {
		for (int i = 0; i < states.length; i++)
			if (state == states[i]) return true;
		return false;	
	}
	
	/**
	 * Time is always measured from the last counted reading, while distance is measured from the
	 * anchor. Example: anchor A, B at 60 gives ds 0 and keeps A; C at 120 from A gives ds 120 and
	 * clears the anchor. The band is chosen by the converted speed: a raw speed of 5 becomes 18,
	 * which goes to Waiting if 18 is no more than the waiting speed, else to TrafficJam if no more
	 * than the jam speed, else to Movement.
	 */
	private void updateRangeData(LocationData locationData) {

		if (!sufficientAccuracy(locationData)) {
			Log.d("Trip", String.format("unsufficient accuracy of location %s", locationData));
			
			return;
		}
		
		// The first usable reading, including the first after a Pause, only sets the reference
		// points, so no time is counted across the gap.
		if (lastLocation == null) {
			lastLocation = locationData;
			lastLocationForDistance = locationData;
			Log.d("Trip", "new starting location");
			return;
		}
		
		// Without a price, lastLocation is not advanced, so the next priced reading's dt spans the
		// whole unpriced gap.
		if (getPrice() == null) 
			return;
		
		// fill data
		double dt = 0;
		double ds = 0;
		SpeedRangeData rangeData = null;
		
		LocationData locationForDistance = lastLocationForDistance != null ? lastLocationForDistance : lastLocation;
		ds = LocationData.distanceBetween(locationForDistance, locationData);
		if (ds < minDistanceBetweenTwoPoints) {
        	ds = 0;
        	// Once a short move is seen with no anchor, the previous reading becomes the anchor
        	// that later moves are measured from.
        	if (lastLocationForDistance == null)
        		lastLocationForDistance = lastLocation;
        } else {
        	lastLocationForDistance = null;
        }
		
		dt = LocationData.timeBetween(lastLocation, locationData);
		double speed = speedToUserSpeed(locationData.getSpeed());
		if (speed <= getPrice().getWaitingSpeed()) {
			// - waiting
			rangeData = rangeDatas.get(SpeedRange.Waiting);
		} else if (speed <= getPrice().getTrafficJamSpeed()) {
			// - trafic jam
			rangeData = rangeDatas.get(SpeedRange.TrafficJam);
		} else {
			// - moving 
			rangeData = rangeDatas.get(SpeedRange.Movement);
		}
		if (rangeData != null) {
			rangeData.Path += ds;
			rangeData.Time += dt;
		}		
		logReport("UpdateRangeData", 
		   	String.format("kms: %.2f %.2f %.2f hours: %.2f %.2f %.2f %.2f", 
		   			getPathInSpeedRange(SpeedRange.Waiting), 
		   			getPathInSpeedRange(SpeedRange.TrafficJam),
		   			getPathInSpeedRange(SpeedRange.Movement),
		   			getTimeInSpeedRange(SpeedRange.Waiting),
		   			getTimeInSpeedRange(SpeedRange.TrafficJam),
		   			getTimeInSpeedRange(SpeedRange.Movement),
		   			this.getInactiveTime()));
		// Advanced only after a reading is counted; rejected readings leave it in place.
		lastLocation = locationData;			
	}
	
	private boolean sufficientAccuracy(LocationData location) {
		if (location == null) return false;
		return (location.getAccuracy() < maxAccuracyRange);
	}
	
	private Date inactiveStartTime = null;
	
	/**
	 * Synchronized because the timer thread calls updateInactiveTime. Repeated inactive reports
	 * keep the first start time. An active report flushes the elapsed time before clearing the
	 * start.
	 */
	private synchronized void applyLocationStatusChange(ILocationProviderStatus status) {
		if (!status.getIsActive())
		{
			if (inactiveStartTime == null)
				inactiveStartTime = Calendar.getInstance().getTime();
		} else {	
			updateInactiveTime();
			inactiveStartTime = null;
		}
	}

	private synchronized void updateInactiveTime() {
		if (inactiveStartTime == null) return;
		Date now = Calendar.getInstance().getTime();
    	// Moving the start to now after adding means repeated timer calls never count the same
    	// interval twice.
    	this.inactiveTime += now.getTime() - inactiveStartTime.getTime();
    	inactiveStartTime = now;
    	logReport("UpdateInactiveTimer", String.format("%.2f", getInactiveTime()));
	}
	
	/**
	 * Applying the current status first makes a provider that is already inactive start counting
	 * at once. The timer then flushes every 30000 ms on its own thread, with the first run
	 * immediate.
	 */
	private void startInactiveTimeUpdating() {
		logReport("startInactiveTimeUpdating", "");
		applyLocationStatusChange(locationProvider.getStatus());
		updateInactiveTimeTimer = new Timer();
		updateInactiveTimeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateInactiveTime();
			}
		}, 0, 30000);		
	}
	
	/**
	 * A final flush and clearing of the start keep time after Pause or Stop out of the inactive
	 * total.
	 */
	private synchronized void stopInactiveTimeUpdating() {
		logReport("stopInactiveTimeUpdating", "");
		if (updateInactiveTimeTimer != null) {
			updateInactiveTimeTimer.cancel();
			updateInactiveTimeTimer = null;
		}
		updateInactiveTime();
		inactiveStartTime = null;
	}
	
	/**
	 * An empty city definition keeps the trip in the city. Once out, it stays out for the rest of
	 * the trip.
	 */
	private void updateCityStatus(LocationData locationData) {
	    // идет ли поездка в черте города
		if (getPrice() == null) return;
		if (inCity) {
		    Price.CityDefinition cityDef = getPrice().getCityDefinition();
		    if (cityDef.hasItems() 
		      	    && !cityDef.contains(locationData.getLongitude(), locationData.getLatitude())) {
		    	locationOutOfCity = locationData;
			    inCity = false;
			    logReport("outOfCity", String.format("pos: %s, time: %.2f", locationOutOfCity.toString(), getTotalTimeWithPauses()));
		    }
		}
	}
	
	public Order getOrder() { return order; }
	
	/**
	 * Only a trip that is still waiting can be cancelled; any other state is left unchanged.
	 */
	public void CancelWaiting() {
		if (inState(State.Waiting)) {
			state = State.WaitingCanceled;
			logReport("ChangeState", state.name());
		}
	}
		
	/**
	 * Only valid from Waiting, so a completed or cancelled trip cannot be restarted. The state is
	 * set to InProgress before the listener is added, so the first reading is not dropped.
	 */
	public void Start() {
		if (inState(State.Waiting)) {
			inCity = true;
			rangeDatas.clear();
		    rangeDatas.put(SpeedRange.Waiting,    	new SpeedRangeData());
		    rangeDatas.put(SpeedRange.TrafficJam,	new SpeedRangeData());
		    rangeDatas.put(SpeedRange.Movement,		new SpeedRangeData());
		    state = State.InProgress;
				
			logReport("ChangeState", state.name());
			
			startTime = Calendar.getInstance().getTime();
			startInactiveTimeUpdating();
			locationProvider.addListener(locationListener);
		}
	}
	
	/**
	 * The listener is removed first so no reading lands after completeTime is fixed.
	 */
	public void Stop() {
		if (inState(State.InProgress, State.Paused)) {
			locationProvider.removeListener(locationListener);
			completeTime = Calendar.getInstance().getTime();
			stopInactiveTimeUpdating();
			state = State.Complete;
			logReport("ChangeState", state.name());			
		}
	}
	
	/**
	 * Clearing lastLocation makes the first reading after Resume a fresh reference.
	 */
	public void Pause() {
		if (inState(State.InProgress)) {
			stopInactiveTimeUpdating();
			lastLocation = null;
			state = State.Paused;
			logReport("ChangeState", state.name());
		}
	}
	
	public void Resume() {
		if (inState(State.Paused)) {
			startInactiveTimeUpdating();
			state = State.InProgress;			
			logReport("ChangeState", state.name());
		}
	}
	
	public State getState() { 
		return state; 
	}
	
	/**
	 * Result is in hours, converted from the band's stored milliseconds.
	 */
	public double getTimeInSpeedRange(SpeedRange speedRange) { 
		SpeedRangeData srData = rangeDatas.get(speedRange);
		if (srData == null) return 0.0;		
		return timeToUserTime(srData.Time); 
	}
	
	public double getTimeInSpeedRanges(SpeedRange... sranges) {
		double r = 0;
		for (int i = 0; i < sranges.length; i++)
			r += getTimeInSpeedRange(sranges[i]);
		return r;
	}
	
	public double getPathInSpeedRange(SpeedRange speedRange) { 
		SpeedRangeData srData = rangeDatas.get(speedRange);
		if (srData == null) return 0.0;		
		return pathToUserPath(srData.Path);		
	}
	
	public double getPathInSpeedRanges(SpeedRange... sranges) {
		double r = 0;
		for (int i = 0; i < sranges.length; i++)
			r += getPathInSpeedRange(sranges[i]);
		return r;		
	}
	
	public double getInactiveTime() { 
		return timeToUserTime(inactiveTime); 
	}
	
	public Date getStartTime() { 
		return startTime; 
	}
	
	public Date getCompleteTime() { 
		return completeTime; 
	}
	
	public boolean getInCity() { 
		return inCity; 
	}	
	
	/**
	 * Wall-clock hours from start to completion, or to now while running, including pauses; 90
	 * minutes gives 1.5.
	 */
	public double getTotalTimeWithPauses() {
		if (startTime == null) return 0.0;
		Date endTime = completeTime != null ? completeTime : Calendar.getInstance().getTime();
		return timeToUserTime(endTime.getTime() - startTime.getTime());
	}
	
	/**
	 * Unlike getTotalTimeWithPauses, this sums only counted band time plus inactive time.
	 */
	public double getTotalTime() {
		return getTimeInSpeedRange(SpeedRange.Waiting) +
		       getTimeInSpeedRange(SpeedRange.TrafficJam) +
		       getTimeInSpeedRange(SpeedRange.Movement) + 
		       getInactiveTime();
	}
	
	public double getTotalPath() { 
		return getPathInSpeedRange(SpeedRange.Waiting) +
		       getPathInSpeedRange(SpeedRange.TrafficJam) +
		       getPathInSpeedRange(SpeedRange.Movement);
	}
	
	/**
	 * Milliseconds to hours: 5,400,000 gives 1.5.
	 */
	protected static double timeToUserTime(double time) {
		return time/1000/3600;
	}
	
	/**
	 * Multiplies by 3.6: 10 gives 36, the unit the price's speed thresholds are compared in.
	 */
	protected static double speedToUserSpeed(double speed) {
		return speed*60*60/1000;
	}
	
	/**
	 * Divides by 1000: 2500 gives 2.5.
	 */
	protected static double pathToUserPath(double path) {
		return path/1000;
	}

	public int getWaitingMinutes() { 
		return waitingMinutes; 
	}
	
	public int getMinutesToEndWaitingX() { 
		return 0; 
	}
	
	public Date getEstimatedEndWaitingTime() {
		return estimatedEndWaitingTime; 
	}	
	
	/**
	 * Rounds to whole minutes and goes negative once the end has passed; 150000 ms gives 2.5,
	 * which rounds to 3, and -150000 gives -2.5, which rounds to -2.
	 */
	public int getMinutesToEndWaiting() {
		Date endTime = getEstimatedEndWaitingTime();
		if (endTime == null) return 0;		
		Calendar endTimeCalendar = Calendar.getInstance();
		endTimeCalendar.setTime(endTime);
		Calendar nowCalendar = Calendar.getInstance();
		
		long ms = endTimeCalendar.getTimeInMillis() - nowCalendar.getTimeInMillis();
		return Math.round(ms/1000.f/60.f); 
	}	

	public Price getPrice() {
		return price;
	}
	
	/**
	 * A new price affects readings and costs from now on; amounts already gathered are not
	 * recomputed.
	 */
	public void setPrice(Price price) {
		this.price = price;
		logReport("ChangePrice", price == null ? "null" : price.toString());
	}
	
	/**
	 * Time holds milliseconds; Path holds raw distance that pathToUserPath divides by 1000.
	 */
	private class SpeedRangeData {
		public double Time;
		public double Path;
		
		public SpeedRangeData() {
			Time = 0.0;
			Path = 0.0;
		}
	}
	
	protected final CostCalculator calculator = new CostCalculator();
	
	/**
	 * Every price-based figure returns 0 while no price is set.
	 */
	public double calculateCost() {
		Price price = getPrice();
		if (price == null) return 0.0;
		return calculator.calculate(this, price);
	}	
	
	public double getMovingKmPrice() {
		Price price = getPrice();
		if (price == null) return 0.0;
		return calculator.getMovingKmPrice(this, price);
	}	
	
	public double getWaitinHourPrice() {
		Price price = getPrice();
		if (price == null) return 0.0;
		return calculator.getWaitingHourPrice(this, price);
	}	
		
	public double getCurrentZonePrice() {
		Price price = getPrice();
		if (price == null) return 0.0;
		return calculator.calculateZonesCost(this, price);
	}
		
	public LocationData getOutOfCityLocation() {
		return locationOutOfCity;
	}
	
	/**
	 * Full prints nothing without a price, while Short always prints its lines. In Full, waiting
	 * minutes count Waiting, TrafficJam and inactive time, and movement minutes count TrafficJam
	 * and Movement, so jam time appears in both. A positive per-km price selects the moving cost;
	 * otherwise the zone price is shown.
	 */
	public String getPriceInfo(PriceInfoKind kind) {
		StringBuilder sb = new StringBuilder();
		
		switch (kind) {
		case Full:{
			Price price = getPrice();
			if (price != null) {
				sb.append("Тариф: ").append((this.getInCity() ? "Город" : "Загород")).append("\n");
				sb.append(String.format("Мин. стоимость:  %.2f руб", price.getSumMinTrip())).append("\n");
				sb.append(String.format("Посадка:  %.2f руб", calculator.calculateBoardingCost(this, price))).append("\n");
				sb.append(String.format("Ожидание:  %.2f руб (%.0f мин.)", calculator.calculateWaitingCost(this, price),
										(getTimeInSpeedRanges(SpeedRange.Waiting, SpeedRange.TrafficJam) + getInactiveTime())*60)).append("\n");
				if (getMovingKmPrice() > 0) 
					sb.append(String.format("Движение: %.2f руб (%.0f мин.)", 
										    calculator.calculateMovingCost(this, price),
										    getTimeInSpeedRanges(SpeedRange.TrafficJam, SpeedRange.Movement)*60)).append("\n");
				else
					sb.append(String.format("Движение: %.2f руб (%.0f мин.)", 
										    getCurrentZonePrice(),
										    getTimeInSpeedRanges(SpeedRange.TrafficJam, SpeedRange.Movement)*60)).append("\n");				
			}
			break;
		}
		case Short: {
			sb.append("Тариф: ").append((this.getInCity() ? "Город" : "Загород")).append("\n");						
			sb.append(String.format("Ожидание: %.2f р/час", getWaitinHourPrice())).append("\n");
			double p = getMovingKmPrice();
			if (p > 0) {
				sb.append(String.format("Движение: %.2f р/км", p)).append("\n");
			} else {
				sb.append(String.format("Движение: %.2f р", getCurrentZonePrice())).append("\n");				
			}
			break;
		}
		default:
			break;
		}
		
		return sb.toString();
	}
	
	/**
	 * The order is replaced only when its id matches the current one; the argument must not be
	 * null.
	 */
	public void updateCurrentOrder(Order order) {
		Order current = getOrder();
		if (current != null && current.getId() == order.getId())
			this.order = order;
	}	
}
