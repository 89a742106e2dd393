/*
 * Base activity that binds to TaxaService in onCreate, unbinds in onDestroy and holds the bound
 * service between connect and disconnect. Binding completes asynchronously, so getTaxaService
 * returns null until onServiceConnected runs. Subclasses override the two empty hooks to act when
 * the service arrives or goes. On each resume a connected service is asked to ensure its server
 * exists, and the class name is recorded with ExceptionReporter.
 */
package ru.eltetix.taxa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import ru.eltetix.taxa.services.ITaxaService;
import ru.eltetix.taxa.services.TaxaService;
import ru.eltetix.taxa.utils.ExceptionReporter;

public class TaxaActivity extends Activity {
	private ITaxaService taxaService = null;
	protected ITaxaService getTaxaService() { return this.taxaService; }
	
	private Intent taxaServiceIntent = null;
	protected Intent getTaxaServiceIntent() { return this.taxaServiceIntent; }
	
	protected void onInitializeTaxaService() {}
	protected void onFinalizeTaxaService() {}

	private ServiceConnection taxaServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to TaxaServiceBinder to reach the service object directly.
			taxaService = ((TaxaService.TaxaServiceBinder)binder).getService();
			onInitializeTaxaService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// The finalize hook runs only if a service was actually connected.
			if (taxaService != null) {
				onFinalizeTaxaService();
				taxaService = null;
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        taxaServiceIntent = new Intent(this, TaxaService.class);
        bindService(taxaServiceIntent, taxaServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the binding may still be pending, so the call is skipped;
		// onInitializeTaxaService is the subclass's point to act then.
		if (taxaService != null)
			taxaService.EnsureServerCreated();
		ExceptionReporter.setLastActivity(getClass().getName());
	}
	
	@Override
	protected void onDestroy() {
		unbindService(taxaServiceConnection);
		super.onDestroy();
	}
}
