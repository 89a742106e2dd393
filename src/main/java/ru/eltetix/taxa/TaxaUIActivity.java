/*
 * Base class for the app's screens. It applies a font theme from preferences, inflates the layout
 * a subclass supplies and sets up a shared status bar. While the screen is resumed it attaches
 * listeners to the service's data, location and server connection, and registers broadcast
 * receivers; onPause undoes this in step. Every UI refresh goes through a Handler post of
 * updateUiAction, which calls updateControls only while the service exists and the screen is
 * running. Server status drives a waiting-for-connection dialog and an error dialog, with a
 * two-minute grace period once a connection has succeeded. If the service is absent at onResume,
 * listener attachment waits until onInitializeTaxaService.
 */
package ru.eltetix.taxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.Trip;
import ru.eltetix.taxa.location.ILocationListener;
import ru.eltetix.taxa.location.ILocationProviderStatus;
import ru.eltetix.taxa.location.LocationData;
import ru.eltetix.taxa.server.ServerConnectionStateListener;
import ru.eltetix.taxa.server.ServerStatus;
import ru.eltetix.taxa.services.ITaxaService;
import ru.eltetix.taxa.services.TaxaServiceListener;
import ru.eltetix.taxa.ui.MessageDialogHelper;
import ru.eltetix.taxa.ui.StatusBar;
import ru.eltetix.taxa.utils.SoundManager;

public abstract class TaxaUIActivity extends TaxaActivity {

	/**
	 * Static, so it is shared by every screen. exitApp sets it, which stops updateControls in any
	 * instance, and onStart clears it again.
	 */
	private static boolean isShutdown = false;

	private ProgressDialog waitingConnectionDialog = null;

	private AlertDialog changeSettingsDialog = null;

	private StatusBar statusBar = null;

	private final IntentFilter intentMessageFilter = new IntentFilter(
			Actions.MESSAGE_RECEIVED);

	private final MessageDialogHelper messageHelper = new MessageDialogHelper(
			this);

