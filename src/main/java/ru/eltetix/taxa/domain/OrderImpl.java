/*
 * Mutable Order kept in plain fields, with setters beyond the interface. The constructor derives
 * sendingTime once from the arrival time, the minutes since assignment and the acceptance, and no
 * setter changes it afterwards. isOfferExpired compares the wall clock with arrivalTime against
 * the 15-second window from Order.
 */
package ru.eltetix.taxa.domain;

public class OrderImpl implements Order {
	private static final long serialVersionUID = 8614333906243917448L;
	private int id = 0;
	/**
	 * The constructor does not set it, so it stays 0 until setWaitTime.
	 */
	private int mWaitTime;
	private String mServiceName;
	private String address = null;
	private String customer = null;
	private String comments = null;
	private ru.eltetix.taxa.domain.PayType payType;
	private ru.eltetix.taxa.domain.OrderState state;
	private long arrivalTime = 0;
	/**
	 * Milliseconds on the same clock as arrivalTime, fixed after construction.
	 */
	private long sendingTime = 0;

	public OrderImpl(final int id, final String address, final String customer, final String comments, String serviceName,
			final PayType payType, final OrderState state, final long arrivalTime, final int minutesFromOrderAssignedToDriver,
			OrderAcceptance acceptance) {
		super();
		this.id = id;
		this.mServiceName = serviceName;
		this.address = address;
		this.customer = customer;
		this.comments = comments;

		this.payType = payType;
		this.state = state;
		this.arrivalTime = arrivalTime;
		this.sendingTime = calcSendingTime(arrivalTime, minutesFromOrderAssignedToDriver, acceptance);
	}

	public String getServiceName() {
		return mServiceName;
	}

	public void setServiceName(String serviceName) {
		this.mServiceName = serviceName;
	}

	public int getWaitTime() {
		return mWaitTime;
	}

	public void setWaitTime(int waitTime) {
		this.mWaitTime = waitTime;
	}

	public int getId() {
		return id;
	}

	public void setId(final int value) {
		this.id = value;
	}

	public String getAddress() {
		return address;
	}

	public String getComments() {
		return comments;
	}

	public String getCustomer() {
		return customer;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public ru.eltetix.taxa.domain.PayType getPayType() {
		return payType;
	}

	public void setPayType(ru.eltetix.taxa.domain.PayType type) {
		this.payType = type;
	}

	public ru.eltetix.taxa.domain.OrderState getState() {
		return state;
	}

	public void setState(ru.eltetix.taxa.domain.OrderState state) {
		this.state = state;
	}

	public long getArrivalTime() {
		return arrivalTime;
	}

	/**
	 * Expired only when strictly more than 15000 ms have passed since arrivalTime; at exactly
	 * 15000 ms the offer is still open.
	 */
	public boolean isOfferExpired() {
		long curTime = System.currentTimeMillis();
		return curTime - getArrivalTime() > Order.SECONDS_TO_WAIT_DECISION * 1000;
	}

	@Override
	public long getSendingTime() {
		return this.sendingTime;
	}

	/**
	 * Steps back minutesFromOrderAssignedToDriver minutes from arrival, then forward by the
	 * acceptance's minutes; a null acceptance adds nothing. For example, arrival 1,000,000 ms, 2
	 * minutes and Accept5Min give 1,000,000 - 120,000 + 300,000 = 1,180,000.
	 */
	private static long calcSendingTime(long arrivalTime, int minutesFromOrderAssignedToDriver,
			OrderAcceptance acceptance) {
		// The minute product is int arithmetic, exact only up to 35791 minutes before it is
		// widened to long.
		long orderAssignedTime = arrivalTime - minutesFromOrderAssignedToDriver * 60 * 1000;
		return orderAssignedTime + (acceptance != null ? acceptance.ToMinutes() * 60 * 1000 : 0);
	}

}
