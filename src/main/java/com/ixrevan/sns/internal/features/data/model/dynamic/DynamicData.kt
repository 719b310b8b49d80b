/*
 * Wraps the session's optional document type set. forType returns null for a type with no entry.
 */
package com.ixrevan.sns.internal.features.data.model.dynamic

import com.ixrevan.sns.internal.features.data.model.common.IdDocType

internal data class DynamicData(val documentTypeSet: DocumentTypeSet?)

/**
 * The IdDocTypes for each document type.
 */
internal data class DocumentTypeSet(private val types: Map<String, List<IdDocType>>) {
    fun forType(type: String): List<IdDocType>? = types[type]
}