	/**
	 * Registered in onResume and unregistered in onPause, so new-message popups appear only on the
	 * screen in front.
	 */
	private BroadcastReceiver mMessageBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			messageHelper.showNewMessage();
		}
	};

	private BroadcastReceiver onAcceptanceCanceled = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onOrderCancelled();
		}
	};

	/**
	 * Shows an Ok dialog and plays the cancel sound straight away, without waiting for the user.
	 * Subclasses react once Ok is pressed by overriding onOrderCancelledConfirm, which does
	 * nothing by default.
	 */
	protected void onOrderCancelled() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TaxaUIActivity.this);
		builder.setMessage(R.string.toast_acceptance_canceled)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onOrderCancelledConfirm();
			}
		}).show();
		SoundManager.getInstance().playSound(R.raw.cancel);
	}

	protected void onOrderCancelledConfirm(){
		
	}
	
	protected StatusBar getStatusBar() {
		return statusBar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// setTheme must come before setContentView so the inflated views pick up the font style.
		applyTheme();

		SoundManager.getInstance();
		SoundManager.getInstance().initSounds(this);

		// Subclasses supply the layout.
		setContentView(GetActivityLayoutResId());
		// Runs after setContentView because it looks up the status bar view inside the inflated
		// layout.
		InitCommonUI();
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getOptionMenuResId(), menu);
		return true;
	}

	protected int getOptionMenuResId() {
		return R.menu.simple_menu;
	}

	/**
	 * Every item plays the click sound and reports the event as handled, including ids no case
	 * matches.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SoundManager.getInstance().playSound(R.raw.click);

		switch (item.getItemId()) {
		case R.id.menuBalance:
			getTaxaService().requestBalance();
			break;
		case R.id.menuCommandCallMe:

			getTaxaService().getMobileObject().setState(
					MobileObjectState.CallMe);
			ShowActionFeedback(getString(R.string.string_message_to_base_sended));
			break;
		case R.id.menuCommandUnregister:
			getTaxaService().getMobileObject().unregisterOnParking();
			ShowActionFeedback(getString(R.string.string_unregistered));
			break;
		case R.id.menuMessage:
			ShowSendMessageDialog();
			break;
		case R.id.menuStatistics:
			ShowStatistics();
			break;
		case R.id.menuSettings:
			ShowSettingsForm();
			break;
		case R.id.menuExit:
			exitWithConfirm();
			break;
		case R.id.menuBack:
			closeOptionsMenu();
			break;
		case R.id.menuAlarm:
			getTaxaService().getMobileObject().setState(MobileObjectState.Alarm);
			ShowActionFeedback(getString(R.string.string_message_to_base_sended));
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The app exits only on Yes; the No button has no listener and just closes the dialog.
	 */
	protected void exitWithConfirm() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.app_exit_confirmation)
				.setPositiveButton(R.string.dialor_button_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface clickedDialog, int which) {
								exitApp();
							}
						}).setNegativeButton(R.string.dialog_button_no, null)
				.show();
	}

	/**
	 * Sets the static flag first, so any pending refresh in any screen is skipped. Then it stops
	 * the service and finishes this activity.
	 */
	private void exitApp() {
		isShutdown = true;

		stopService(getTaxaServiceIntent());

		finish();

	}

	@Override
	protected void onInitializeTaxaService() {
		// The flag is set only when onResume found no service. Clearing it keeps listeners from
		// being attached twice for one resume.
		if (needAttachListenersOnInitializeService) {
			attachServiceListeners(getTaxaService());
			needAttachListenersOnInitializeService = false;
		}
		fireUpdateControls();
		messageHelper.init(getTaxaService());
	}

	@Override
	protected void onFinalizeTaxaService() {
		detachServiceListeners(getTaxaService());
		super.onFinalizeTaxaService();
	}

	protected void fireUpdateControls() {
		updateUIHandler.post(updateUiAction);
	}

	/**
	 * Skipped when there is no service, the activity is finishing, the app is shutting down or the
	 * screen is paused. BadTokenException can come from showing a window for an activity that is
	 * no longer valid; it is logged and ignored.
	 */
	protected void updateControls() {
		try {

			ITaxaService service = getTaxaService();
			if (service != null && !isFinishing() && !isShutdown && isRunning) {
				doUpdateControls();
				View contentView = findViewById(android.R.id.content);
				if (contentView != null) {
					contentView.invalidate();
				}
			}
		} catch (android.view.WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Default refresh of the GPS and connection indicators, which subclasses may extend. The
	 * connection part is skipped when the service has no server yet.
	 */
	protected void doUpdateControls() {
		if (getTaxaService() != null) {
			updateGpsStaus(getTaxaService().getLocationProvider().getStatus());

			if (getTaxaService().getServer() != null) {
				updateConnectionState(getTaxaService().getServer()
						.getServerStatus());
			}

		}
	}

	private void updateGpsStaus(ILocationProviderStatus status) {
		if (getStatusBar() != null) {
			getStatusBar().setGpsState(status.getIsActive(),
					status.getSateliteCount());
		}

	}

	private void updateConnectionState(final ServerStatus status) {
		// Posted to the UI thread because connection listeners may be called from another thread,
		// and dialogs must be shown from the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// The status bar shows the disconnect at once, before the grace check below.
					if (getStatusBar() != null) {
						getStatusBar().setConnectionState(
								status == ServerStatus.CONNECTED);
					}
					if (status != ServerStatus.CONNECTED) {
						// The grace period applies only after a first successful connection.
						// Before that, the getDisconnectTime check is never reached, so every
						// non-connected status shows the dialogs. Example: a drop at t=0 starts
						// the timer and returns. At t=130 s, 130000 is at least 120000, so the
						// timer is cleared and the dialogs appear. A status at t=131 s starts a
						// new timer and returns again.
						if (isOnceConnected() && getDisconnectTime() < 120000) {
							// делаем скидку на возможное мерцание соединения
							// если оно было проверено и не пропадало более чем на 2 минуты
							return;
						}

						clearDisconnectTime();
						if (status == ServerStatus.DISCONNECTED
								|| status == ServerStatus.ERROR) {
							// Created once and kept until the CONNECTED branch dismisses it and
							// sets it to null, so repeated disconnect events never stack progress
							// dialogs.
							if (waitingConnectionDialog == null) {
								try {
									waitingConnectionDialog = ProgressDialog
											.show(TaxaUIActivity.this,
													"",
													getString(R.string.progress_text_wait_connection));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						if (status == ServerStatus.ERROR) {
							// Built lazily on the first ERROR and then reused. On connect it is
							// dismissed but not set to null, so later errors show the same
							// instance again.
							if (changeSettingsDialog == null) {
								changeSettingsDialog = new AlertDialog.Builder(
										TaxaUIActivity.this)
										.setMessage(
												"Ошибка соединения с сервером. Изменить настройки?")
										.setPositiveButton(
												R.string.dialor_button_yes,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														ShowSettingsForm();
													}
												})
										.setNeutralButton(
												R.string.dialog_button_no, null)
										.setNegativeButton(
												R.string.dialog_button_exit,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														exitApp();
													}
												}).create();
							}

							if (!changeSettingsDialog.isShowing()) {
								try {
									changeSettingsDialog.show();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}

					} else {
						// Marks the first success, which enables the grace period, and resets the
						// disconnect timer so the next outage starts counting from zero.
						setOnceConnected(true);
						clearDisconnectTime();
						if (waitingConnectionDialog != null) {
							waitingConnectionDialog.dismiss();
							waitingConnectionDialog = null;
						}
						if (changeSettingsDialog != null) {
							changeSettingsDialog.dismiss();
						}
					}
					// Hook for subclasses. It is not reached when the grace check returns early.
					onUpdateConnectionState();
				} catch (android.view.WindowManager.BadTokenException e) {
					e.printStackTrace();
				}

			}
		});
	}

	protected void onUpdateConnectionState() {
		// переопределять при необходимости
	}

	/**
	 * Static, so one successful connection on any screen enables the grace period for all of them.
	 */
	private static boolean _isOnceConnected = false;

	private static synchronized void setOnceConnected(boolean value) {
		_isOnceConnected = value;
	}

	private static boolean isOnceConnected() {
		return _isOnceConnected;
	}

	/**
	 * -1 means no disconnect timer is running; getDisconnectTime starts one on its first call.
	 */
	private static long disconnectBeginTime = -1;

	private static Object disconnectTimeLock = new Object();

	/**
	 * The first call after a clear records the current time and returns 0. Later calls return the
	 * milliseconds elapsed since then.
	 */
	private static long getDisconnectTime() {
		long result = 0;
		synchronized (disconnectTimeLock) {
			if (disconnectBeginTime == -1) {
				disconnectBeginTime = System.currentTimeMillis();
				result = 0;
			} else {
				result = System.currentTimeMillis() - disconnectBeginTime;
			}
		}
		return result;
	}

	private static void clearDisconnectTime() {
		synchronized (disconnectTimeLock) {
			disconnectBeginTime = -1;
		}
	}

	private ILocationListener locationListener = new ILocationListener() {

		@Override
		public void onStatusChanged(ILocationProviderStatus status) {
			onGpsStateChanged(status);
		}

		@Override
		public void onLocationChanged(LocationData location) {
			TaxaUIActivity.this.onLocationChanged(location);
		}
	};

	protected void onGpsStateChanged(ILocationProviderStatus status) {
		updateGpsStaus(status);
	}

	/**
	 * Location updates refresh the screen only if a subclass enabled updateOnLocationChanged,
	 * which is false by default.
	 */
	protected void onLocationChanged(LocationData location) {
		if (getUpdateOnLocationChanged()) {
			fireUpdateControls();
		}
	}

	/**
	 * Service data changes refresh the screen by default, unless a subclass turns
	 * updateOnDataChanged off.
	 */
	protected void onServiceDataChanged() {
		if (getUpdateOnDataChanged()) {
			fireUpdateControls();
		}
	}

	private TaxaServiceListener serviceListener = new TaxaServiceListener() {
		@Override
		public void onDataChanged() {
			onServiceDataChanged();
		}
	};

	/**
	 * Created with the activity on the UI thread, so posted runnables run on the main looper.
	 */
	private final Handler updateUIHandler = new Handler();

	private boolean needAttachListenersOnInitializeService = false;

	private void attachServiceListeners(ITaxaService service) {
		service.addListener(serviceListener);
		service.getLocationProvider().addListener(
				locationListener);
		if (service.getServer() != null) {
			service.getServer().RegisterListener(connectStateListener);
		}
	}

	private void detachServiceListeners(ITaxaService service) {
		service.removeListener(serviceListener);
		service.getLocationProvider().removeListener(
				locationListener);
		if (service.getServer() != null) {
			service.getServer().UnregisterListener(connectStateListener);
		}
	}

	private ServerConnectionStateListener connectStateListener = new ServerConnectionStateListener() {

		@Override
		public void onConnectionStateChanged(ServerStatus status) {
			TaxaUIActivity.this.updateConnectionState(status);
		}
	};

	@Override
	protected void onResume() {
		// Listeners attach here when the service is already bound; otherwise
		// onInitializeTaxaService does it once binding completes.
		super.onResume();
		ITaxaService service = getTaxaService();
		if (service != null) {
			attachServiceListeners(service);
		} else {
			needAttachListenersOnInitializeService = true;
		}
		// The refresh is only posted, so it runs after isRunning below is set to true.
		fireUpdateControls();

		registerReceiver(mMessageBroadcastReceiver, intentMessageFilter);
		registerReceiver(onAcceptanceCanceled, new IntentFilter(
				Actions.ACCEPTANCE_CANCELED));

		isRunning = true;
		checkNeedChangeActivity();
	}

	/**
	 * If the current trip is waiting and this screen is not OrderWaiting, it broadcasts
	 * TRIP_STARTED so another screen can take over.
	 */
	protected void checkNeedChangeActivity() {
		Log.d("TaxaUIActivity", "check need change activity");
		if(getTaxaService() != null && getTaxaService().getMobileObject()!=null && getTaxaService().getMobileObject().hasTrip()){
			Log.d("TaxaUIActivity", "has trip");
			if(getTaxaService().getMobileObject().getCurrentTrip().inState(Trip.State.Waiting)){
				Log.d("TaxaUIActivity", "trip in state Waiting");
				if(!(this instanceof OrderWaiting)){
					Log.d("TaxaUIActivity", "sending TRIP_STARTED intent");
					Intent intent = new Intent(Actions.TRIP_STARTED);
					sendBroadcast(intent);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Stops the refresh: clearing isRunning blocks any update already queued, and
		// removeCallbacks breaks the timer loop.
		isRunning = false;
		updateUIHandler.removeCallbacks(updateUiAction);
		ITaxaService service = getTaxaService();
		if (service != null) {
			detachServiceListeners(service);
		}

		// Matches the two registrations in onResume; it relies on onResume having run first.
		unregisterReceiver(mMessageBroadcastReceiver);
		unregisterReceiver(onAcceptanceCanceled);
		super.onPause();

	}

	private boolean isRunning = false;

	/**
	 * When timer updates are on, any pending copy is removed before rescheduling. Otherwise each
	 * fireUpdateControls call would start another chain. With a 1000 ms period it repeats about
	 * once a second until onPause.
	 */
	private Runnable updateUiAction = new Runnable() {
		@Override
		public void run() {
			updateControls();
			if (getUpdateOnTimer()) {
				updateUIHandler.removeCallbacks(this);
				updateUIHandler.postDelayed(this, getUpdateTimerPeriod());
			}
		}
	};

	/**
	 * Refresh policy that subclasses change through the setters below: data changes on, timer off
	 * with a 1000 ms period, location off, no wake lock.
	 */
	private boolean updateOnDataChanged = true;

	private boolean updateOnTimer = false;

	private int updateTimerPeriod = 1000;

	private boolean updateOnLocationChanged = false;

	private boolean needWakeLock = false;

	protected boolean getUpdateOnDataChanged() {
		return updateOnDataChanged;
	}

	protected boolean getUpdateOnTimer() {
		return updateOnTimer;
	}

	protected int getUpdateTimerPeriod() {
		return updateTimerPeriod;
	}

	protected boolean getUpdateOnLocationChanged() {
		return updateOnLocationChanged;
	}

	protected void setUpdateOnDataChanged(boolean value) {
		updateOnDataChanged = value;
	}

	protected void setUpdateOnTimer(boolean value) {
		updateOnTimer = value;
	}

	protected void setUpdateTimerPeriod(int value) {
		updateTimerPeriod = value;
	}

	protected void setUpdateOnLocationChanged(boolean value) {
		updateOnLocationChanged = value;
	}

	protected boolean getNeedWakeLock() {
		return needWakeLock;
	}

	protected void setNeedWakeLock(boolean value) {
		needWakeLock = value;
	}

	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Theme and the shutdown flag are reset here, so returning to the app after exitApp allows
	 * updates again. The wake lock is taken only if a subclass called setNeedWakeLock(true) before
	 * this point.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		applyTheme();
		isShutdown = false;
		if (needWakeLock) {
			try {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
						"ru.eltetix.taxa.wakelock");
				wakeLock.acquire();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d("123", String.format("on start %s", getClass().getName()));

		messageHelper.onContextStart();
	}

	/**
	 * FONT_SIZE 0, 1 and 2 select the small, medium and big themes, and the preference defaults to
	 * 1 (medium). Any other stored value leaves the current theme unchanged.
	 */
	private void applyTheme() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		int fontSize = prefs.getInt(TaxaSettings.FONT_SIZE, 1);

		Log.d("", String.format("Use font size: %d", fontSize));

		switch (fontSize) {

		case 0:
			this.setTheme(R.style.SmallFontTheme);
			break;
		case 1:
			this.setTheme(R.style.MediumFontTheme);
			break;
		case 2:
			this.setTheme(R.style.BigFontTheme);
			break;
		}

	}

	@Override
	protected void onStop() {
		// Releases the lock taken in onStart, if one was acquired.
		if (wakeLock != null) {
			wakeLock.release();
		}
		super.onStop();
		Log.d("123", String.format("on stop %s", getClass().getName()));
		messageHelper.onContextStop();
	}

	/**
	 * Layouts without a gpsState view leave statusBar null, and the null checks above then skip
	 * every status bar update.
	 */
	private void InitCommonUI() {
		View statusBarView = findViewById(R.id.gpsState);
		if (statusBarView != null) {
			statusBar = (StatusBar) statusBarView;
			statusBar.setGpsState(false, 0);
			statusBar.setStatusText("");
			statusBar.setStatusText2("");
			statusBar.setConnectionState(false);
		}
	}

	protected abstract int GetActivityLayoutResId();

	/**
	 * Both forms are started with request code 0.
	 */
	protected void ShowSendMessageDialog() {
		Intent sendMessageIntent = new Intent(getApplication(),
				SendMessage.class);
		startActivityForResult(sendMessageIntent, 0);
	}

	protected void ShowSettingsForm() {
		Intent settingsIntent = new Intent(getBaseContext(), TaxaSettings.class);
		startActivityForResult(settingsIntent, 0);
	}

	/**
	 * Shows the server's received and sent byte counts. It assumes the service and its server are
	 * present.
	 */
	protected void ShowStatistics() {
		ShowMessagePopup(
				"Статистика",
				String.format(
						"Принято байт:\t\t\t%d\nОтправлено байт:\t\t%d",
						getTaxaService().getServer().getReadBytesCount(),
						getTaxaService().getServer().getSendBytesCount()));
	}

	/**
	 * The dialog sets itself up in its own onCreate: it fills the screen, can be cancelled and
	 * closes from its button.
	 */
	protected void ShowMessagePopup(final String title, final String message) {
		Dialog alert = new Dialog(this) {
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.message_popup);
				getWindow().setLayout(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);

				setTitle(title);
				setCancelable(true);

				Button closeButton = (Button) findViewById(R.id.message_popup_close);
				closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismiss();
					}
				});

				TextView text = (TextView) findViewById(R.id.popupMessageText);
				text.setText(message);
			}
		};
		alert.show();
	}

	/**
	 * Keeps a reference to the most recently shown toast.
	 */
	protected void ShowActionFeedback(String message) {
		mBtnFeedbackToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		mBtnFeedbackToast.show();
	}
	private Toast mBtnFeedbackToast = null;

}
