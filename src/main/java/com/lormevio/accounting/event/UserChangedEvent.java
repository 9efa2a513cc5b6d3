/*
 * An empty event class that carries no data; its type alone tells something.
 */
package com.lormevio.accounting.event;

public class UserChangedEvent {
}
