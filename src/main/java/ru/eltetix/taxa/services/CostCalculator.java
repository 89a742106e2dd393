package ru.eltetix.taxa.services;

import ru.eltetix.taxa.domain.Price;
import ru.eltetix.taxa.domain.Trip;

/**
 * Turns a trip and a tariff into a fare. Sums come from the Price getters as they are; this class
 * does no rounding.
 */
class CostCalculator {
	
	/**
	 * Calculates cost of boarding: the highest boarding sum whose time range
	 * contains the order confirmation time.
	 */
	public double calculateBoardingCost(Trip trip, Price price) {
		double sum = 0;
		
		float orderTime = price.getMinutesConfirmedOrder();
		
		// Slot 0 always applies. Slot 1 applies in every trip. Slot 2 applies only to preliminary
		// orders, and slot 3 only outside the city. Of the slots that match, the highest sum wins.
		if (between(orderTime, price.getBoarding(0).getStart(), price.getBoarding(0).getEnd()))
		{
			sum = price.getBoarding(0).getSum();
		}
		
		if (between(orderTime, price.getBoarding(1).getStart(), price.getBoarding(1).getEnd()) &&
				sum < price.getBoarding(1).getSum())
		{
			sum = price.getBoarding(1).getSum();
		}
		
		if (between(orderTime, price.getBoarding(2).getStart(), price.getBoarding(2).getEnd()) &&
				price.getIsPreliminary())
		{
			if (sum < price.getBoarding(2).getSum())
				sum = price.getBoarding(2).getSum();
		}
		
		if (between(orderTime, price.getBoarding(3).getStart(), price.getBoarding(3).getEnd()) &&
				!trip.getInCity())
		{
			if (sum < price.getBoarding(3).getSum())
				sum = price.getBoarding(3).getSum();
		}
		
		return sum;
	}
	
	public double getWaitingHourPrice(Trip trip, Price price) {
		return price.getSumHour();
	}
	
	/**
	 * Total cost of waiting beyond the free waiting time limit.
	 */
	public double calculateWaitingCost(Trip trip, Price price) {
		double sum = 0;
		
		// calculating cost of inactive time
		double inactiveTime = trip.getTimeInSpeedRanges(Trip.SpeedRange.Waiting, Trip.SpeedRange.TrafficJam) +
				trip.getInactiveTime();
		
		// Only time past the free limit is charged, for example 1.5 inactive, 0.25 free and 200
		// per hour gives 250.
		if (inactiveTime > price.getLimitTimeHour()) {
			sum += (inactiveTime - price.getLimitTimeHour()) * getWaitingHourPrice(trip, price);
		}
		
		return sum;
	}
	
	/**
	 * Kilometer price: out of city it depends on the distance driven,
	 * in city on the order confirmation time.
	 */
	public double getMovingKmPrice(Trip trip, Price price) {
		double price_km = 0;
		
		double mov = trip.getPathInSpeedRanges(Trip.SpeedRange.TrafficJam, Trip.SpeedRange.Movement);
		
		// Out-of-city bands are tested from the farthest down. A distance that falls in no band,
		// in or out of city, gets a price of 0.
		if (!trip.getInCity() && between(mov, price.getLimit(2), price.getLimit(3))) {
			price_km = price.getSumKm(4);
		}
		else if (!trip.getInCity() && between(mov, price.getLimit(1), price.getLimit(2))) {
			price_km = price.getSumKm(3);
		}
		else if (!trip.getInCity() && mov < price.getLimit(1)) {
			price_km = price.getSumKm(2);
		}
		else if (trip.getInCity() && between(price.getMinutesConfirmedOrder(), 
				price.getMinutesSumKmY2_start(), price.getMinutesSumKmY2_end())) {
			price_km = price.getSumKm(1);
		}
		else if (trip.getInCity() && between(price.getMinutesConfirmedOrder(), 
				price.getMinutesSumKmY1_start(), price.getMinutesSumKmY1_end())) {
			price_km = price.getSumKm(0);
		}
		return price_km;
	}
	
	/**
	 * Calculates cost for the distance driven by car, capped by the limit sum.
	 */
	public double calculateMovingCost(Trip trip, Price price) {
		double sum = 0;
		
		double mov = trip.getPathInSpeedRanges(Trip.SpeedRange.TrafficJam, Trip.SpeedRange.Movement);
		
		double price_km = getMovingKmPrice(trip, price);
		
		// The first getLimit(0) of distance is free, for example 12 driven, 2 free and 20 per km
		// gives 200 before the cap.
		if (mov > price.getLimit(0)) {
			sum += (mov - price.getLimit(0)) * price_km;
		}
		
		// The cap is getLimitSum(1) out of the city and getLimitSum(0) in the city.
		if (!trip.getInCity() && sum > price.getLimitSum(1)) {
			sum = price.getLimitSum(1);
		}
		else if (trip.getInCity() && sum > price.getLimitSum(0)) {
			sum = price.getLimitSum(0);
		}
		
		return sum;
	}
	
	/**
	 * Calculates cost of trip zones by the distance driven.
	 */
	public double calculateZonesCost(Trip trip, Price price) {
		double sum = 0;
		
		double mov = trip.getPathInSpeedRanges(Trip.SpeedRange.TrafficJam, Trip.SpeedRange.Movement);
		
		// Zones are tested from the highest, so the first exceeded limit sets the sum. Only zone 0
		// includes its own limit. Below getLimitZone(0) the sum is 0.
		if (mov > price.getLimitZone(6)) {
			sum = price.getSumZone(6);
		}
		else if (mov > price.getLimitZone(5)) {
			sum = price.getSumZone(5);
		}
		else if (mov > price.getLimitZone(4)) {
			sum = price.getSumZone(4);
		}
		else if (mov > price.getLimitZone(3)) {
			sum = price.getSumZone(3);
		}
		else if (mov > price.getLimitZone(2)) {
			sum = price.getSumZone(2);
		}
		else if (mov > price.getLimitZone(1)) {
			sum = price.getSumZone(1);
		}
		else if (mov >= price.getLimitZone(0)) {
			sum = price.getSumZone(0);
		}
		
		return sum;
	}
	
	/**
	 * Minimum fare plus boarding, waiting and moving. Zone cost is added only for in-city trips.
	 */
	public double calculate(Trip trip, Price price) {
		double sum = 0;
		
		sum += price.getSumMinTrip();
		sum += calculateBoardingCost(trip, price);		
		sum += calculateWaitingCost(trip, price);
		
		sum += calculateMovingCost(trip, price);
		
		if (trip.getInCity()) {
			sum += calculateZonesCost(trip, price);
		}
		
		return sum;
	}
	
	/**
	 * Returns true if value lies above start and up to end; when start is
	 * greater than end the range wraps around.
	 */
	private boolean between(float value, float start, float end) {
		// Both bounds are exclusive, except that the upper bound gets 0.01 of slack. With start
		// 1320 and end 360 the range wraps, so 1400 and 100 match. Equal bounds never match.
		return start < end && value > start && value < end+0.01 || 
				start > end && (value < end || value > start);
	}
	/**
	 * Double overload so that path distances are compared without narrowing them to float.
	 */
	private boolean between(double value, float start, float end) {
		return start < end && value > start && value < end+0.01 || 
				start > end && (value < end || value > start);
	}

}
