/*
 * Holds one tariff as a mutable bean that implements Price. It stores a name, scalar rates and
 * limits, several float arrays read by index, a list of Boarding entries, a CityDefinition built
 * from CityDefinitionItem values and a preliminary flag. Callers fill the values through setters
 * after construction and read them back through getters; only the getters marked as overrides come
 * from the Price interface. toString dumps every field, so all arrays and the city definition must
 * be set before it is called.
 */
package ru.eltetix.taxa.domain;

import java.util.ArrayList;
import java.util.List;

public class PriceImpl implements Price {
    private String name;
    @Override
    public String getName() { return this.name;}
    public void setName(String value) {this.name = value;}

    /**
     * Returns a fixed value that no setter can change; getTrafficJamSpeed below does the same with
     * its own constant.
     */
    @Override
    public double getWaitingSpeed() {
        return 5;
    }

    @Override
    public double getTrafficJamSpeed() {
        return 18;
    }

    /**
     * Stays null until one of the setCityDefinition overloads runs; toString reads its items, so
     * it has to be set first.
     */
    private CityDefinition cityDefinition = null;
    public CityDefinition getCityDefinition() {return cityDefinition;}

    /**
     * Both overloads replace the whole definition with a new CityDefinition built from the given
     * items, rather than adding to the current one.
     */
    public void setCityDefinition(CityDefinitionItem... items) {
        this.cityDefinition = new CityDefinition(items);
    }

    public void setCityDefinition(Iterable<CityDefinitionItem> items) {
        this.cityDefinition = new CityDefinition(items);
    }

    public void setMinutesConfirmedOrder(float minutesConfirmedOrder) {
        this.minutesConfirmedOrder = minutesConfirmedOrder;
    }
    private float minutesConfirmedOrder;
    public float getMinutesConfirmedOrder() {
        return this.minutesConfirmedOrder;
    }

    public void setSumMinTrip(float sumMinTrip) {
        this.sumMinTrip = sumMinTrip;
    }
    private float sumMinTrip;
    public float getSumMinTrip() {
        return this.sumMinTrip;
    }

    public void setLimitTimeHour(float limitTimeHour) {
        this.limitTimeHour = limitTimeHour;
    }
    private float limitTimeHour;
    public float getLimitTimeHour() {
        return this.limitTimeHour;
    }

    public void setSumHour(float sumHour) {
        this.sumHour = sumHour;
    }
    private float sumHour;
    public float getSumHour() {
        return this.sumHour;
    }

    /**
     * Indexed getters read straight from the array passed to the matching setter, so the index
     * must lie within that array's length. The setter keeps the caller's array by reference, so
     * later writes to it by the caller show up here.
     */
    public float getSumKm(int index) {
        return this.sumKm[index];
    }
    public void setSumKm(float[] sumKm) {
        this.sumKm = sumKm;
    }
    private float[] sumKm;

    public float getLimit(int index) {
        return this.limits[index];
    }
    public void setLimits(float[] limits) {
        this.limits = limits;
    }
    private float[] limits;

    public float getSumZone(int index){
        return this.sumZone[index];
    }
    public void setSumZone(float[] value) {
        this.sumZone = value;
    }
    private float[] sumZone;

    public float getLimitZone(int index){
        return this.limitZone[index];
    }
    public void setLimitZone(float[] value) { this.limitZone = value;}
    private float[] limitZone;

    public float getLimitSum(int index) {return this.limitSum[index];}
    public void setLimitSum(float[] limitSum) {
        this.limitSum = limitSum;
    }
    private float [] limitSum;

    public void setMinutesSumKmY1_start(float minutesSumKmY1_start) {
        this.minutesSumKmY1_start = minutesSumKmY1_start;
    }
    private float minutesSumKmY1_start;
    public float getMinutesSumKmY1_start() {return this.minutesSumKmY1_start;}

    public void setMinutesSumKmY1_end(float minutesSumKmY1_end) {
        this.minutesSumKmY1_end = minutesSumKmY1_end;
    }
    private float minutesSumKmY1_end;
    public float getMinutesSumKmY1_end() {
        return this.minutesSumKmY1_end;
    }

