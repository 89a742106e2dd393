/*
 * Unit tests of the trip fare. Each test builds TripImpl objects from the price() tariff on one
 * shared GpsLocationProvider, starts them, and then feeds positions through Host.fix, so every
 * trip sees the same track. Positions lie due north of the city centre at 55.75, 37.62, at 111.2
 * km per degree of latitude, so a northKm of 6.7 lands outside the 5 km city. The provider is
 * attached in the constructor and detached after each test.
 */
package ru.eltetix.taxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.eltetix.taxa.domain.OrderImpl;
import ru.eltetix.taxa.domain.OrderState;
import ru.eltetix.taxa.domain.PayType;
import ru.eltetix.taxa.domain.Price;
import ru.eltetix.taxa.domain.PriceImpl;
import ru.eltetix.taxa.location.GpsLocationProvider;
import ru.eltetix.taxa.services.TripImpl;

/** The fare rules of the trip (TripImpl and CostCalculator), with a tariff of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class FareTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final GpsLocationProvider gps = new GpsLocationProvider(app);

	public FareTest() {
		gps.attachGps();
	}

	@After
	public void tearDown() {
		gps.detachGps();
	}

	/**
	 * Minimal trip 100; boardings 10 always, 20 at night, 30 preliminary, 40 out of the city; an hour
	 * of waiting 60 after the first free hour; km prices 10 by day, 20 by night, 30/40/50 out of the
	 * city below 5/10/100 km; the first km free; no zones; caps 1000 and 2000; a city of 5 km.
	 */
	static PriceImpl price(float minutesConfirmed) {
		PriceImpl p = new PriceImpl();
		// minutesConfirmed picks the tariff period: 600 falls in the day km range of 360 to 1320,
		// and 1400 falls in the night range that runs from 1320 past midnight to 360.
		p.setMinutesConfirmedOrder(minutesConfirmed);
		p.setSumMinTrip(100);
		p.setBoardings(new Price.Boarding(10, 0, 1440), new Price.Boarding(20, 1320, 360), new Price.Boarding(30, 0, 1440),
				new Price.Boarding(40, 0, 1440));
		p.setLimitTimeHour(1);
		p.setSumHour(60);
		p.setSumKm(new float[] { 10, 20, 30, 40, 50 });
		p.setLimits(new float[] { 1, 5, 10, 100 });
		p.setSumZone(new float[7]);
		p.setLimitZone(new float[] { 1000, 1000, 1000, 1000, 1000, 1000, 1000 });
		p.setLimitSum(new float[] { 1000, 2000 });
		p.setMinutesSumKmY1_start(360);
		p.setMinutesSumKmY1_end(1320);
		p.setMinutesSumKmY2_start(1320);
		p.setMinutesSumKmY2_end(360);
		p.setCityDefinition(new Price.CityDefinitionItem(37.62, 55.75, 5));
		return p;
	}

	TripImpl trip(Price price) {
		OrderImpl order = new OrderImpl(1, "", "", "", "", PayType.Cash, OrderState.Approved, System.currentTimeMillis(), 0, null);
		TripImpl trip = new TripImpl(0, order, price, gps);
		// Started at once, so the positions the test feeds afterwards count for this trip.
		trip.Start();
		return trip;
	}

	void fix(double northKm, float speed, float accuracy) throws InterruptedException {
		Host.fix(app, northKm, speed, accuracy);
	}

	void move(double northKm) throws InterruptedException {
		fix(northKm, 20, 10);
	}

	static String boarding(TripImpl trip) {
		String full = trip.getPriceInfo(ru.eltetix.taxa.domain.Trip.PriceInfoKind.Full);
		// Cuts the full price text from "Посадка:" up to the first " руб" after it, for example
		// "Посадка:  10.00".
		return full.substring(full.indexOf("Посадка:"), full.indexOf(" руб", full.indexOf("Посадка:")));
	}

	@Test
	public void boardingTakesTheHighestMatchingSlot() throws Exception {
		PriceImpl preliminary = price(600);
		preliminary.setIsPreliminary(true);
		TripImpl day = trip(price(600)), night = trip(price(1400)), early = trip(preliminary), outside = trip(price(600));
		assertEquals("Посадка:  10.00", boarding(day));
		assertEquals("Посадка:  20.00", boarding(night));
		assertEquals("Посадка:  30.00", boarding(early));
		// The first position at 0 anchors the track and the second at 6 km takes every trip out of
		// the city; only outside is read afterwards, and its boarding rises to the out-of-city 40.
		move(0);
		move(6);
		assertEquals("Посадка:  40.00", boarding(outside));
	}

	@Test
	public void kmPriceBandsInAndOutOfTheCityAndTheCityExit() throws Exception {
		PriceImpl wideFirstBand = price(600);
		// With the first out-of-city band reaching 8 km, the wide trip still pays 30 at the 6.7 km
		// mark, while day, whose band ends at 5 km, pays 40.
		wideFirstBand.setLimits(new float[] { 1, 8, 10, 100 });
		TripImpl day = trip(price(600)), night = trip(price(1400)), wide = trip(wideFirstBand);
		move(0);
		move(2.2);
		assertEquals(10, day.getMovingKmPrice(), 0);
		assertEquals(20, night.getMovingKmPrice(), 0);
		assertTrue(day.getInCity());

		move(6.7);
		assertFalse(day.getInCity());
		assertEquals(55.75 + 6.7 / 111.2, day.getOutOfCityLocation().getLatitude(), 1e-9);
		assertEquals(40, day.getMovingKmPrice(), 0);
		assertEquals(30, wide.getMovingKmPrice(), 0);
		move(11);
		assertEquals(50, day.getMovingKmPrice(), 0);
		// Back at 2 km north the trip still counts as out of the city, and the path is 2.2 + 4.5 +
		// 4.3 + 9 = 20 km.
		move(2);
		assertFalse(day.getInCity());
		// minimal 100 + boarding 40 out of the city + (about 20 km - 1 free) * 50
		assertEquals(20, day.getTotalPath(), 0.1);
		assertEquals(100 + 40 + (day.getTotalPath() - 1) * 50, day.calculateCost(), 0.01);
	}

	@Test
	public void zonesAndTheCap() throws Exception {
		PriceImpl zones = price(600);
		zones.setSumKm(new float[5]);
		// Km prices are zeroed so that only zones count; at 2.2 km the largest zone limit not
		// above it is 2, whose sum is 25.
		zones.setLimitZone(new float[] { 0, 1, 2, 3, 4, 5, 6 });
		zones.setSumZone(new float[] { 5, 15, 25, 35, 45, 55, 65 });
		PriceImpl capped = price(600);
		// A first cap of 10: at day km price 10 with 1.2 paid km the distance part would be 12, so
		// it is cut to 10, which gives 100 + 10 + 10.
		capped.setLimitSum(new float[] { 10, 2000 });
		TripImpl zoneTrip = trip(zones), cappedTrip = trip(capped);
		move(0);
		move(2.2);
		assertEquals(25, zoneTrip.getCurrentZonePrice(), 0);
		assertEquals(100 + 10 + 25, zoneTrip.calculateCost(), 0.01);
		assertEquals(100 + 10 + 10, cappedTrip.calculateCost(), 0.01);
	}

	@Test
	public void shortStepsAddUpFromTheirAnchorAndInaccurateFixesAreDropped() throws Exception {
		TripImpl trip = trip(price(600));
		move(0);
		// A step of 60 m from the anchor is not counted; at 120 m the whole 0.12 km from the
		// anchor is added at once, not just the second 60 m step.
		move(0.06);
		assertEquals(0, trip.getTotalPath(), 1e-9);
		move(0.12);
		assertEquals(0.12, trip.getTotalPath(), 0.002);
		// A position 5 km away with accuracy 600 is dropped, so the path stays at 0.12.
		fix(5, 20, 600);
		assertEquals(0.12, trip.getTotalPath(), 0.002);
	}

	@Test
	public void waitingIsChargedOnlyPastTheFreeLimit() throws Exception {
		PriceImpl noFreeTime = price(600);
		noFreeTime.setLimitTimeHour(0);
		// At 3,600,000 per hour, the charged trip's cost exceeds 110 (minimal 100 plus boarding
		// 10) by exactly its waited milliseconds.
		noFreeTime.setSumHour(3_600_000); // one per millisecond
		PriceImpl freeHour = price(600);
		freeHour.setSumHour(3_600_000);
		TripImpl charged = trip(noFreeTime), free = trip(freeHour);
		fix(0, 0, 10);
		fix(0, 0, 10);
		fix(0, 0, 10);
		assertEquals(110, free.calculateCost(), 0);
		// Waited time is read back in hours, from the waiting speed range plus inactive time, and
		// multiplying by 3,600,000 turns it into milliseconds; the 30 ms sleeps in Host.fix make
		// it at least 60.
		double waitedMillis = (charged.getTimeInSpeedRanges(ru.eltetix.taxa.domain.Trip.SpeedRange.Waiting) + charged.getInactiveTime()) * 3_600_000;
		assertTrue(waitedMillis >= 60);
		assertEquals(110 + waitedMillis, charged.calculateCost(), 1e-6);
	}
}
