/*
 * A status strip that shows GPS state with a satellite count, two lines of status text, and a
 * connection icon. The constructor inflates the layout and caches its five views. Each setter
 * touches only its own views, so the setters can be called in any order after construction.
 */
package ru.eltetix.taxa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.eltetix.taxa.R;

public class StatusBar extends LinearLayout {
	private TextView mGpsText;
	private TextView mStatusText1;
	private TextView mStatusText2;
	private ImageView mGpsStateBackground;
	private ImageView mConnectionStateBackground;

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		final String infService = Context.LAYOUT_INFLATER_SERVICE;
		final LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
		final int layoutId = R.layout.gps_statusbar;
		li.inflate(layoutId, this);

		this.mGpsText = (TextView) findViewById(R.id.gpsText);

		this.mStatusText1 = (TextView) findViewById(R.id.statusText1);
		this.mStatusText2 = (TextView) findViewById(R.id.statusText2);
		// The two icons are separate views, so GPS and connection states change independently.
		this.mGpsStateBackground = (ImageView) findViewById(R.id.gpsStateBackground);
		this.mConnectionStateBackground = (ImageView) findViewById(R.id.connectionStateBackground);

	}

	/**
	 * установка фона иконки gps
	 */
	public void setGpsState(Boolean isActive, int satCount) {

		// For example, satCount 7 shows GPS (7).
		this.mGpsText.setText(String.format("GPS (%d)", satCount));
		final int bgIconId;
		// isActive is a boxed Boolean, so passing null throws a NullPointerException when it is
		// unboxed here.
		if (isActive) {
			bgIconId = R.drawable.status_gps_active;
		} else {
			bgIconId = R.drawable.status_gps_inactive;
		}

		this.mGpsStateBackground.setImageResource(bgIconId);
	}

	/**
	 * установка на статус-бар текста, например название экрана
	 * 
	 * @param statusText
	 *            текст описывающий статус
	 */
	public void setStatusText(String statusText) {
		this.mStatusText1.setText(statusText);
	}
	
	public void setStatusText2(String statusText2) {
		this.mStatusText2.setText(statusText2);
	}
	/**
	 * установка на форму иконки состояния интернет соединения
	 * 
	 * @param isConnected
	 * 		признак соединения с интернетом
	 */
	public void setConnectionState(boolean isConnected) {

		final int bgIconId;

		if (isConnected) {
			// The connection icon uses the same active and inactive drawables as the GPS icon.
			bgIconId=R.drawable.status_gps_active;
		}
		else{
			bgIconId=R.drawable.status_gps_inactive;			
		}
		this.mConnectionStateBackground.setImageResource(bgIconId);
		this.mConnectionStateBackground.invalidate();
	}

}
