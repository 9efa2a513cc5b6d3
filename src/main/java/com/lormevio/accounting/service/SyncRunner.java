package com.lormevio.accounting.service;

/**
 * Runs the sync of the rows a repository writes.
 */
public interface SyncRunner {
}
