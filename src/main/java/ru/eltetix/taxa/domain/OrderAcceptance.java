/*
 * Answers to an offer, each mapped by ToMinutes to minutes: Cancel is 0, then 5, 10 and 15.
 */
package ru.eltetix.taxa.domain;

public enum OrderAcceptance {
	Cancel, Accept5Min, Accept10Min, AcceptMore10Min;

	public int ToMinutes() {
		int result = 0;
		switch (this) {
		case Accept5Min:
			result = 5;
			break;
		case Accept10Min:
			result = 10;
			break;
		case AcceptMore10Min:
			result = 15;
			break;
		}
		return result;
	}
}
