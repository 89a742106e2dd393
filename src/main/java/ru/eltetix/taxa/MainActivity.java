/*
 * Root activity that moves through the app's screens by launching each child screen for a result
 * and routing that result to the next screen: settings, order selection, waiting for the client,
 * and the trip. No work starts until both onStart and the taxa service initialization have called
 * Initialize. A result that arrives before the service exists is held and replayed there. A
 * TRIP_STARTED broadcast opens the waiting screen, and a progress dialog covers the time between
 * accepting an offer and its confirmation.
 */
package ru.eltetix.taxa;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import ru.eltetix.taxa.domain.MobileObject;
import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.domain.Trip;
import ru.eltetix.taxa.services.ITaxaService;

public class MainActivity extends TaxaUIActivity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResultImpl switches on them to
	 * pick the next screen.
	 */
	static final int REQUEST_SHOW_SETTINGS = 4;
	static final int REQUEST_SELECT_ORDER = 1;
	static final int REQUEST_WAIT_CLIENT = 2;
	static final int REQUEST_SHOW_TRIP = 3;
	protected static String LOG_TAG = "MainActivity"; 

	/**
	 * False until the first Initialize call, which only flips it. It is never cleared here, so
	 * every later onStart or service initialization runs the full Initialize.
	 */
	private boolean canInit = false;
	/**
	 * Stops repeated TRIP_STARTED broadcasts from opening the waiting screen twice; reset on each
	 * onStart.
	 */
	private boolean onTripStartedExecuted = false;
    
    private BroadcastReceiver onTripStarted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!onTripStartedExecuted) {
				waitForClient();
				onTripStartedExecuted = true;
			}
		}
		
	};
    /**
     * Non-null from an accepted offer until cancellation, timeout handling or a waiting result
     * dismisses it; onStart uses it to tell that a confirmation is pending.
     */
    private ProgressDialog progressDialog = null;
	/**
	 * Holds at most one deferred result; a second result before the service exists replaces the
	 * first.
	 */
	private Runnable suspendedActivityResult = null;
	private long restorLastTripLastCallTime = 0;
	/**
	 * Set in onCreate and cleared by any activity result, so settings open only on a fresh start
	 * with no result to handle.
	 */
	private boolean needShowFirstActivity = true;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	};

	@Override
    protected void onStart() {
    	super.onStart();
    	Log.d(LOG_TAG, "onStart");
    	onTripStartedExecuted = false;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(onTripStarted, new IntentFilter(Actions.TRIP_STARTED), Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(onTripStarted, new IntentFilter(Actions.TRIP_STARTED));
    	}
    	// An approval that came while the order result was handled, before the receiver above was
    	// registered, started the trip unheard: open the waiting screen for it now.
    	ITaxaService service = getTaxaService();
    	if (progressDialog != null && service != null && service.getMobileObject().hasTrip()
    			&& service.getMobileObject().getCurrentTrip().inState(Trip.State.Waiting)) {
    		onTripStarted.onReceive(this, null);
    	}
    	// Counts as one of the two calls Initialize needs before it does any work.
    	Initialize();
   	}

	@Override
	protected void onStop() {
    	Log.d(LOG_TAG, "onStop");
		// Paired with the registration in onStart, so trip-start broadcasts are heard only while
		// the activity is started.
		unregisterReceiver(onTripStarted);
		super.onStop();
	}
	
	@Override
	protected void onInitializeTaxaService() {
		super.onInitializeTaxaService();
		Initialize();
	}	
	
	/**
	 * The first call only sets canInit. Later calls replay a deferred result, which also stops
	 * settings from opening; otherwise they open settings while needShowFirstActivity is true. It
	 * is synchronized, so the calls from onStart and from the service hook cannot interleave.
	 */
	private synchronized void Initialize() {
	    if(canInit) {
	    	if(suspendedActivityResult != null) {
	    		System.out.println("running suspended onActivityResult");
	    		suspendedActivityResult.run();
	    		suspendedActivityResult = null;
	    		needShowFirstActivity = false;
	    	}
	    	if(needShowFirstActivity) { 
	    		showSettings();
	    	}
	    } else 
	    	canInit = true;
		
	}
	
	@Override
	protected void checkNeedChangeActivity() {
		// override empty
	}
	
	
	@Override
	protected void onOrderCancelled() {
		Log.d(LOG_TAG, "order cancelled");
        // Closes the confirmation dialog before the base handling, whether the cancellation came
        // from the service or from the confirmation timeout.
        if (progressDialog != null) {
            Log.d(LOG_TAG, "need to close waiting dialog");
            progressDialog.dismiss();
            progressDialog = null;
        }

		super.onOrderCancelled();
	}
	@Override
	protected void onOrderCancelledConfirm() {
		super.onOrderCancelledConfirm();
		// After the cancellation is confirmed, the flow returns to order selection.
		selectParking();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needShowFirstActivity = true;
	}
	
	protected void onOrderSelected(Order order, OrderAcceptance acceptance) {
		ITaxaService taxaService = getTaxaService();
		if(taxaService != null && order != null) {
			MobileObject obj = taxaService.getMobileObject();
			// Only an offer that acceptOffer accepts shows the dialog and starts the 10-second
			// confirmation timer; otherwise nothing changes.
			if(obj.acceptOffer(order, acceptance)) {
	            this.progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_text_wait_confirm));
	            new Thread(new Runnable() {
	                @Override
	                public void run() {
	                    try {
	                        Thread.sleep(10000);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                    onConfirmWaitingTimeout();
	                }
	            }).start();
			}
		}
	}
	
	/**
	 * Runs on the timer thread. If no trip exists 10 s after acceptance, the offer is handled as
	 * cancelled on the UI thread, which owns the dialog. If a trip exists, nothing happens here
	 * and the waiting result closes the dialog.
	 */
	protected void onConfirmWaitingTimeout() {
		Log.d(LOG_TAG, "order confirm waiting timeout expired");
        ITaxaService taxaService = getTaxaService();
        if(taxaService != null) {
            MobileObject mo = taxaService.getMobileObject();
            if(mo != null) {
                if(!mo.hasTrip()) {
                    runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onOrderCancelled();
						}
					});
                }
            }
        }
	}

	protected void onOrderSelectionCanceled() {
    	// Cancelling order selection closes this root activity.
    	finish();
	}

	/**
	 * Without a service nothing happens; otherwise it closes any leftover dialog, starts the trip
	 * on the mobile object and opens the trip screen.
	 */
	protected void onClientWaitingComplete() {
		ITaxaService taxaService = getTaxaService();
		if(taxaService != null) {
	        if (progressDialog != null) {
	        	progressDialog.dismiss();
	            progressDialog = null;
	        }
	        MobileObject mo = taxaService.getMobileObject();
	        mo.startTrip();
	        showTrip();
		}
	}

	/**
	 * Waiting is cancelled on the mobile object only when the service is present. The dialog is
	 * still closed, the toast shown and order selection reopened without it.
	 */
	protected void onClientWaitingCanceled() { 
		ITaxaService taxaService = getTaxaService();
		if(taxaService != null) {
			MobileObject mo = taxaService.getMobileObject();
			mo.cancelWaiting();
		}
        if (progressDialog != null) {
        	progressDialog.dismiss();
            progressDialog = null;
        }
		Toast.makeText(getApplicationContext(), R.string.toast_cancel_waiting, Toast.LENGTH_SHORT).show();
		selectParking();
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child result means the flow is already under way, so Initialize must not reopen
		// settings.
		needShowFirstActivity = false;
		if(getTaxaService() == null) {
			System.out.println("suspend onActivityResult");
			suspendedActivityResult = new Runnable() {
				@Override
				public void run() {
					onActivityResultImpl(requestCode, resultCode, data);
				}
			};
		} else {
			onActivityResultImpl(requestCode, resultCode, data);
		}
	}
	
	private void onActivityResultImpl(int requestCode, int resultCode,  Intent data) {
		// Result codes other than those handled below are ignored.
		switch(requestCode) {
		case REQUEST_SELECT_ORDER: {
			switch(resultCode) {
			case RESULT_OK: {
				// A RESULT_OK from order selection must carry data. It holds either the restore
				// flag, which reopens the waiting screen for the last trip, or an order with its
				// acceptance.
				if(data.getBooleanExtra(Params.RESTORE_LAST_TRIP, false)) {
					restoreLastTrip();
					break;
				}
				Order order = (Order) data.getSerializableExtra(Params.ORDER);
				OrderAcceptance acceptance = (OrderAcceptance) data.getSerializableExtra(Params.ACCEPTANCE_MINUTES);
				onOrderSelected(order, acceptance);
				break;
			}
			case RESULT_CANCELED:
				onOrderSelectionCanceled();		
				break;
			}
			break;
		}
		case REQUEST_WAIT_CLIENT: {
			switch(resultCode) {
			case RESULT_OK:
				onClientWaitingComplete();
				break;
			case RESULT_CANCELED:
				onClientWaitingCanceled();
				break;
			}
			break;
		}
		case REQUEST_SHOW_TRIP: {
			// Whatever the trip screen returns, the next step is choosing a new order.
			selectParking();
			break;
		}
		case REQUEST_SHOW_SETTINGS: {
			// Leaving settings picks the first working screen from the current trip state.
			showFirstActivity();
			break;
		}
		}		
	}

	protected void selectParking() 	{
		Intent intent = new Intent(getApplicationContext(), SelectParking.class);
		
		startActivityForResult(intent, REQUEST_SELECT_ORDER);
	}

	protected void showSettings() 	{
		Intent intent = new Intent(getApplicationContext(), TaxaSettings.class);
		
		startActivityForResult(intent, REQUEST_SHOW_SETTINGS);
	}
	
	protected void restoreLastTrip() {
		Log.d("123", "call restoreLastTrip");
		// A call within 2000 ms of the last accepted one is dropped. Example: if a call is
		// accepted at t=10000, a call at t=11500 returns (1500 < 2000) and one at t=12100
		// launches.
		if(System.currentTimeMillis() - restorLastTripLastCallTime < 2000 ) 
			return;
		
		restorLastTripLastCallTime = System.currentTimeMillis();
		
		Intent intent = new Intent(getApplicationContext(), OrderWaiting.class);
		intent.putExtra(Params.RESTORE_LAST_TRIP, true);
		
		startActivityForResult(intent, REQUEST_WAIT_CLIENT);
		Log.d("123", "restoreLastTrip ok");
	}
	
	protected void waitForClient() {
		Log.d("123", "call waitForClient");
		Intent intent = new Intent(getApplicationContext(), OrderWaiting.class);
		
		startActivityForResult(intent, REQUEST_WAIT_CLIENT);
	}
	
	protected void showTrip() {
		Intent intent = new Intent(getApplicationContext(), TripActivity.class);
		
		startActivityForResult(intent, REQUEST_SHOW_TRIP);
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	//ignore back button on main activity
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
    }

	@Override
	protected int GetActivityLayoutResId() {
		return R.layout.main;
	}
	
	/**
	 * Needs an initialized service. With a trip and state OnOrder, Paused or
	 * OrderWaitingPassenger, a Waiting trip opens the waiting screen, a WaitingCanceled trip opens
	 * order selection and any other trip state opens the trip screen. Every other case opens order
	 * selection.
	 */
	private void showFirstActivity() {
		ITaxaService service = getTaxaService();
		MobileObjectState currentState = getTaxaService().getMobileObject().getState();
		Log.i(LOG_TAG, String.format("Current mobile object state: %s", currentState));
		if(service.getMobileObject().hasTrip() && 
				(currentState == MobileObjectState.OnOrder || 
					currentState == MobileObjectState.Paused ||
					currentState == MobileObjectState.OrderWaitingPassenger				
				)) 
		{
			if(service.getMobileObject().getCurrentTrip().inState(Trip.State.Waiting)) {
				waitForClient();
			} else if(!service.getMobileObject().getCurrentTrip().inState(Trip.State.WaitingCanceled)) {				
		    	showTrip();
	    	} else {
	    		selectParking();
	    	}			
		} else {
    		selectParking();			
		}
		
	}
}
