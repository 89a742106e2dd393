/*
 * Intent action names for broadcasts inside the app. MainActivity listens for TRIP_STARTED and
 * OrderWaiting for UPDATE_ORDER_INFO, each through a non-exported receiver on Android 13 and
 * later.
 */
package ru.eltetix.taxa;

public final class Actions {
	public static final String MESSAGE_RECEIVED = "ru.eltetix.taxa.MessageReceivedAction";
	public static final String ORDER_OFFERED = "ru.eltetix.taxa.OrderOfferedAction";
	public static final String TRIP_STARTED = "ru.eltetix.taxa.TripStartedAction";
	public static final String ACCEPTANCE_CANCELED = "ru.eltetix.taxa.AcceptanceCanceledAction";
	public static final String UPDATE_ORDER_INFO = "ru.eltetix.taxa.UpdateOrderInfo";
	public static final String NOTIFY_ON_FREE_ORDERS = "ru.eltetix.taxa.NotifyOnFreeOrders";
	public static final String BUTTON_CLICKED = "ru.eltetix.taxa.ButtonClicked";
}
