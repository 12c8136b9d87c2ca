package org.alvolia.homie.transactions.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.alvolia.homie.transactions.Transaction

/**
 * Flow that maps entities to domain objects for similar transactions
 */
class TransactionServiceSearchSimilarSuspendImplInlinedMapClosure(
    private val source: Flow<TransactionEntity>,
    private val service: TransactionService
) : Flow<Transaction> {

    override suspend fun collect(collector: FlowCollector<Transaction>) {
        source.collect { value ->
            collector.emit(service.mapper.toDomain(value))
        }
    }
}
