/*
 * Keeps the car's side of the taxi workflow: its state, current trip, parking, pending offers,
 * accepted order and current price. Each driver action guards on hasTrip, changes the trip, sets a
 * state, then calls the service's dataChanged or sends a broadcast, and records the action name
 * with ExceptionReporter. setState forwards every real change to the server and, for
 * OrderFinished, starts a thread that keeps resending that state until a later setState. Only
 * state and finishedStateReporter are guarded by syncObject; the other fields are read and written
 * without it.
 */
package ru.eltetix.taxa.services;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import ru.eltetix.taxa.Actions;
import ru.eltetix.taxa.Params;
import ru.eltetix.taxa.R;
import ru.eltetix.taxa.TaxaSettings;
import ru.eltetix.taxa.domain.MobileObject;
import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.domain.Parking;
import ru.eltetix.taxa.domain.Price;
import ru.eltetix.taxa.domain.Trip;
import ru.eltetix.taxa.server.IServer;
import ru.eltetix.taxa.utils.ExceptionReporter;

public class MobileObjectImpl implements MobileObject
{
    /**
     * Read without the lock in getState, so a reader may see a value just before a concurrent
     * setState finishes.
     */
    private MobileObjectState state = MobileObjectState.Free;
    /**
     * Lock shared by setState, setStateWithoutNotify and the reporter thread, so a state change
     * and the reporter's check-and-send never interleave.
     */
    private Object syncObject = new Object();
    /**
     * The thread that reports the latest finish; it leaves once setState changes the state again.
     */
    private Thread finishedStateReporter = null;
    /**
     * Null until takeOrder; a completed trip stays here, which is why hasTrip also checks the
     * Complete state.
     */
    private TripImpl currentTrip = null;
    private Parking currentParking = null;
    private TaxaService service = null;

    /**
     * The same list instance is returned by getOffers; acceptOffer and cancelOffers clear it, and
     * addOffer keeps ids unique.
     */
    private final List<Order> offers = new ArrayList<>();
    private Order acceptedOffer = null;
    private OrderAcceptance acceptance = OrderAcceptance.Cancel;

    private Price currentPrice = null;

    public MobileObjectImpl(TaxaService service)
    {
        this.service = service;
    }

    @Override
    public MobileObjectState getState()
    {
        return state;
    }

    /**
     * Returns state description text resource id. Returns zero if no resource defined
     *
     * @return string resource
     */
    @Override
    public int getStateTextId()
    {
        // Any state not handled by the switch leaves res at zero.
        int res = 0;
        switch (getState())
        {
            case Free:
                res = R.string.mobile_object_state_free;
                break;
            case Paused:
                res = R.string.mobile_object_state_paused;
                break;
            case FiveMinOut:
                res = R.string.mobile_object_state_five_min_out;
                break;
            case AccidentalPassenger:
                res = R.string.mobile_object_state_accidental_passenger;
                break;
            case OnOrder:
                res = R.string.mobile_object_state_on_order;
                break;
            case OrderFinished:
                res = R.string.mobile_object_state_order_finished;
                break;
            case OrderCanceled:
                res = R.string.mobile_object_state_order_canceled;
                break;
            case OrderWaitingPassenger:
                res = R.string.mobile_object_state_order_waiting_passenger;
                break;
            case CallMe:
                res = R.string.mobile_object_state_call_me;
                break;
            case Alarm:
                res = R.string.mobile_object_state_alarm;
        }
        return res;
    }

