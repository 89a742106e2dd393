/*
 * Shows the taxi order offers held by the service's mobile object as pages of equal-height items
 * and lets the driver accept one. Each timer tick and each configuration change runs
 * doUpdateControls, which picks the page size from the orientation and calls showOrders.
 * showOrders cancels expired offers, closes the screen with RESULT_CANCELED when none remain, and
 * otherwise works out the page count and draws the current page through addOrdersToPage. Picking
 * an item returns the order and its acceptance with RESULT_OK. The navigation bar pages back and
 * forward, and its two middle buttons close the screen or open the options menu.
 */
package ru.eltetix.taxa;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.domain.Parking;
import ru.eltetix.taxa.ui.IOnNavigationListener;
import ru.eltetix.taxa.ui.NavigationType;
import ru.eltetix.taxa.ui.ScreenNavigation;
import ru.eltetix.taxa.ui.SelectOrderItem;
import ru.eltetix.taxa.utils.SoundManager;

public class SelectOrder extends TaxaUIActivity implements IOnNavigationListener {
	
	/**
	 * Items per page: 3 in portrait, 2 in landscape. doUpdateControls copies one of these into
	 * mPageSize on every refresh.
	 */
	protected final int PORTRAIT_PAGE_SIZE = 3;
	protected final int LANSCAPE_PAGE_SIZE = 2 ;
	private int mPageSize = PORTRAIT_PAGE_SIZE; 
	private int mPageCount;
	/**
	 * Zero-based page index. It survives refreshes and is reset to 0 only when it falls outside
	 * the new page range.
	 */
	private int mPageNumber;
	private List<Order> orders;
	private LinearLayout mOrderList;
	ScreenNavigation mNavigation = null;
	
	protected int currentOrientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Length of the decision window counted from the order's arrival time, and also the maximum of
	 * each item's progress bar.
	 */
	private static final int SECONDS_TO_WAIT_DECISION = 15;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The screen refreshes on a 1000 ms timer, so the offer list and the progress bars are
		// rebuilt about once a second.
		setNeedWakeLock(true);
		setUpdateOnTimer(true);
		setUpdateTimerPeriod(1000);
	    
	    mOrderList = (LinearLayout) findViewById(R.id.orderList);
	    
	    // Find Navigation
	    this.mNavigation = (ScreenNavigation)findViewById(R.id.selectOrderNavigation);
	    this.mNavigation.setOnNavigationListener(this);
	    
	    ScreenNavigation.NavigationSettings settings = this.mNavigation.getSettings();
	    settings.setMiddleEnabled(true);
	    settings.setMiddleVisible(true);
	    settings.setMiddleName(this.getString(R.string.stands));

	    settings.setMiddle2Enabled(true);
	    settings.setMiddle2Visible(true);
	    settings.setMiddle2Name(this.getString(R.string.menu));
	    
	    this.mNavigation.setSettings(settings);
	    