    public void setMinutesSumKmY2_start(float minutesSumKmY2_start) {
        this.minutesSumKmY2_start = minutesSumKmY2_start;
    }
    private float minutesSumKmY2_start;
    public float getMinutesSumKmY2_start() {
        return this.minutesSumKmY2_start;
    }

    public void setMinutesSumKmY2_end(float minutesSumKmY2_end) {
        this.minutesSumKmY2_end = minutesSumKmY2_end;
    }
    private float minutesSumKmY2_end;
    public float getMinutesSumKmY2_end() {
        return this.minutesSumKmY2_end;
    }

    /**
     * Internal list owned by this object; setBoardings copies elements into it instead of keeping
     * the caller's collection.
     */
    private List<Boarding> boardings = new ArrayList<Boarding>();
    /**
     * Hands out the live internal list, so the result reflects any later setBoardings call.
     */
    public Iterable<Boarding> getBoardings() {
        return this.boardings;
    }
    public Boarding getBoarding(int index) {
        return this.boardings.get(index);
    }
    /**
     * Clears the list, then refills it in iteration order, so getBoarding(i) returns the i-th
     * element of the given collection; an empty argument leaves no boardings.
     */
    public void setBoardings(Iterable<Boarding> boardings) {
        this.boardings.clear();
        for(Boarding boarding : boardings) {
            this.boardings.add(boarding);
        }
    }
    public void setBoardings(Boarding... boardings) {
        this.boardings.clear();
        for(Boarding boarding : boardings) {
            this.boardings.add(boarding);
        }
    }

    @Override
    public boolean getIsPreliminary() {return this.isPreliminary;}
    public void setIsPreliminary(boolean value) {this.isPreliminary = value;}
    private boolean isPreliminary;

    /**
     * Leaves name null, every array null and every float at 0 until the setters fill them.
     */
    public PriceImpl() {

    }

    public PriceImpl(String name) {this.name = name;}

    @Override
    public String toString() {
        // Builds the text by repeated concatenation. Scalars and array elements print with two
        // decimals and coordinates with four, and each field ends with "; " and a newline.
        String s = "";
        s += String.format("minutesConfirmedOrder %.2f; \n", this.minutesConfirmedOrder);
        s += String.format("sumMinTrip %.2f; \n", this.sumMinTrip);
        s += String.format("limitTimeHour %.2f; \n", this.limitTimeHour);
        s += String.format("sumHour %.2f; \n", this.sumHour);
        s += String.format("minutesSumKmY1_start %.2f; \n", this.minutesSumKmY1_start);
        s += String.format("minutesSumKmY1_end %.2f; \n", this.minutesSumKmY1_end);
        s += String.format("minutesSumKmY2_start %.2f; \n", this.minutesSumKmY2_start);
        s += String.format("minutesSumKmY2_end %.2f; \n", this.minutesSumKmY2_end);
        s += "sumKm: {";
        for(float f : this.sumKm) {s += String.format("%.2f ", f);}
        s += "}; \n";
        s += "limits: {";
        for(float f : this.limits) {s += String.format("%.2f ", f);}
        s += "}; \n";
        s += "sumZone: {";
        for(float f : this.sumZone) {s += String.format("%.2f ", f);}
        s += "}; \n";
        s += "limitZone: {";
        for(float f : this.limitZone) {s += String.format("%.2f ", f);}
        s += "}; \n";
        s += "limitSum: {";
        for(float f : this.limitSum) {s += String.format("%.2f ", f);}
        s += "}; \n";
        s += String.format("isPreliminary %b; \n", this.isPreliminary);
        s += "boardings: {";
        for (Boarding b : this.boardings) {s += String.format("sum: %.2f, start: %.2f, end: %.2f ", b.getSum(), b.getStart(), b.getEnd());}
        s += "}; \n";
        s += "CityDefinition: {";
        for (CityDefinitionItem cdi : this.getCityDefinition().getItems()) {s += String.format("long: %.4f, lat: %.4f, r: %.4f ", cdi.getLogitude(), cdi.getLatitude(), cdi.getRadius());}
        s += "}; \n";
        return s;
    }
}
