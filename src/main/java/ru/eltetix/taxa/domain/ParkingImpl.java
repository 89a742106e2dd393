/*
 * Plain mutable Parking whose values come from the constructor and change only through setters.
 * The car id array is stored and returned as the same object, so changes made through it are seen
 * by every holder. carCount is kept apart from that array and is not checked against its length.
 */
package ru.eltetix.taxa.domain;

public class ParkingImpl implements Parking {
	private byte mId;
	private String mName;
	private int mClientCount;
	private int mCarCount;
	private short[] carIds = null;
	private boolean isCurrent = false;

	public ParkingImpl(byte id, String name, int clientCount, int carCount, short[] loginIds,
			boolean isCurrentParking) {
		super();
		this.mId = id;
		this.mName = name;
		this.mClientCount = clientCount;
		this.mCarCount = carCount;
		this.carIds = loginIds;
		this.isCurrent = isCurrentParking;
	}

	@Override
	public byte getId() {
		return mId;
	}

	public void setId(byte id) {
		this.mId = id;
	}

	@Override
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	@Override
	public int getClientCount() {
		return mClientCount;
	}

	@Override
	public void setClientCount(int count) {
		this.mClientCount = count;
	}

	@Override
	public int getCarCount() {
		return mCarCount;
	}

	@Override
	public void setCarCount(int count) {
		this.mCarCount = count;
	}

	@Override
	public short[] getCarIds() {
		return carIds;
	}

	@Override
	public boolean isCurrent() {
		return isCurrent;
	}

	@Override
	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}

	@Override
	public void setCarIds(short[] loginIds) {
		carIds = loginIds;
	}

}
