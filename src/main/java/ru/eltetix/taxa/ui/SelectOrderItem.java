/*
 * A list row for one offered order that shows its address, customer and comments, a progress bar,
 * and three buttons that each accept the order with a different OrderAcceptance. A button press
 * goes through fireOnSelect, which hands the current order and that choice to the registered
 * listener and then stops the order sound. setOrder should run before any press, or the listener
 * receives a null order. The progress range and value are set by the caller.
 */
package ru.eltetix.taxa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.EventListener;

import ru.eltetix.taxa.R;
import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.utils.SoundManager;

public class SelectOrderItem extends RelativeLayout {

	public interface OnSelectListener extends EventListener{
		public void onSelected(final Order order, final OrderAcceptance acceptance);
	}
	
	private OnSelectListener onSelectListener = null;
	
	private Order order;
	private ProgressBar progressBar;
	
	public SelectOrderItem(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final String infService = Context.LAYOUT_INFLATER_SERVICE;
		final LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
		final int layoutId = R.layout.select_order_item;
		// With this as root, inflate returns this item, so lookups on rl and findViewById search
		// the same views.
		RelativeLayout rl = (RelativeLayout) li.inflate(layoutId, this);
		
		rl.findViewById(R.id.select_order_button_5).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				fireOnSelect(OrderAcceptance.Accept5Min);
			}
		});

		rl.findViewById(R.id.select_order_button_10).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				fireOnSelect(OrderAcceptance.Accept10Min);
			}
		});
		
		rl.findViewById(R.id.select_order_button_15).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				fireOnSelect(OrderAcceptance.AcceptMore10Min);
			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.orderProgress);
	}

	protected void fireOnSelect(final OrderAcceptance acceptance) {
		Log.d("SelectOrderItem","fireOnSelect");
		if (this.getOnSelectListener() != null)
			this.getOnSelectListener().onSelected(this.getOrder(), acceptance);
		// The order sound stops on any press, with or without a listener.
		SoundManager.getInstance().stopPlaying(R.raw.order);
	}
	
	public void setOrder(final Order order) {
		this.order = order;
		
		TextView textDetails = (TextView) findViewById(R.id.textOrderDetails);
		// Shown as the address, a comma, then the customer; a null value prints as the text null.
		textDetails.setText(String.format("%s, %s", order.getAddress(), order.getCustomer()));
		
		TextView textServiceName = (TextView) findViewById(R.id.textServiceName);
		textServiceName.setText(order.getComments());
	 
	}
	
	public void setMaxProgress(final int value) {
		progressBar.setMax(value);
	}

	public void setProgress(final int progress) {
		progressBar.setProgress(progress);
	}

	public Order getOrder() {
		return order;
	}
	
	public OnSelectListener getOnSelectListener() {
		return onSelectListener;
	}
	
	public void setOnSelectListener(final OnSelectListener value) {
		onSelectListener = value;
	}
	
}
