/*
 * Orders positions for display through one generic sort that reads error, balance and answered
 * state through the lambdas it is given, so it works on any item type.
 */
package com.pellevan.backgammonplyground.data

/* Sort orders for the positions list, each with a full and a short label. */
enum class PositionsSort(val label: String, val short: String) {
	BIGGEST("Biggest first", "Biggest"),
	NEWEST("Newest first", "Newest"),
	/* Quiz balance orders: answered positions are sorted by balance, unanswered
	 * ones follow at the end in input order. */
	BALANCE_LOW("Quiz balance: lowest first", "Balance \u2191"),
	BALANCE_HIGH("Quiz balance: highest first", "Balance \u2193"),
	;

	/* NEWEST keeps the input order as is. Every sorter here is stable, so equal
	 * keys keep their input order. */
	fun <T> sort(
		all: List<T>,
		error: (T) -> Float?,
		balance: (T) -> Int,
		answered: (T) -> Boolean,
	): List<T> = when (this) {
		// The same list instance comes back, not a copy.
		NEWEST -> all
		/* Missing errors count as -1 and so sort last. */
		BIGGEST -> all.sortedByDescending { error(it) ?: -1f }
		// Example: balances 2, unanswered, -1 give -1, 2, then the unanswered item; answered is
		// evaluated twice per item.
		BALANCE_LOW -> all.filter(answered).sortedBy(balance) + all.filterNot(answered)
		BALANCE_HIGH -> all.filter(answered).sortedByDescending(balance) + all.filterNot(answered)
	}
}
