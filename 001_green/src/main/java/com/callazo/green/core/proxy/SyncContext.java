package com.callazo.green.core.proxy;

/**
 * Represents that context for performing a "paste" operation for Sync requests.
 */

public interface SyncContext extends PasteContext {

}
