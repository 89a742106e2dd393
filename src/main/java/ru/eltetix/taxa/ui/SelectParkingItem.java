/*
 * A list row for one parking spot that shows its name, car count and client count over a
 * background chosen from two facts: the registration flag passed in, and whether the spot has any
 * clients. setParkingInfo stores both inputs first and then refreshes all four views, because the
 * background choice reads the stored fields.
 */
package ru.eltetix.taxa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.eltetix.taxa.R;
import ru.eltetix.taxa.domain.Parking;

public class SelectParkingItem extends RelativeLayout {

	private boolean mIsRegistered = false;
	private Parking mParking;

	private TextView mText;
	private TextView mClientCount;
	private TextView mCarCount;
	private ImageView mBackground;

	public SelectParkingItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		final String infService = Context.LAYOUT_INFLATER_SERVICE;
		final LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
		final int layoutId = R.layout.select_parking_item;
		li.inflate(layoutId, this);

		mText = (TextView) findViewById(R.id.parkingItemText);
		mClientCount = (TextView) findViewById(R.id.parkingItemClientCount);
		mCarCount = (TextView) findViewById(R.id.parkingItemCarCount);
		mBackground = (ImageView) findViewById(R.id.parkingItemBackground);
		
	}

	/**
	 * Установка элемента выбора стоянки
	 * @param parkingInfo	стоянка
	 * @param isRegistered	признак регистрации на стоянке (определяет фон элемента)
	 */
	public void setParkingInfo(Parking parkingInfo, boolean isRegistered) {
		// parkingInfo must not be null, as its getters are called right below.
		mParking = parkingInfo;
		mIsRegistered = isRegistered;

		this.mText.setText(mParking.getName());
		// %d formats with the default locale's digits.
		this.mCarCount.setText(String.format("%d", mParking.getCarCount()));
		this.mClientCount.setText(String.format("%d", mParking.getClientCount()));
		this.mBackground.setImageResource(this.defineBackgroundResIdByState());
	}

	/**
	 * Получение информации о стоянке
	 * @return информация о стоянке
	 */
	public Parking getParkingInfo() {
		return mParking;
	}

	/**
	 * Определение ресурса фона
	 * @return идентификатор ресурса фона
	 */
	protected int defineBackgroundResIdByState() {
		// This value is used as it stands while no parking has been set.
		int backgroundResId = R.drawable.parking_btn_selector_no_orders;

		if (mParking != null) {
			// Any non-zero count counts as having clients. For example, registered with 3 clients
			// gives orders_active, and not registered with 0 clients gives no_orders, the same as
			// the default.
			boolean hasClient = mParking.getClientCount() != 0;

			if (mIsRegistered) {
				if (hasClient) {
					backgroundResId = R.drawable.parking_btn_selector_orders_active;
				} else {
					backgroundResId = R.drawable.parking_btn_selector_no_orders_active;
				}
			} else {
				if (hasClient) {
					backgroundResId = R.drawable.parking_btn_selector_orders;
				} else {
					backgroundResId = R.drawable.parking_btn_selector_no_orders;
				}
			}
		}

		return backgroundResId;
	}

}
