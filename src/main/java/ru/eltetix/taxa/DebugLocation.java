/*
 * Debug screen that shows the latest latitude, longitude and speed from the taxa service's
 * location provider and appends each provider status change to a log field. The listener is
 * attached in the service initialization hook and detached in the finalization hook, so updates
 * arrive only between those two calls.
 */
package ru.eltetix.taxa;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import ru.eltetix.taxa.location.ILocationListener;
import ru.eltetix.taxa.location.ILocationProviderStatus;
import ru.eltetix.taxa.location.LocationData;

public class DebugLocation extends TaxaUIActivity {
	private TextView valueLatitude;
	private TextView valueLongitude;
	private TextView valueSpeed;
	private EditText logText;

	private ILocationListener locationListener = 
		new ILocationListener() {

			@Override
			public void onStatusChanged(ILocationProviderStatus status) {
				// Each status change adds one line, e.g. "active: true, satelite count: 7" ended
				// by the platform line separator from %n.
				logText.append(String.format("active: %b, satelite count: %d %n", status.getIsActive(), status.getSateliteCount()));
			}

			@Override
			public void onLocationChanged(LocationData location) {
				valueLatitude.setText(Double.toString(location.getLatitude()));
				valueLongitude.setText(Double.toString(location.getLongitude()));
				valueSpeed.setText(Float.toString(location.getSpeed()));
			}
		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		valueLatitude = (TextView) findViewById(R.id.valueLatitude);
		valueLongitude = (TextView) findViewById(R.id.valueLongitude);
		valueSpeed = (TextView) findViewById(R.id.valueSpeed);
		logText = (EditText) findViewById(R.id.logText);
		// The log starts empty each time the activity is created.
		logText.setText("");
	}
	

	@Override
	protected void onInitializeTaxaService() {
		super.onInitializeTaxaService();
        getTaxaService().getLocationProvider().addListener(locationListener);
	}


	@Override
	protected void onFinalizeTaxaService() {
        // Removal comes before the super call, mirroring the add that follows super in
        // onInitializeTaxaService.
        getTaxaService().getLocationProvider().removeListener(locationListener);
        super.onFinalizeTaxaService();
	}

	@Override
	protected int GetActivityLayoutResId() {
		return R.layout.debug_location;
	}

}
