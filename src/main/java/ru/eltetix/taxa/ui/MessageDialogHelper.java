/*
 * Shows the service's pending incoming messages one at a time in a full-screen dialog bound to an
 * activity's lifecycle. Nothing is shown until init has supplied the service and onContextStart
 * has marked the activity started, and these two calls may come in either order. Closing the
 * dialog marks its message read and posts a check for the next message, so waiting messages appear
 * one after another. Stopping the activity dismisses the dialog without marking it read. The
 * dialog field itself serves as the flag for whether a message is on screen.
 */
package ru.eltetix.taxa.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import ru.eltetix.taxa.R;
import ru.eltetix.taxa.domain.IncomingMessage;
import ru.eltetix.taxa.services.ITaxaService;

public class MessageDialogHelper {
			
	private final Activity context;
	private ITaxaService service;
	private final Handler handler= new Handler ();
	private Dialog dialog;
	private boolean isStarted=false;
	private boolean isInitialized=false;
	private final Runnable checkUnreadedMessageRunnable = new Runnable() {
		public void run() {
			checkUnreadedMessagesToShow();
		}
	};
	private boolean isContextClosing=false;
	
	public MessageDialogHelper(Activity context) {
		this.context = context;
	}
	
	/**
	 * Call this before any path reaches showNewMessage, since that method reads service.
	 */
	public void init(ITaxaService service) {
		this.service=service;
		isInitialized=true;
		checkMessagesToShow();
	}

	private void checkMessagesToShow() {
		if(isInitialized&&isStarted)
			showNewMessage();
	}

	/**
	 * показ всплывающего диалога с информацией
	 * @param message текст сообщения
	 * @param title заголовок окна
	 */
	public void showMessage(final int messageId,final String message, final String title){
		
		// While a dialog is open, a further call is ignored and its message is not shown by this
		// call.
		if(this.dialog==null){
			
			this.dialog = new Dialog(this.context){
				
				private final int msgId;
				{msgId=messageId;}
				
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					this.setContentView(R.layout.message_popup);
					this.getWindow(). setLayout(LayoutParams.FILL_PARENT, 
											   LayoutParams.FILL_PARENT);
					
					this.setTitle(title);
					this.setCancelable(true);
					
					final Button closeButton = (Button)this.findViewById(R.id.message_popup_close);
					closeButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							dismiss();								
						}
					});
					
					this.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							onMessageDialogClosed(msgId);
						}
					});
					
					this.setOnDismissListener(new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							onMessageDialogClosed(msgId);
						}
					});
					
					TextView text = (TextView)this.findViewById(R.id.popupMessageText);
					text.setText(message);
				}
			};
			
			this.dialog.show();
		}
	}
	
	private void onMessageDialogClosed(final int messageId) {
		// Cleared first so that the posted check finds no dialog open and may show the next
		// message.
		this.dialog=null;
		// Skipped when onContextStop caused the dismiss, so that message is left unread.
		if(!isContextClosing) {
			service.markMessageAsRead(messageId);
			// Posted rather than called directly, so the next dialog opens only after this close
			// callback has returned.
			handler.post(checkUnreadedMessageRunnable);
		}
	}

	protected void checkUnreadedMessagesToShow() {
		showNewMessage();
	}

	/**
	 * показывает уведомление о новом сообщении
	 * приложения при его наличии
	 */
	public void showNewMessage(){
		Log.d("123","show message if has one");
		if(!isShowing()) {
			IncomingMessage msg = service.getMessageToShow();
			Log.d("123",msg==null?"no messages to show":"got message");
			if (msg!=null) {
				showMessage(msg.getId(),msg.getMessage(), "Сообщение");
			}
		}
	}
	
	private boolean isShowing() {
		return dialog!=null;
	}
	
	public void onContextStart() {
		isStarted =true;
		// Cleared on each start so that closes made while started mark messages read again.
		isContextClosing=false;
		checkMessagesToShow();
	}
	
	public void onContextStop() {
		isStarted =false;
		if(isShowing()) {
			// Set before dismiss so that the close callback sees it.
			isContextClosing=true;
			dialog.dismiss();
		}
	}
}
