/*
 * Tariff contract plus three helper classes. Price exposes the tariff's sums, limits, speed
 * thresholds, indexed getters and boarding list. Boarding is a mutable sum with start and end
 * bounds. CityDefinition is a list of circles that decides whether a point lies in the city,
 * asking each CityDefinitionItem in turn and stopping at the first that holds the point.
 */
package ru.eltetix.taxa.domain;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public interface Price {
    float getSumMinTrip();

    float getMinutesConfirmedOrder();

    float getMinutesSumKmY1_start();

    float getMinutesSumKmY1_end();

    float getMinutesSumKmY2_start();

    float getMinutesSumKmY2_end();

    float getLimitTimeHour();

    float getSumHour();

    double getWaitingSpeed();

    double getTrafficJamSpeed();

    boolean getIsPreliminary();

    Boarding getBoarding(int i);

    String getName();

    float getLimitZone(int i);

    float getSumZone(int i);

    float getLimitSum(int i);

    float getLimit(int i);

    float getSumKm(int i);

    Iterable<Boarding> getBoardings();

    CityDefinition getCityDefinition();

    class Boarding {
        private float sum;
        private float start;
        private float end;

        public Boarding(float sum, float start, float end) {
            super();
            this.sum = sum;
            this.start = start;
            this.end = end;
        }

        public void setSum(float sum) {
            this.sum = sum;
        }

        public float getSum() {
            return this.sum;
        }

        public void setStart(float start) {
            this.start = start;
        }

        public float getStart() {
            return this.start;
        }

        public void setEnd(float end) {
            this.end = end;
        }

        public float getEnd() {
            return this.end;
        }

    }

    class CityDefinition {
        /**
         * Constructors copy the given items into this list, so later changes to the source do not
         * reach it.
         */
        private final List<CityDefinitionItem> items = new ArrayList<>();

        /**
         * A null iterable fails in the loop; an empty one yields a definition with no items.
         */
        public CityDefinition(Iterable<CityDefinitionItem> items) {
            super();
            this.items.clear();
            for (CityDefinitionItem item : items) {
                this.items.add(item);
            }
        }

        /**
         * Called with no arguments, it gives an empty definition.
         */
        public CityDefinition(CityDefinitionItem... items) {
            super();
            this.items.clear();
            for (CityDefinitionItem item : items) {
                this.items.add(item);
            }
        }

        /**
         * Returns the internal list itself, typed as Iterable.
         */
        public Iterable<CityDefinitionItem> getItems() {
            return items;
        }

        /**
         * Takes longitude then latitude, the same order as CityDefinitionItem.contains; with no
         * items the answer is false.
         */
        public boolean contains(double longitude, double latitude) {
            for (CityDefinitionItem item : getItems()) {
                if (item.contains(longitude, latitude)) return true;
            }
            return false;
        }

        /**
         * True when at least one circle exists, which tells an empty definition, containing no
         * point, apart from a real one.
         */
        public boolean hasItems() {
            return items.size() > 0;
        }
    }

    /**
     * A circle given by a centre point and a radius.
     */
    class CityDefinitionItem {
        public double getLogitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getRadius() {
            return radius;
        }

        private double longitude;
        private double latitude;
        private double radius;

        public CityDefinitionItem(double longitude, double latitude, double radius) {
            super();
            this.longitude = longitude;
            this.latitude = latitude;
            this.radius = radius;
        }

        // radius is in kilometres, distanceBetween returns metres
        public boolean contains(double longitude, double latitude) {
            float[] results = new float[1];
            // distanceBetween takes latitude first, so both points are passed in swapped order
            // from this method's longitude-first parameters; the distance lands in results[0].
            Location.distanceBetween(this.latitude, this.longitude, latitude, longitude, results);
            // The edge counts as inside: with radius 2.5, a point 2500 m away is contained.
            return results[0] <= (radius * 1000);
        }

    }

}
