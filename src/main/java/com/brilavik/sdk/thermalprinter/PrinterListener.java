/*
 * Callback interface through which a port manager reports that its printer discovery has ended.
 */
package com.brilavik.sdk.thermalprinter;

import java.util.EventListener;

/**
 * Listener told when a printer discovery ends (PrinterEvent.EVENT_FINISHED_DISCOVERY) or is
 * cancelled (PrinterEvent.EVENT_CANCELED_DISCOVERY).
 */
public interface PrinterListener extends EventListener {
	void finishEvent(PrinterEvent event);
}
