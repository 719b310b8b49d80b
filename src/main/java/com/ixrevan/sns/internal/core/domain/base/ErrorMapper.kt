package com.ixrevan.sns.internal.core.domain.base

import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository

internal object ErrorMapper {
    /**
     * The Throwable a use case returns as its failure. Errors pass through as they were thrown.
     */
    fun mapAsFailure(repository: CommonRepository, e: Throwable): Throwable = e
}
