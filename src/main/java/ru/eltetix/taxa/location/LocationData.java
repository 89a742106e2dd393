/*
 * Plain value for one position fix, built from an Android Location by createFromAndroidLocation,
 * with static helpers for the distance and time between two fixes. Its setters are
 * package-private, so only code in this package can fill an instance; other code only reads it.
 */
package ru.eltetix.taxa.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LocationData {
    private float accuracy = 0;

    public float getAccuracy() {
        return accuracy;
    }

    void setAccuracy(float value) {
        accuracy = value;
    }

    private double latitude = 0;

    public double getLatitude() {
        return latitude;
    }

    void setLatitude(double value) {
        latitude = value;
    }

    private double longitude = 0;

    public double getLongitude() {
        return longitude;
    }

    void setLongitude(double value) {
        longitude = value;
    }

    private float speed = 0;

    public float getSpeed() {
        return speed;
    }

    void setSpeed(float value) {
        speed = value;
    }

    /**
     * Time the fix itself reports, copied from Location.getTime, unlike the time field below.
     */
    private long fixTime = 0;

    public long getFixTime() {
        return fixTime;
    }

    void setFixTime(long value) {
        fixTime = value;
    }

    /**
     * Local clock time at creation by createFromAndroidLocation; stays null for an instance built
     * any other way.
     */
    private Date time = null;

    public Date getTime() {
        return time;
    }

    void setTime(Date value) {
        time = value;
    }

    static LocationData createFromAndroidLocation(Location location) {
        LocationData data = new LocationData();
        data.setLatitude(location.getLatitude());
        data.setLongitude(location.getLongitude());
        data.setAccuracy(location.getAccuracy());
        data.setSpeed(location.getSpeed());
        data.setFixTime(location.getTime());
        // Stamps the current wall-clock time rather than the fix time, so timeBetween measures
        // when fixes were received.
        Calendar instance = Calendar.getInstance();
        data.setTime(instance.getTime());
        return data;
    }

    /**
     * Distance in meters from Location.distanceBetween, which writes it into the first slot of
     * results.
     */
    public static double distanceBetween(final LocationData a, final LocationData b) {
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }

    /**
     * Milliseconds from a to b by receive time, negative when b was created first. Returns 0 when
     * either time is missing, which looks the same as two simultaneous fixes.
     */
    public static double timeBetween(final LocationData a, final LocationData b) {
        if (a.getTime() != null && b.getTime() != null) {
            return b.getTime().getTime() - a.getTime().getTime();
        } else {
            return 0;
        }
    }

    /**
     * Shared by all instances for toString; the pattern prints date and time as two digit runs
     * separated by a space.
     */
    protected static SimpleDateFormat dateTimeFormat =
            new SimpleDateFormat("yyyyMMdd HHmmss");

    @Override
    public String toString() {
        String s = String.format("pos:(%.4f,%.4f) acc=%.0f; speed=%.2f; time=%s",
                getLatitude(), getLongitude(),
                getAccuracy(), getSpeed(), dateTimeFormat.format(getTime()));
        return s;
    }
}