    @Override
    public void setState(MobileObjectState value)
    {
        synchronized (syncObject)
        {
            // Setting the same value is a no-op: no server request is sent and a running reporter
            // is not replaced.
            if (state != value)
            {
                state = value;
                // Dropping the reference makes the running reporter's reports() false, so it exits
                // at its next check even if the new state is OnOrder.
                finishedStateReporter = null;
                getService().getServer().RequestUpdateMobileObjectState(state);
                if (state == MobileObjectState.OrderFinished)
                {
                    // keeps reporting the finished state, reconnecting periodically, until the state changes
                    final Thread updateStatusToNotCurrent = new Thread(new Runnable()
                    {
                        /**
                         * True while no later setState has changed the state, and the state is
                         * OrderFinished or, as the server may still report it, OnOrder.
                         */
                        private boolean reports()
                        {
                            synchronized (syncObject)
                            {
                                // Comparing with the current thread lets an old reporter exit even
                                // when the state later returns to OrderFinished and a newer
                                // reporter takes over.
                                return finishedStateReporter == Thread.currentThread()
                                        && (state == MobileObjectState.OrderFinished || state == MobileObjectState.OnOrder);
                            }
                        }

                        @Override
                        public void run()
                        {
                            // Passes are about 2 s apart, so the first reconnect comes on the
                            // third pass, about 6 s after start, and later ones at least 5 s after
                            // the previous reconnect.
                            long lastReconnectTime = System.currentTimeMillis();
                            // Each pass sleeps about 2 s. The thread leaves once reports() is
                            // false, so it neither sends nor reconnects after the driver's next
                            // state. Interrupts are printed and ignored.
                            while (true)
                            {
                                try
                                {
                                    Thread.sleep(2000);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                if ((System.currentTimeMillis() - lastReconnectTime) > 5000 && reports())
                                {
                                    // The reconnect runs outside the lock, so setState is not
                                    // blocked while connecting.
                                    getService().getServer().connect(getLoginId(), getPassword());
                                    lastReconnectTime = System.currentTimeMillis();
                                    try
                                    {
                                        Thread.sleep(2000);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                // Checked under the lock that setState sends under, so no
                                // finished report is sent after a new state has been. In
                                // OrderFinished it is sent twice per pass.
                                synchronized (syncObject)
                                {
                                    if (!reports())
                                    {
                                        break;
                                    }
                                    getService().getServer().RequestUpdateMobileObjectState(MobileObjectState.OrderFinished);
                                    if (state != MobileObjectState.OnOrder)
                                    {
                                        getService().getServer().RequestUpdateMobileObjectState(MobileObjectState.OrderFinished);
                                    }
                                }
                            }
                        }
                    });
                    // Assigned under the lock before start, so the thread's first reports()
                    // already finds itself registered.
                    finishedStateReporter = updateStatusToNotCurrent;
                    updateStatusToNotCurrent.start();
                }
            }
        }
    }

    @Override
    public void setStateWithoutNotify(MobileObjectState value)
    {
        // Unlike setState, nothing is sent and finishedStateReporter is kept, so a running
        // reporter goes on while the new state is OnOrder or OrderFinished and stops otherwise.
        synchronized (syncObject)
        {
            if (state != value)
            {
                state = value;
            }
        }
    }

    @Override
    public short getLoginId()
    {
        // Stored as an int and cast to short, so values outside the short range wrap: 70000
        // becomes 4464; a missing setting gives 0.
        return (short) getService().getSettings().getInt(TaxaSettings.USER_NAME, 0);
    }

    @Override
    public String getPassword()
    {
        return getService().getSettings().getString(TaxaSettings.PASSWORD, "");
    }

    @Override
    public Trip getCurrentTrip()
    {
        return currentTrip;
    }

    protected TripImpl getCurrentTripImplementation()
    {
        return currentTrip;
    }

    @Override
    public boolean hasTrip()
    {
        // Every trip action below does nothing when there is no trip or the trip is already
        // Complete.
        return currentTrip != null && !currentTrip.inState(Trip.State.Complete);
    }

    @Override
    public void cancelWaiting()
    {
        if (hasTrip())
        {
            currentTrip.CancelWaiting();
            // setState notifies the server before dataChanged lets the rest of the app refresh.
            setState(MobileObjectState.OrderCanceled);
            getService().dataChanged();
            ExceptionReporter.setLastAction("cancelWaiting");
        }
    }

    @Override
    public void startTrip()
    {
        if (hasTrip())
        {
            // Starting the trip also leaves the parking: the field is cleared and the server is
            // told, and unregisterOnParking triggers a second dataChanged.
            currentTrip.Start();
            setState(MobileObjectState.OnOrder);
            currentParking = null;
            unregisterOnParking();
            getService().dataChanged();
            ExceptionReporter.setLastAction("startTrip");
        }
    }

    @Override
    public Trip completeTrip()
    {
        // Stays null when there is no active trip, so callers must check the result.
        TripImpl result = null;
        if (hasTrip())
        {
            result = getCurrentTripImplementation();
            result.Stop();
            // Entering OrderFinished starts the background reporter in setState.
            setState(MobileObjectState.OrderFinished);
            getService().dataChanged();
            ExceptionReporter.setLastAction("completeTrip");
        }
        return result;
    }

    @Override
    public void pauseTrip()
    {
        if (hasTrip())
        {
            // Pausing and resuming change only the trip; the mobile object state is left as it is.
            currentTrip.Pause();
            getService().dataChanged();
            ExceptionReporter.setLastAction("pauseTrip");
        }
    }

    @Override
    public void resumeTrip()
    {
        if (hasTrip())
        {
            currentTrip.Resume();

            getService().dataChanged();
            ExceptionReporter.setLastAction("resumeTrip");
        }

    }

    @Override
    public boolean getOnParking()
    {
        // Only setCurrentParking, startTrip and unregisterOnParking change the parking;
        // registerOnParking leaves it unchanged.
        return getCurrentParking() != null;
    }

    @Override
    public Parking getCurrentParking()
    {
        return currentParking;
    }

    public void setCurrentParking(Parking value)
    {
        currentParking = value;
    }

    /**
     * Returns the 1-based position of this car on the current parking, or zero if it is not listed.
     */
    @Override
    public int getOnParkingNumber()
    {
        // For carIds {12, 7, 31} and login id 7 the loop stops at index 1 and returns 2.
        int result = 0;
        Parking parking = getCurrentParking();
        if (parking != null && parking.getCarIds() != null)
        {
            int orderIndex = 0;
            short loginId = getLoginId();
            for (short carId : parking.getCarIds())
            {
                if (carId == loginId)
                {
                    result = orderIndex + 1;
                    break;
                }
                ++orderIndex;
            }
        }
        return result;
    }

    @Override
    public void registerOnParking(Parking parking)
    {
        IServer server = getService().getServer();
        // Distribution is requested only when the server exists and accepts the registration.
        if (server != null && server.RegisterOnParking(parking))
        {
            server.RequestParkingDistribution();
        }
        ExceptionReporter.setLastAction("registerOnParking");
    }

    @Override
    public void unregisterOnParking()
    {
        getService().getServer().UnregisterOnParking();
        // The local parking is cleared whatever the server call did.
        currentParking = null;
        getService().dataChanged();
        ExceptionReporter.setLastAction("unregisterOnParking");
    }

    protected TaxaService getService()
    {
        return service;
    }

    //-----------------------------------------
    // Offers management

    /**
     * Gets offers
     */
    @Override
    public List<Order> getOffers()
    {
        return offers;
    }

    /**
     * Removes all offers
     */
    @Override
    public void cancelOffers()
    {
        offers.clear();
        // A null order with Cancel tells the server that all offers are declined.
        getService().getServer().AcceptOrder(null, OrderAcceptance.Cancel);
        ExceptionReporter.setLastAction("cancelOffers");
    }

    /**
     * Removes the offer specified from the offers list
     */
    @Override
    public void cancelOffer(Order order)
    {
        // The loop breaks right after remove, so the iterator is not advanced over the changed
        // list; only the first offer with a matching id is removed.
        for (Order src : offers)
        {
            if (src.getId() == order.getId())
            {
                offers.remove(src);
                break;
            }
        }
    }

    @Override
    public boolean hasUrgentOffers()
    {
        // True as soon as one offer has not expired; false for an empty list.
        boolean result = false;
        for (Order offer : offers)
        {
            if (!offer.isOfferExpired())
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Selects offer as an accepted one.
     *
     * @param order - offer to accept.
     */
    @Override
    public boolean acceptOffer(Order order, OrderAcceptance acceptance)
    {
        // Local fields are updated before the server call and are kept even if the call returns
        // false.
        offers.clear();
        acceptedOffer = order;
        this.acceptance = acceptance;
        boolean res = getService().getServer().AcceptOrder(order, acceptance);
        ExceptionReporter.setLastAction("acceptOffer");
        return res;
    }

    /**
     * Same local update as acceptOffer but without contacting the server, always reporting
     * success.
     */
    public boolean acceptOfferWithoutNotify(Order order, OrderAcceptance acceptance)
    {
        offers.clear();
        acceptedOffer = order;
        this.acceptance = acceptance;
        ExceptionReporter.setLastAction("acceptOffer");
        return true;
    }

    public void addOffer(Order order)
    {
        // prevent offer duplicates
        for (Order src : offers)
            if (src.getId() == order.getId())
                return;

        // add the offer
        offers.add(order);
        // Reached only for a new id, so a duplicate neither changes the list nor triggers a
        // refresh.
        service.dataChanged();
    }

    /**
     * Returns accepted offer
     *
     * @return null if no offer accepted
     */
    @Override
    public Order getAccepetedOffer()
    {
        return acceptedOffer;
    }

    public OrderAcceptance getAcceptance()
    {
        return acceptance;
    }

    public void takeOrder(Order offer, int boardingTime)
    {
        // The trip is built with whatever price is current now; a later setCurrentPrice pushes a
        // new price into it.
        currentTrip = new TripImpl(boardingTime, offer, getCurrentPrice(), getService().getLocationProvider());
        setState(MobileObjectState.OnOrder);

        Intent intent = new Intent(Actions.TRIP_STARTED);
        getService().sendBroadcast(intent);
        ExceptionReporter.setLastAction("takeOrder");
    }

    public void cancelAcceptance()
    {
        // Only the accepted order is cleared; the acceptance value stays as it was.
        acceptedOffer = null;
        setState(MobileObjectState.Free);

        Intent intent = new Intent(Actions.ACCEPTANCE_CANCELED);
        getService().sendBroadcast(intent);
        ExceptionReporter.setLastAction("cancelAcceptance");
    }

    public void updateOrderInfo(Order order)
    {
        Intent intent = new Intent(Actions.UPDATE_ORDER_INFO);
        intent.putExtra(Params.ORDER, order);
        getService().sendBroadcast(intent);
        ExceptionReporter.setLastAction("updateOrderInfo");
    }

    public Price getCurrentPrice()
    {
        return currentPrice;
    }

    public void setCurrentPrice(Price price)
    {
        currentPrice = price;
        // The price also goes to a completed trip, since currentTrip is never reset.
        if (getCurrentTripImplementation() != null)
        {
            getCurrentTripImplementation().setPrice(price);
        }
    }

    @Override
    public void cantFindPassenger()
    {
        // From any state other than OnOrder only the action name is recorded.
        if (getState() == MobileObjectState.OnOrder)
        {
            setState(MobileObjectState.OrderWaitingPassenger);
        }
        ExceptionReporter.setLastAction("cantFindPassenger");
    }
}
