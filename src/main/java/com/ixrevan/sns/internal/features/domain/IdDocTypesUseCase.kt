/*
 * Returns the id document type names allowed for a document in a country. The names come from the
 * loaded dynamic config for the document's type and are narrowed to the country entry's keys when
 * the applicant's entry for that country is a map.
 */
package com.ixrevan.sns.internal.features.domain

import com.ixrevan.sns.internal.features.data.model.common.Document
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import com.ixrevan.sns.internal.log.LoggerRegistry
import com.ixrevan.sns.internal.log.LoggerTags
import com.ixrevan.sns.internal.log.LoggerType

internal class IdDocTypesUseCase(
    private val dynamicRepository: DynamicRepository,
) {

    suspend fun getIdDocTypesForCountry(document: Document, country: String): List<String> {
        val dynamicResp = dynamicRepository.load()
        return (dynamicResp.documentTypeSet?.forType(document.type)?.map { it.name } ?: run {
            LoggerRegistry.getLogger(LoggerType.KIBANA).e(LoggerTags.tag(this), "getIdDocTypesForCountry(), applicant is null")
            // A missing type set ends the call early with an empty list after logging.
            return emptyList()
        }).let { idDocTypes ->
            dynamicRepository.applicantData?.countries?.let {
                val restrictedIdDocTypes = (it[country] as? Map<*, *>)?.keys?.intersect(idDocTypes.toSet())
                // An empty intersection keeps the full list; for example, config names [A, B] with
                // country keys [C] give [A, B].
                if (restrictedIdDocTypes.isNullOrEmpty()) {
                    idDocTypes
                } else {
                    restrictedIdDocTypes.toList() as List<String>
                }
            } ?: idDocTypes

        }
    }

}
