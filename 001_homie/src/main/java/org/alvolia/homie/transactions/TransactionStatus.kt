/*
 * Three fixed status values, listed in declaration order.
 */
package org.alvolia.homie.transactions

enum class TransactionStatus {
    PENDING,
    CLEARED,
    RECONCILED,
}
