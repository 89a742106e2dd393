/*
 * Shows the running fare, distance and time of the current trip and lets the user pause, resume,
 * stop or leave it. Views are looked up once in onCreate. Each redraw goes through
 * doUpdateControls, which reads the trip from the service's mobile object and switches button
 * visibility by trip state. Each button handler calls the matching MobileObject action before
 * updateControls, so the redraw sees the new state. Leaving goes through GoBack, which polls the
 * mobile object's state on a background thread and finishes the activity once that state is
 * neither OnOrder nor OrderFinished.
 */
package ru.eltetix.taxa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.eltetix.taxa.domain.MobileObject;
import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.Price;
import ru.eltetix.taxa.domain.Trip;
import ru.eltetix.taxa.location.LocationData;
import ru.eltetix.taxa.services.ITaxaService;
import ru.eltetix.taxa.utils.SoundManager;

/**
 * The overrides at the bottom hand the layout and the options menu resources to the base activity.
 */
public class TripActivity extends TaxaUIActivity {
	private TextView labelPriceShortInfo = null;
	private TextView labelTotalCost = null;
	private TextView labelTotalTime = null;
	private TextView labelTotalLength = null;
	private Button buttonStop = null;
	private Button buttonPause = null;
	private Button buttonResume = null;
	private Button buttonBack = null;
	private Button buttonMenu = null;
	private ImageButton buttonShowInfo = null;
	/**
	 * Shown only while inDebugMode returns true; otherwise it is INVISIBLE, which still keeps its
	 * space in the layout.
	 */
	private TextView debugInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The lookups below come after super.onCreate because findViewById finds nothing until the
		// activity has its content view.
		super.onCreate(savedInstanceState);

		labelPriceShortInfo = (TextView) findViewById(R.id.trip_info_short);
		labelTotalCost = (TextView) findViewById(R.id.label_total_cost_value);
		labelTotalTime = (TextView) findViewById(R.id.label_total_time_value);
		labelTotalLength = (TextView) findViewById(R.id.label_total_length_value);
		buttonStop = (Button) findViewById(R.id.button_stop);
		buttonPause = (Button) findViewById(R.id.button_pause);
		buttonResume = (Button) findViewById(R.id.button_resume);
		buttonBack = (Button) findViewById(R.id.button_back);
		buttonMenu = (Button) findViewById(R.id.trip_button_menu);
		debugInfo = (TextView) findViewById(R.id.trip_debug_info);
		buttonShowInfo = (ImageButton) findViewById(R.id.trip_show_full_info);

		buttonPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundManager.getInstance().playSound(R.raw.click);
				// The state change comes before updateControls, so the redraw already sees the
				// paused trip and shows Resume in place of Pause.
				getMobileObject().pauseTrip();
				updateControls();
				ShowActionFeedback(getString(R.string.trip_button_pause));
			}
		});
		buttonResume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundManager.getInstance().playSound(R.raw.click);
				getMobileObject().resumeTrip();
				updateControls();
				ShowActionFeedback(getString(R.string.trip_button_resume));
			}
		});
		buttonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundManager.getInstance().playSound(R.raw.click);
				// The trip returned by completeTrip is not used; the redraw reads the trip again
				// through getCurrentTrip, and in the Complete state only Back is shown.
				getMobileObject().completeTrip();
				updateControls();
				ShowActionFeedback(getString(R.string.trip_finished));
			}
		});
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundManager.getInstance().playSound(R.raw.click);
				// Same path as the hardware back key in onKeyDown.
				GoBack();
			}
		});
		buttonMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundManager.getInstance().playSound(R.raw.click);
				TripActivity.this.openOptionsMenu();
			}
		});
		buttonShowInfo.setOnClickListener(new View.OnClickListener() {
			// One Handler per listener, created during onCreate on the UI thread, so the delayed
			// cancel runs on the thread that owns the dialog.
			private Handler hideDialogHandler = new Handler();

			@Override
			public void onClick(View v) {
				SoundManager.getInstance().playSound(R.raw.click);
				final AlertDialog dialog = new AlertDialog.Builder(TripActivity.this).setMessage(
						getCurrentTrip().getPriceInfo(Trip.PriceInfoKind.Full)).setNeutralButton("Ок", null)
						.show();

				// Closes the full price dialog after 60 * 1000 ms, one minute; the isShowing check
				// skips dialogs already closed with the Ок button.
				hideDialogHandler.postDelayed(new java.lang.Runnable() {
					@Override
					public void run() {
						if (dialog.isShowing())
							dialog.cancel();
					}
				}, 60 * 1000);
			}
		});

		// Turns on timer-driven updates with period 5000 and requests a wake lock, both through
		// base-class setters.
		setUpdateOnTimer(true);
		setUpdateTimerPeriod(5000);
		setNeedWakeLock(true);

	}

	/**
	 * If the trip or the service is null, nothing here changes and the views keep their last
	 * values.
	 */
	@Override
	protected void doUpdateControls() {
		super.doUpdateControls();

		Trip trip = getCurrentTrip();
		ITaxaService taxaService = getTaxaService();

		if (trip != null && taxaService != null) {
			Price price = trip.getPrice();
			// A trip without a price still shows cost, distance and time; only the short tariff
			// text is replaced.
			if (price != null) {
				labelPriceShortInfo.setText(trip.getPriceInfo(Trip.PriceInfoKind.Short));
			} else {
				labelPriceShortInfo.setText("Нет тарифа");
			}
			// The formats use the default locale, so the decimal separator may be a comma; the
			// cost is rounded to whole units, so 152.6 shows as 153.
			labelTotalCost.setText(String.format("%.0f", trip.calculateCost()));
			labelTotalLength.setText(String.format("%.1f", trip.getTotalPath()));
			// getTotalTime is multiplied by 60 and shown without decimals, so 0.25 becomes 15.
			labelTotalTime.setText(String.format("%.0f", trip.getTotalTime() * 60));

			if (inDebugMode()) {
				debugInfo.setVisibility(View.VISIBLE);
				debugInfo.setText(buildDebugInfo());
			} else {
				debugInfo.setVisibility(View.INVISIBLE);
			}

			// Visibility by state: Stop in InProgress or Paused, Pause only in InProgress, Resume
			// only in Paused, Back only in Complete; GONE takes the hidden buttons out of the
			// layout.
			buttonStop.setVisibility(trip.inState(Trip.State.InProgress, Trip.State.Paused) ? View.VISIBLE
					: View.GONE);

			buttonPause.setVisibility(trip.inState(Trip.State.InProgress) ? View.VISIBLE : View.GONE);

			buttonResume.setVisibility(trip.inState(Trip.State.Paused) ? View.VISIBLE : View.GONE);

			buttonBack.setVisibility(trip.inState(Trip.State.Complete) ? View.VISIBLE : View.GONE);

		}
	}

	/**
	 * Joins up to four lines: the provider's position, path per speed range, time per range plus
	 * inactive time, and the out-of-city point. It calls getTaxaService without a null check, so
	 * it depends on doUpdateControls having checked the service first. Without a location or a
	 * trip the matching lines are left out, and the result can be empty.
	 */
	private String buildDebugInfo() {
		String dbgInfo = "";

		if (getTaxaService().getLocationProvider() != null) {
			LocationData location = getTaxaService().getLocationProvider().getLocation();
			if (location != null) {
				dbgInfo = dbgInfo
						+ String.format("pos:(%.4f,%.4f) acc=%.0f; speed=%.2f \n", location.getLatitude(),
								location.getLongitude(), location.getAccuracy(), location.getSpeed());
			}
		}

		Trip trip = getCurrentTrip();
		if (trip != null) {
			dbgInfo = dbgInfo
					+ String.format("kms: %.2f %.2f %.2f \n",
							trip.getPathInSpeedRange(Trip.SpeedRange.Waiting),
							trip.getPathInSpeedRange(Trip.SpeedRange.TrafficJam),
							trip.getPathInSpeedRange(Trip.SpeedRange.Movement));
			dbgInfo = dbgInfo
					+ String.format("hours: %.2f %.2f %.2f %.2f \n",
							trip.getTimeInSpeedRange(Trip.SpeedRange.Waiting),
							trip.getTimeInSpeedRange(Trip.SpeedRange.TrafficJam),
							trip.getTimeInSpeedRange(Trip.SpeedRange.Movement), trip.getInactiveTime());
			// Added only when the trip is marked outside the city and has a recorded point.
			if (!trip.getInCity() && trip.getOutOfCityLocation() != null) {
				LocationData location = trip.getOutOfCityLocation();
				dbgInfo = dbgInfo
						+ String.format("OutOfCity:(%.4f,%.4f) \n", location.getLatitude(),
								location.getLongitude());
			}
		}

		return dbgInfo;
	}

	/**
	 * Returns a constant false, so doUpdateControls keeps the debug view invisible.
	 */
	private boolean inDebugMode() {
		return false;
	}

	@Override
	protected int GetActivityLayoutResId() {
		return R.layout.trip;
	}

	/**
	 * Null when there is no service or no mobile object; otherwise the mobile object's current
	 * trip.
	 */
	protected Trip getCurrentTrip() {
		return getMobileObject() == null ? null : getMobileObject().getCurrentTrip();
	}

	protected MobileObject getMobileObject() {
		return getTaxaService() == null ? null : getTaxaService().getMobileObject();
	}

	/**
	 * Every back press is consumed, even when GoBack does nothing, so the default back handling
	 * never runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GoBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Leaves only when there is no trip or the trip is Complete; during an active or paused trip
	 * the call has no effect.
	 */
	private void GoBack() {
		if (getCurrentTrip() == null || getCurrentTrip().inState(Trip.State.Complete)) {
			// Отправка изменения статуса
			final Activity activity = TripActivity.this;
			// The wait runs off the UI thread, while onPreExecute and onPostExecute run on the UI
			// thread, so the progress dialog is shown and the activity finished there.
			AsyncTask<Void, Void, Void> statusSendingTask = new AsyncTask<Void, Void, Void>() {
				private ProgressDialog progressDialog = null;

				@Override
				protected Void doInBackground(Void... arg0) {
					MobileObject mobileObject = getMobileObject();
					// Polls every 2000 ms until the state leaves OnOrder and OrderFinished; with no
					// service there is nothing to wait for. An interrupt is logged and polling goes on.
					while (mobileObject != null && (mobileObject.getState() == MobileObjectState.OrderFinished
							|| mobileObject.getState() == MobileObjectState.OnOrder)) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// finish runs before the dismiss; a failed dismiss is only printed, so the
					// activity still closes.
					activity.finish();
					if (progressDialog != null)
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
				}

				@Override
				protected void onPreExecute() {
					try {
						// If show fails, progressDialog stays null and onPostExecute skips the
						// dismiss.
						progressDialog = ProgressDialog.show(activity, "", "Отправка статуса");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			statusSendingTask.execute();
		}
	}

	@Override
	protected int getOptionMenuResId() {
		return R.menu.trip_menu;
	}

}
