/*
 * Plays a distinct SoundManager clip for each of four broadcast actions, matched without regard to
 * case; other actions are ignored.
 */
package ru.eltetix.taxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.eltetix.taxa.utils.SoundManager;

public class SoundPlayer extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(Actions.MESSAGE_RECEIVED))
			SoundManager.getInstance().playSound(R.raw.message);
		else if (intent.getAction().equalsIgnoreCase(Actions.ORDER_OFFERED))
			SoundManager.getInstance().playSound(R.raw.order);
		else if (intent.getAction().equalsIgnoreCase(Actions.NOTIFY_ON_FREE_ORDERS))
			SoundManager.getInstance().playSound(R.raw.ping);
		else if (intent.getAction().equalsIgnoreCase(Actions.UPDATE_ORDER_INFO)) {
			SoundManager.getInstance().playSound(R.raw.update_order);
			// An order update also stops the order-offer sound if it is still playing.
			SoundManager.getInstance().stopPlaying(R.raw.order);
		}
	}
}
