package org.alvolia.homie.transactions

/**
 * Three fixed kinds of transaction, listed in declaration order.
 */
enum class TransactionType {
    INCOME,
    EXPENSE,
    TRANSFER,
}
