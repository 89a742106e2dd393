/*
 * Keys for intent extras passed between the activities. MainActivity reads ORDER,
 * ACCEPTANCE_MINUTES and RESTORE_LAST_TRIP from the order-selection result and sets
 * RESTORE_LAST_TRIP on the waiting screen's intent. OrderWaiting reads ORDER from order-update
 * broadcasts.
 */
package ru.eltetix.taxa;

public class Params {
	public static final String ORDER = "ru.eltetix.taxa.Order";
	public static final String ACCEPTANCE_MINUTES = "ru.eltetix.taxa.AcceptanceMinutes";
	public final static String ORDER_ID = "ru.eltetix.taxa.OrderId";
	public final static String ORDERS = "ru.eltetix.taxa.Orders";
	public final static String PARKING_ID = "ru.eltetix.taxa.ParkingId";
	public static final String RESTORE_LAST_TRIP = "ru.eltetix.taxa.RestoreLastTrip";
	public static final String CANCEL_PURPOSE = "ru.eltetix.taxa.CancelPurpose";
	public static final String MESSAGE_TEXT = "ru.eltetix.taxa.MessageText";
	public static final String TRIP = "ru.eltetix.taxa.Trip";
}
