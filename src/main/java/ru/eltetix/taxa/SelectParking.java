/*
 * Shows the service's parkings as a paged grid whose column and row counts follow screen
 * orientation, and offers a context menu to register on a parking or request its orders.
 * doUpdateControls reloads the parking list from the service. updateNavigation then derives the
 * page size and page count and clamps pageNum, and updateParkingsView copies the current page into
 * the adapter. onNavigation and onConfigurationChanged change pageNum or orientation and call the
 * same refresh. Order offers, whether broadcast or found urgent on resume, open SelectOrder for a
 * result, and an accepted order or a started trip finishes this activity with RESULT_OK.
 */
package ru.eltetix.taxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.eltetix.taxa.domain.MobileObject;
import ru.eltetix.taxa.domain.Parking;
import ru.eltetix.taxa.ui.IOnNavigationListener;
import ru.eltetix.taxa.ui.NavigationType;
import ru.eltetix.taxa.ui.ScreenNavigation;
import ru.eltetix.taxa.ui.SelectParkingItemAdapter;
import ru.eltetix.taxa.utils.SoundManager;

public class SelectParking extends TaxaUIActivity implements IOnNavigationListener {
	/**
	 * Request code that onActivityResult matches to recognise the SelectOrder result.
	 */
	final static int REQUEST_SELECT_ORDER = 1;
	
	protected final int PORTRAIT_COLUMN_COUNT = 3;
	protected final int PORTRAIT_ROW_COUNT = 6;
	protected final int LANDSCAPE_COLUMN_COUNT = 6;
	protected final int LANDSCAPE_ROW_COUNT = 3;
	
	protected int columnCount = PORTRAIT_COLUMN_COUNT;
	protected int rowCount = PORTRAIT_ROW_COUNT;
	/**
	 * The starting 12 is replaced by columnCount * rowCount, which is 18 in either orientation, on
	 * the first updateNavigation call.
	 */
	protected int pageSize = 12;
	protected int pageCount = 1;
	/**
	 * Zero-based index of the shown page, kept within 0 to pageCount - 1 by updateNavigation and
	 * onNavigation.
	 */
	protected int pageNum = 0;
	protected int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	protected final String LOG_TAG = "SelectParking";
	protected final String ORIENTATION_DATA = "SelectParkingOrientation";
	
	private SelectParkingItemAdapter parkingsViewAdapter = null;
	List<Parking> parkings = null;
	GridView selectParkingsView = null;
	ScreenNavigation navigation = null;
	
