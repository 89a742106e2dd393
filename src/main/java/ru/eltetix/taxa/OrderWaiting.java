/*
 * Screen shown while the client is awaited for the current trip. It finishes with RESULT_OK when
 * the client is seated and with RESULT_CANCELED when waiting is declined; MainActivity turns these
 * into starting or cancelling the trip. A timer refreshes it every 30 s, and an UPDATE_ORDER_INFO
 * broadcast received while resumed replaces the trip's order and refreshes at once. When no trip
 * remains, the next refresh closes the screen.
 */
package ru.eltetix.taxa;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.Trip;
import ru.eltetix.taxa.services.ITaxaService;
import ru.eltetix.taxa.utils.SoundManager;

public class OrderWaiting extends TaxaUIActivity {

	private TextView mTextOrderDetails;
	private TextView mTextServiceName;
	private TextView mTextWaitTime;
	private Button mNoClientBtn;
	

	
	/**
	 * Makes the timeout sound play once per instance, on the first refresh where the remaining
	 * minutes are zero or below.
	 */
	boolean failSoundPlayed = false;

	private View.OnClickListener mButtonsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The click sound plays before any button is handled.
			SoundManager.getInstance().playSound(R.raw.click);
			int btnId = v.getId();
			switch(btnId) {
			case R.id.seat:
				completeClientWaiting();
				break;
			case R.id.order_waiting_menu:
				openOptionsMenu();
				break;
			case R.id.noClient:	
				Toast.makeText(getApplicationContext(), R.string.string_message_to_base_sended, Toast.LENGTH_SHORT).show();				
				// Reports the missing passenger to the mobile object but leaves the screen open.
				getTaxaService().getMobileObject().cantFindPassenger();
				
				break;
			case R.id.decline:
				// Declining needs confirmation: only Yes cancels waiting, and No just closes the
				// dialog.
				new AlertDialog.Builder(OrderWaiting.this)
					.setMessage(R.string.decline_order_dialog_message)
					.setPositiveButton(R.string.dialor_button_yes, new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelClientWaiting();
						}
					})
					.setNegativeButton(R.string.dialog_button_no, null)
					.create()
					.show();
				break;
			}
			
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpdateOnTimer(true);
		// At 30000 ms, the waiting minutes are redrawn twice a minute.
		setUpdateTimerPeriod(30000);
		setNeedWakeLock(true);
		
		mTextOrderDetails = (TextView) findViewById(R.id.textOrderDetails);
		mTextServiceName = (TextView) findViewById(R.id.textServiceName);
		mTextWaitTime = (TextView) findViewById(R.id.textWaitTime);
		
		
		findViewById(R.id.seat).setOnClickListener(mButtonsListener);
		findViewById(R.id.delay).setOnClickListener(mButtonsListener);
		findViewById(R.id.decline).setOnClickListener(mButtonsListener);
		findViewById(R.id.order_waiting_menu).setOnClickListener(mButtonsListener);
		mNoClientBtn = (Button)findViewById(R.id.noClient);
		mNoClientBtn.setOnClickListener(mButtonsListener);
	}
	
	public Order getOrder() {
		Trip trip = getTrip();
		// Null when there is no service or no current trip; doUpdateControls treats that as the
		// end of waiting.
		return trip == null ? null : trip.getOrder();
	}
	
	public Trip getTrip() {
		ITaxaService taxaService = this.getTaxaService();
		return (taxaService != null && taxaService.getMobileObject().hasTrip()) 
				? taxaService.getMobileObject().getCurrentTrip() : null; 
	}
	

	@Override
	protected void doUpdateControls() {
		super.doUpdateControls();
		
		Order order = getOrder();
		
		if(order == null) {
			// The trip is gone, so there is nothing left to wait for.
			finish();
			return;
		}
		
		mTextOrderDetails.setText(String.format("%s\n%s", order.getAddress(), order.getCustomer()));
		mTextServiceName.setText(order.getComments());
		mTextWaitTime.setText(String.format("%d", getTrip().getMinutesToEndWaiting()));
		// The no-client button is usable only once getMinutesToEndWaitingX is zero or below, e.g.
		// 3 keeps it disabled and 0 enables it.
		mNoClientBtn.setEnabled(getTrip().getMinutesToEndWaitingX() <= 0);
		if(!failSoundPlayed && getTrip().getMinutesToEndWaiting() <= 0) {
			failSoundPlayed = true; 
			SoundManager.getInstance().playSound(R.raw.timeout);
		}
	}

	protected void cancelClientWaiting() {
	    Intent intent = new Intent();
	    // The intent carries no extras; MainActivity reads only the result code for
	    // REQUEST_WAIT_CLIENT.
	    setResult(RESULT_CANCELED, intent);
	    finish();		
	}
	
	protected void completeClientWaiting() {
	    Intent intent = new Intent();
	    setResult(RESULT_OK, intent);
	    finish();
	}	

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	//ignore back button while waiting for the client
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
    }


	@Override
	protected int GetActivityLayoutResId() {
		return R.layout.order_waiting;
	}


	@Override
	protected void onOrderCancelledConfirm() {
		super.onOrderCancelledConfirm();
		// A confirmed order cancellation ends waiting the same way as a declined client, so
		// MainActivity cancels waiting and reopens order selection.
		cancelClientWaiting();
	}
	
	private BroadcastReceiver mOrderUpdateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Order order = (Order)intent.getSerializableExtra(Params.ORDER);
			
			// Without a trip the broadcast is ignored. Otherwise the order from the extra replaces
			// the trip's current order before the controls refresh.
			final Trip trip = getTrip();
			if(trip != null)
			{
				trip.updateCurrentOrder(order);
				Log.d("OrderWaiting", String.format("Update order info. Order ID: %d", order.getId()));
				updateControls();
			}
		}
	};
	
	

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on resume and removed on pause, so order updates are applied only while the
		// screen is in the foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mOrderUpdateBroadcastReceiver, new IntentFilter(Actions.UPDATE_ORDER_INFO), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mOrderUpdateBroadcastReceiver, new IntentFilter(Actions.UPDATE_ORDER_INFO));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(mOrderUpdateBroadcastReceiver);
	}


	@Override
	protected int getOptionMenuResId() {
		return R.menu.trip_menu;
	}
}
