/*
 * Activity that passes the text typed into its edit field to the bound service's server link when
 * Send is pressed, then shows a toast and finishes; Back only plays the click sound and finishes.
 * The layout id comes from GetActivityLayoutResId rather than being set in onCreate.
 */
package ru.eltetix.taxa;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.eltetix.taxa.utils.SoundManager;

/**
 * Screen to write a text message to the base. Send hands the text to the server and closes.
 */
public class SendMessage extends TaxaUIActivity {
	private EditText mMessageText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMessageText = (EditText) findViewById(R.id.editMessageText);

		findViewById(R.id.sendMessageBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundManager.getInstance().playSound(R.raw.click);
				// Until the service is bound and holds a server, Send does nothing: no text goes
				// out, no toast shows and the screen stays open.
				if (getTaxaService() != null && getTaxaService().getServer() != null) {
					getTaxaService().getServer().SendTextMessage(mMessageText.getText().toString());
					Toast.makeText(getApplicationContext(), R.string.string_message_to_base_sended, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		findViewById(R.id.sendMessageBackBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundManager.getInstance().playSound(R.raw.click);
				finish();
			}
		});
	}

	@Override
	protected int GetActivityLayoutResId() {
		return R.layout.send_message;
	}
}