	/**
	 * Lets repeated ORDER_OFFERED broadcasts start SelectOrder only once per resume.
	 */
	private boolean onOrderOffersRecevieExecuted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNeedWakeLock(true);
		selectParkingsView = (GridView)findViewById(R.id.selectParkingList);
		parkingsViewAdapter = new SelectParkingItemAdapter(this);
		selectParkingsView.setAdapter(parkingsViewAdapter);
		// A long press on a grid cell opens the menu inflated in onCreateContextMenu.
		registerForContextMenu(selectParkingsView);
		navigation = (ScreenNavigation)findViewById(R.id.selectParkingNavigation);
		navigation.setOnNavigationListener(this);
		ScreenNavigation.NavigationSettings settings = navigation.getSettings();
		// The middle button opens the options menu; see onNavigation.
		settings.setMiddleVisible(true);
		settings.setMiddleEnabled(true);
		settings.setMiddleName("Меню");
		navigation.setSettings(settings);
		// определение и выставление ориентации
		if (getWindowManager().getDefaultDisplay().getHeight() / 
			getWindowManager().getDefaultDisplay().getWidth() > 0.0)
			currentOrientation = Configuration.ORIENTATION_PORTRAIT;
		else currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset on each resume so the first offer broadcast after returning is handled again.
		onOrderOffersRecevieExecuted = false;
		IntentFilter intentFilter = new IntentFilter(Actions.ORDER_OFFERED);
		// Registered here and unregistered in onPause, so offer broadcasts are acted on only while
		// the activity is resumed.
		registerReceiver(newOrderOffersReceiver, intentFilter);
		// Offers that arrived while the receiver was unregistered produce no new broadcast, so
		// they are checked directly.
		checkNeedShowOffers();
	}
	
	private void checkNeedShowOffers() {
		// The service is null until the TaxaActivity binding connects, so a resume before that
		// skips the check.
		if (getTaxaService() != null && 
				getTaxaService().getMobileObject().hasUrgentOffers())
			selectOrders();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(newOrderOffersReceiver);
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "onStart");
		// Registered in onStart and unregistered in onStop, so a trip start is caught even while
		// the activity is paused but still started.
		registerReceiver(onTripStarted, new IntentFilter(Actions.TRIP_STARTED));  
	}
	
	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "onStop");
		unregisterReceiver(onTripStarted);
		super.onStop();
	}

	private BroadcastReceiver newOrderOffersReceiver =
		new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!onOrderOffersRecevieExecuted) {
					selectOrders();
					onOrderOffersRecevieExecuted = true;
				}
			}
		};
	
	@Override
	protected void doUpdateControls() {
		super.doUpdateControls();
		MobileObject mobileObject = getTaxaService().getMobileObject();
		// A queue position of 0 falls back to the state text; otherwise the text reads as the
		// parking name followed by the position.
		if (mobileObject.getOnParking() && mobileObject.getOnParkingNumber() != 0)
			getStatusBar().setStatusText(String.format("%s: %d-й", mobileObject.getCurrentParking().getName(), mobileObject.getOnParkingNumber()));
		else getStatusBar().setStatusText(getString(mobileObject.getStateTextId()));
		getStatusBar().setStatusText2("");
		// The list is reloaded on every refresh, so the page values below are recomputed against
		// its current size.
		parkings = getTaxaService().getParkings();
		updateNavigation();
		updateParkingsView();
	}
	
	protected void updateNavigation() {
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(LOG_TAG, "Orientation: ORIENTATION_LANDSCAPE");
			columnCount = LANDSCAPE_COLUMN_COUNT;
			rowCount = LANDSCAPE_ROW_COUNT;
		} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(LOG_TAG, "Orientation: ORIENTATION_PORTRAIT");
			columnCount = PORTRAIT_COLUMN_COUNT;
			rowCount = PORTRAIT_ROW_COUNT;
		}
		pageSize = columnCount * rowCount;
		Log.d(LOG_TAG, String.format("Page Size: %s", pageSize));
		// Ceiling division: 20 parkings with pageSize 18 give 20 / 18 = 1, and since 18 < 20 the
		// count becomes 2; an empty list gives 0 pages.
		pageCount = parkings.size() / pageSize;
		if (pageCount * pageSize < parkings.size()) {
			pageCount++;
		}
		// A shorter list moves the shown page back to its last one.
		if (pageNum > pageCount - 1)
			pageNum = Math.max(pageCount - 1, 0);
		ScreenNavigation.NavigationSettings settings = navigation.getSettings();
		// With 2 pages and pageNum 0, forward is enabled and backward disabled; a single page
		// disables both.
		settings.setForwardEnabled(pageCount > 1 && pageNum != pageCount - 1);
		settings.setBackwardEnabled(pageCount > 1 && pageNum != 0);
		navigation.setSettings(settings);
	}
	
	protected void updateParkingsView() {
		List<Parking> pagedParkings = new ArrayList<Parking>();
		// Copies at most pageSize items starting at pageNum * pageSize; for 20 parkings on page 1
		// of size 18, the loop stops after i = 1.
		for (int i = 0; i < pageSize && pageNum * pageSize + i < parkings.size(); i++) {
			pagedParkings.add(parkings.get(pageNum * pageSize + i));			
		}
		// Column count is reset on every refresh because orientation may have changed since the
		// last one.
		selectParkingsView.setNumColumns(columnCount);
		parkingsViewAdapter.setParkings(pagedParkings);
		parkingsViewAdapter.notifyDataSetChanged();
	}
	
	protected void selectOrders() {
		Intent intent = new Intent(getApplicationContext(), SelectOrder.class);
		startActivityForResult(intent, REQUEST_SELECT_ORDER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SELECT_ORDER) {
			if (resultCode == RESULT_OK) {
				// Passes the chosen order's data up to this activity's caller, then closes.
				setResult(RESULT_OK, data);
				finish();
			} else {
				// Any other result, back included, cancels the pending offers.
				getTaxaService().getMobileObject().cancelOffers();
			}
		}
	}
	
	@Override
	protected int GetActivityLayoutResId() {
		return R.layout.select_parking;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		SoundManager.getInstance().playSound(R.raw.click);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.parking_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		SoundManager.getInstance().playSound(R.raw.click);
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The adapter item id is narrowed to a byte to look up the parking in the service.
		byte parkingId = (byte)info.id;
		Parking parking = getTaxaService().getParking(parkingId);
		Log.d("PARKING_ITEM_CLICK", String.format("ID: %d", parkingId));
		switch(item.getItemId()){
		case R.id.parkingMenuRegister:
			getTaxaService().getMobileObject().registerOnParking(parking);
			break;
		case R.id.parkingMenuSeeOrders:
			getTaxaService().requestParkingOrdersInfo(parking);
			break;
		// Cancel closes the menu and falls through to the default, returning the superclass
		// result.
		case R.id.parkingMenuCancel:
			this.closeContextMenu();
		default:
			return super.onContextItemSelected(item);
		}
		
		// Register and see-orders report the item as handled.
		return true;
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The stored orientation drives the new column and row counts on refresh, and pageNum is
		// clamped if the page count shrinks.
		currentOrientation = newConfig.orientation;
		fireUpdateControls();
	}
	
	@Override
	public void onNavigation(NavigationType navigationType) {
		switch (navigationType) {
		case Forward:
			if (pageNum < pageCount - 1) {
				pageNum++;
			}
			break;
		case Backward:
			if (pageNum > 0) {
				pageNum--;
			}
			break;
		case Middle:
			openOptionsMenu();
			break;
		}
		// The grid and buttons refresh after every navigation event, Middle included.
		fireUpdateControls();
	}

	@Override
	protected int getOptionMenuResId() {
		return R.menu.main_menu;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks for confirmation instead of closing, and returning true consumes the key.
			exitWithConfirm();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	
	private BroadcastReceiver onTripStarted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "catch TRIP_STARTED intent");
			Intent data = new Intent();
			data.putExtra(Params.RESTORE_LAST_TRIP, true);
			// RESTORE_LAST_TRIP tells the caller to reopen the trip that just started.
			SelectParking.this.setResult(RESULT_OK, data);
			finish();
		}
	};
}
