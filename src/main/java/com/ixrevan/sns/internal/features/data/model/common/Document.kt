/*
 * A document's type string, and an id doc type name with DEFAULT as its fallback.
 */
package com.ixrevan.sns.internal.features.data.model.common

internal data class Document(val type: String)

internal data class IdDocType(val name: String) {
    companion object {
        val Default = IdDocType("DEFAULT")
    }
}
