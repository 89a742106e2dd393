/*
 * Edits the connection, login, font size and free-order notification settings. Once the service
 * connects, the form is filled from the service's SharedPreferences, unless instance state was
 * restored first. Save validates the server string, parses the numeric fields, commits the
 * preferences and tells the service they changed. Saving is ignored while the service is not
 * connected.
 */
package ru.eltetix.taxa;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import ru.eltetix.taxa.utils.SoundManager;

public class TaxaSettings extends TaxaActivity {
	/**
	 * These keys serve both the preferences and the instance Bundle; USER_NAME and BALANCE_PORT
	 * hold ints in preferences but text in the Bundle.
	 */
	public final static String SERVER_ADDRESS = "server_address";
	public final static String USER_NAME = "user_name";
	public final static String PASSWORD = "password";
	public final static String BALANCE_PORT = "port";
	public final static String FONT_SIZE = "font_size";
	public final static String NOTIFY_ON_FREE_ORDER = "notify_on_free_order";

	private EditText mServerAddressText;
	private EditText mUserNameText;
	private EditText mPasswordText;
	private EditText mPortText;
	private Spinner mFontSizeSpinner;
	private CheckBox mNotifyOnFreeOrder;
	
	/**
	 * Set only in onInitializeTaxaService; Save returns early while the service is null, so it is
	 * set by the time the editor is used.
	 */
	private SharedPreferences mPrefs;

	/**
	 * Set on restore so onInitializeTaxaService does not overwrite the user's unsaved edits with
	 * stored values.
	 */
	private boolean mResored;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_form);
		
		mServerAddressText = (EditText)findViewById(R.id.settingServerText);
		mUserNameText = (EditText)findViewById(R.id.settingUserText);
		mPasswordText = (EditText)findViewById(R.id.settingPasswordText);
		mPortText = (EditText)findViewById(R.id.settingBalancePortText);
		
		Button settingSaveButton = (Button)findViewById(R.id.settingSaveButton);
		settingSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundManager.getInstance().playSound(R.raw.click);
				// Nothing is saved while the service is not connected.
				if (getTaxaService() == null)
					return;
				SharedPreferences.Editor editor = mPrefs.edit();
				
				String serverAddrInfo = mServerAddressText.getText().toString();
				// On invalid input a dialog is shown, nothing is written and the form stays open.
				if (validateServerAddrInfo(serverAddrInfo) == false) {
					new AlertDialog.Builder(TaxaSettings.this)
					.setMessage("Некорректные данные в строке подключения. Исправьте и попытайтесь сохранить ещё раз.")
					.setNeutralButton("OK", null)
					.show();
				} else {
					editor.putString(SERVER_ADDRESS, serverAddrInfo);

					// Empty or non-numeric text, such as "12a", stores 0.
					int userName = 0;
					try {
						userName = Integer.parseInt(mUserNameText.getText().toString()); 
					} catch (NumberFormatException e) {
						// just use default value
					}
					editor.putInt(USER_NAME, userName);
					
					editor.putString(PASSWORD, mPasswordText.getText().toString());

					// An empty port field stores 0, not the default shown when loading.
					int port = 0;
					try {
						port = Integer.parseInt(mPortText.getText().toString());
					} catch (NumberFormatException e) {
						// just use default value
					}
					editor.putInt(BALANCE_PORT, port);
					
					// The font size is kept as the spinner's item position.
					editor.putInt(FONT_SIZE, mFontSizeSpinner.getSelectedItemPosition());
					editor.putBoolean(NOTIFY_ON_FREE_ORDER, mNotifyOnFreeOrder.isChecked());
					// commit writes synchronously, so the service sees the new values when
					// notified.
					editor.commit(); 
					getTaxaService().notifySettingsChanged();
					finish();
				}
			}
		});
		
		Button settingCancelButton = (Button)findViewById(R.id.settingCancelButton);
		settingCancelButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				SoundManager.getInstance().playSound(R.raw.click);
				finish();	
			}
		});
		// The connection callback reads these views, so they must all be found here in onCreate.
		mFontSizeSpinner = (Spinner)findViewById(R.id.settingsFontSizeSpinner);
		ArrayAdapter<CharSequence> fontSizesAdapter = ArrayAdapter.createFromResource(
				this, R.array.font_sizes, android.R.layout.simple_spinner_item);
		fontSizesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFontSizeSpinner.setAdapter(fontSizesAdapter);
		
		mNotifyOnFreeOrder = (CheckBox)findViewById(R.id.settingsNoifyOnFreeOrder);
	}
	
	/**
	 * Accepts one or more "host" or "host:port" entries separated by ";". For example, "a:1;b" is
	 * valid, while "a:x", ":80" and "a;;b" fail, because the middle entry of "a;;b" has an empty
	 * host. A trailing ";" is dropped by split.
	 */
	protected boolean validateServerAddrInfo(String serverAddrInfo) {
		if (serverAddrInfo == null || serverAddrInfo.equals("")) {
			return false;
		}
		String[] serverAddresses = serverAddrInfo.split(";");
		for (String serverAddress : serverAddresses) {
			String[] hostPort = serverAddress.split(":");
			if ("".equals(hostPort[0].trim())) {
				return false;
			}
			// check port
			if (hostPort.length != 1) {
				try {
					Integer.parseInt(hostPort[1]);
				} catch (Exception e) {
					return false;
				}
			}
		}
		
		return true;
	}

	@Override
	protected void onInitializeTaxaService() {
		super.onInitializeTaxaService();

		mPrefs = getTaxaService().getSettings();

		// When state was restored, mResored is true and the stored values are not loaded.
		if (getTaxaService() != null && !mResored) {
			mServerAddressText.setText(mPrefs.getString(SERVER_ADDRESS, "203.0.113.10"));
			mUserNameText.setText(String.format("%d", mPrefs.getInt(USER_NAME, 0)));
			mPasswordText.setText(mPrefs.getString(PASSWORD, ""));
			mPortText.setText(String.format("%d", mPrefs.getInt(BALANCE_PORT, 8081)));
			// Defaults to the second font size when none has been saved.
			mFontSizeSpinner.setSelection(mPrefs.getInt(FONT_SIZE, 1));
			mNotifyOnFreeOrder.setChecked(mPrefs.getBoolean(NOTIFY_ON_FREE_ORDER, true));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the unsaved field text so a recreated form shows the user's edits rather than the
		// stored settings.
		outState.putString(SERVER_ADDRESS, mServerAddressText.getText().toString());
		outState.putString(USER_NAME, mUserNameText.getText().toString());
		outState.putString(PASSWORD, mPasswordText.getText().toString());
		outState.putString(BALANCE_PORT, mPortText.getText().toString());
		outState.putInt(FONT_SIZE, mFontSizeSpinner.getSelectedItemPosition());
		outState.putBoolean(NOTIFY_ON_FREE_ORDER, mNotifyOnFreeOrder.isChecked());

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mServerAddressText.setText(savedInstanceState.getString(SERVER_ADDRESS));
		mUserNameText.setText(savedInstanceState.getString(USER_NAME));
		mPasswordText.setText(savedInstanceState.getString(PASSWORD));
		mPortText.setText(savedInstanceState.getString(BALANCE_PORT));
		// These defaults match the ones used when loading from preferences.
		mFontSizeSpinner.setSelection(savedInstanceState.getInt(FONT_SIZE, 1));
		mNotifyOnFreeOrder.setChecked(savedInstanceState.getBoolean(NOTIFY_ON_FREE_ORDER, true));
		mResored = true;
	}
}
