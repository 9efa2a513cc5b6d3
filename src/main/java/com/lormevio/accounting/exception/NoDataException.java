/*
 * A checked exception that adds no fields or constructors of its own.
 */
package com.lormevio.accounting.exception;

public class NoDataException extends Exception {
}
