/*
 * Feeds SelectParkingItem rows to a list from a parking list given by setParkings, and reports
 * zero rows until a list is set. Each row is marked registered when its parking's isCurrent is
 * true.
 */
package ru.eltetix.taxa.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.eltetix.taxa.domain.Parking;

public class SelectParkingItemAdapter extends BaseAdapter {

	private Context mContext;
	private List<Parking> mParkings = null;

	public SelectParkingItemAdapter(Context c) {
		mContext = c;
	}
	
	/**
	 * Задание стоянок
	 * @param parkings список стоянок
	 */
	public void setParkings(List<Parking> parkings) {
		mParkings = parkings;
	}
	
	@Override
	public int getCount() {
		return mParkings == null ? 0 : mParkings.size();
	}

	@Override
	public Object getItem(int position) {
		return mParkings == null ? null : mParkings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the parkings' own ids, so they stay tied to the parking rather than to the
		// position.
		return mParkings == null ? 0 : mParkings.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectParkingItem selectParkingItem = null;
		if (convertView == null) {
			selectParkingItem = new SelectParkingItem(mContext, null);
		} else {
			// Recycled views are assumed to be SelectParkingItem rows made by this adapter.
			selectParkingItem = (SelectParkingItem) convertView;
		}

		Parking parkingInfo = mParkings.get(position);
		selectParkingItem.setParkingInfo(parkingInfo, parkingInfo.isCurrent());

		return selectParkingItem;
	}

}
