/*
 * Contract for a parking place: id, name, client and car counts, car login ids and a current flag.
 */
package ru.eltetix.taxa.domain;

public interface Parking {
	byte getId();

	String getName();

	int getClientCount();

	void setClientCount(int count);

	int getCarCount();

	void setCarCount(int count);

	short[] getCarIds();

	void setCarIds(short[] carLoginIds);

	boolean isCurrent();

	void setCurrent(boolean isCurrent);
}