	    int height = getWindowManager().getDefaultDisplay().getHeight();
	    int width = getWindowManager().getDefaultDisplay().getWidth();
	    // Integer division gives at least 1 when height >= width, so that counts as portrait
	    // (800/480 = 1), and 0 otherwise (480/800 = 0).
	    this.currentOrientation = (height / width) > 0 ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE; 
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.mPageCount = 0; 
	}

	@Override
	protected int GetActivityLayoutResId() {
		return R.layout.select_order; 
	}

	@Override
	protected void onInitializeTaxaService() {
		super.onInitializeTaxaService();
	}

	@Override
	protected void doUpdateControls() {
		super.doUpdateControls();
		
		// определяем размер страницы в зависимости от ориентации телефона
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
			mPageSize = LANSCAPE_PAGE_SIZE; 
		}else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT){
			mPageSize = PORTRAIT_PAGE_SIZE;
		}

		// Cleared before showOrders so that the check below is true only if a page was drawn,
		// meaning at least one live offer remained and the activity was not finished.
		this.addedOrdersCount = 0;
		this.showOrders(getTaxaService().getMobileObject().getOffers());
		
		if(addedOrdersCount > 0){
			Parking currentParking =  getTaxaService().getMobileObject().getCurrentParking();
			if (currentParking != null){
				getStatusBar().setStatusText(String.format("%s:", currentParking.getName()));
				getStatusBar().setStatusText2(Integer.toString(currentParking.getClientCount()));
			}		
		}
	}
	
	private void updateNavigator(){
		ScreenNavigation.NavigationSettings settings = this.mNavigation.getSettings();
		// Forward is enabled only when there are several pages and the current one is not the
		// last. With 3 pages, page 2 disables it.
		settings.setForwardEnabled(this.mPageCount > 1 && this.mPageNumber != this.mPageCount - 1);
		settings.setBackwardEnabled(this.mPageCount > 1 && this.mPageNumber != 0);	    
	    mNavigation.setSettings(settings);	
	}
	
	public void showOrders(List<Order> orders) {
		// The loop runs over a copy, so cancelOffer calls made while filtering do not touch the
		// list being iterated.
		List<Order> ordersCopy = new ArrayList<Order>();
		ordersCopy.addAll(orders);
		
		this.orders = new ArrayList<Order>();
		
		for (Order order : ordersCopy) {
			if(!order.isOfferExpired()){
				this.orders.add(order);
			}else{
				getTaxaService().getMobileObject().cancelOffer(order);
			}
		}
		
		if(this.orders.isEmpty()){
			System.out.println("SelectOrder: all orders are expired");
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}else{
			// определяем сколько страниц заказов
			mPageCount = this.orders.size() / mPageSize;
			if(mPageCount * mPageSize < this.orders.size()) {
				mPageCount++;
			}
			
			// заказы точно появились, поэтому выбираем нулевую страницу
			if (mPageNumber < 0 || mPageNumber >= mPageCount) {
				mPageNumber = 0;
			}
			
			addOrdersToPage();
		}
	}
	

	/**
	 * A single listener is shared by every item. Whichever item fires first ends the activity.
	 */
	private SelectOrderItem.OnSelectListener onOrderSelectListener = new SelectOrderItem.OnSelectListener() {
		@Override
		public void onSelected(Order order, OrderAcceptance oa) {
			Log.d("SelectOrder", "onOrderSelectListener.onSelected");
			
			SoundManager.getInstance().playSound(R.raw.click);

			// Возвращаем информацию в вызывающий Activity
			Intent intent = new Intent();
			
			intent.putExtra(Params.ORDER, order);
			intent.putExtra(Params.ACCEPTANCE_MINUTES, oa);

			SelectOrder.this.setResult(RESULT_OK, intent);
			
			System.out.println("order accepted");
			
			SelectOrder.this.finish();
		}
	};
	
	private int addedOrdersCount = 0;

	protected void addOrdersToPage() {
		mOrderList.removeAllViews();
		addedOrdersCount = 0;
		int ordersSize = orders.size();
		// Each pass adds one child, so the loop always adds exactly mPageSize children. Slots past
		// the end get empty stubs so real items keep the same weighted height. Example: 7 orders,
		// size 3, page 2 gives i=6 as an order and i=7,8 as stubs.
		for (int i = mPageNumber * mPageSize; addedOrdersCount < mPageSize; i++) {
			
			if (i < ordersSize) {				
				Order order = orders.get(i);
				
				SelectOrderItem item = new SelectOrderItem(this, null);
				item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
				item.setOrder(order);
				item.setOnSelectListener(onOrderSelectListener);
				
				item.setMaxProgress(SECONDS_TO_WAIT_DECISION);
				// Seconds left in the window. An order that arrived 4000 ms ago gives
				// (15000-4000)/1000 = 11.
				int progress = (int)(order.getArrivalTime() + SECONDS_TO_WAIT_DECISION * 1000L - System.currentTimeMillis()) / 1000;
				item.setProgress(progress);
					
				mOrderList.addView(item);				
			}else{			
				RelativeLayout stub = new RelativeLayout(this, null);
				stub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
				mOrderList.addView(stub);
			}
			addedOrdersCount ++;					
		}
		
		// активируем/деактивируем кнопки постраничной навигации
		updateNavigator();
	}
	
	@Override
	public void onNavigation(NavigationType type) {
		switch (type) {
		case Backward:
			// The bounds checks keep the index in range even if a disabled button still sends an
			// event.
			if (mPageNumber > 0) {
				mPageNumber --;
				addOrdersToPage();
			}
			break;
		case Forward:
			if (mPageNumber < mPageCount - 1) {
				mPageNumber ++;
				addOrdersToPage();
			}			
			break;
		case Middle:
			// Closes the screen without setting a result here.
			finish();				
			break;
		case Middle2:
		{
			openOptionsMenu();
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the orientation is stored. fireUpdateControls then recomputes the page size, the
		// page count and the current page.
		currentOrientation = newConfig.orientation;

    	fireUpdateControls();
	}
}
