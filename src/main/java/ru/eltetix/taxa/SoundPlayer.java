package ru.eltetix.taxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.eltetix.taxa.utils.SoundManager;

/**
 * Plays a sound matching each broadcast action. Actions are compared ignoring case, and unknown
 * actions do nothing.
 */
public class SoundPlayer extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase("ru.eltetix.taxa.MessageReceivedAction"))
			SoundManager.getInstance().playSound(R.raw.message);
		else if (intent.getAction().equalsIgnoreCase("ru.eltetix.taxa.OrderOfferedAction"))
			SoundManager.getInstance().playSound(R.raw.order);
		else if (intent.getAction().equalsIgnoreCase("ru.eltetix.taxa.NotifyOnFreeOrders"))
			SoundManager.getInstance().playSound(R.raw.ping);
		else if (intent.getAction().equalsIgnoreCase("ru.eltetix.taxa.UpdateOrderInfo")) {
			SoundManager.getInstance().playSound(R.raw.update_order);
			// An order update ends the order-offer sound so the two do not overlap.
			SoundManager.getInstance().stopPlaying(R.raw.order);
		}
	}
}
