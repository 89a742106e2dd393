/*
 * Callback that tells bound clients the service's data has changed.
 */
package ru.eltetix.taxa.services;

import java.util.EventListener;

public interface TaxaServiceListener extends EventListener {

	void onDataChanged();

}
