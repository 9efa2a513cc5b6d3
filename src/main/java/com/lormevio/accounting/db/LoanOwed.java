package com.lormevio.accounting.db;

/**
 * A loan record; ChargeLoanPair only carries it.
 */
public class LoanOwed {
}
