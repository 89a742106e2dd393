/*
 * Declares what a taxi trip exposes: its lifecycle State, the current order and price, start, end
 * and waiting times, distance and time split by SpeedRange, whether it is inside the city, per-km
 * and per-hour prices, and the total cost. getPriceInfo returns a Short or Full description chosen
 * by PriceInfoKind. Because the interface extends Serializable, implementations can be serialized
 * along with their state.
 */
package ru.eltetix.taxa.domain;

import java.io.Serializable;
import java.util.Date;

import ru.eltetix.taxa.location.LocationData;

public interface Trip extends Serializable {
    public State getState();
    public boolean inState(State... states);

    public void updateCurrentOrder(Order value);
    public Order getOrder();
    public Price getPrice();

    public Date getStartTime();
    public Date getCompleteTime();
    public Date getEstimatedEndWaitingTime();

    public double getTotalPath();
    public double getPathInSpeedRange(SpeedRange range);
    public double getPathInSpeedRanges(SpeedRange... ranges);

    public int getWaitingMinutes();
    public int getMinutesToEndWaiting();
    public int getMinutesToEndWaitingX();

    public double getTotalTime();
    public double getTotalTimeWithPauses();
    public double getTimeInSpeedRange(SpeedRange range);
    public double getTimeInSpeedRanges(SpeedRange... ranges);

    public double getInactiveTime();

    public boolean getInCity();
    public LocationData getOutOfCityLocation();
    public double getMovingKmPrice();
    public double getWaitinHourPrice();

    public double calculateCost();

    public enum State {
        Waiting,
        WaitingCanceled,
        InProgress,
        Paused,
        Complete;
    }

    public enum SpeedRange {
        Waiting,
        TrafficJam,
        Movement;

        private SpeedRange() {}
    }

    public enum PriceInfoKind{
        Short,
        Full
    }
    public String getPriceInfo(PriceInfoKind kind);
}
