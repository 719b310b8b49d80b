/*
 * Picks a country key, an id document type and a document side for a photo being taken, using the
 * countries in the applicant data held by the dynamic repository. When exactly one country is
 * configured, that country is chosen and the sideness resolver is asked for the side. Otherwise
 * the country is the caller's key, then the first configured key, then a fixed fallback key, and
 * the side stays unknown. In every branch the document type comes from IdDocTypesUseCase, or from
 * the default type when that returns nothing.
 */
package com.ixrevan.sns.internal.features.domain

import com.ixrevan.sns.internal.features.data.model.common.Document
import com.ixrevan.sns.internal.features.data.model.common.IdDocType
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import com.ixrevan.sns.internal.features.presentation.camera.photo.document.DocCaptureLogger
import com.ixrevan.sns.internal.features.presentation.preview.photo.SNSPreviewPhotoDocumentViewModel

/**
 *  Use it to "guess" in which country and document of which type user wants to create
 *  when they are taking photo
 *
 */
internal class CountryDocTypeGuesser(
    private val dynamicRepository: DynamicRepository,
    private val idDocTypesUseCase: IdDocTypesUseCase,
    private val sidenessResolver: SidenessResolver
) {

    internal data class GuessResult(
        val countryKey: String,
        val idDocType: String,
        val sideness: SNSPreviewPhotoDocumentViewModel.DocumentSideness
    ) {
        override fun toString(): String =
            "Result(countryKey=$countryKey, idDocType=$idDocType, sideness=$sideness)"
    }

    suspend fun guessCountryAndDocType(countryKey: String?, document: Document): GuessResult {
        DocCaptureLogger.log("DocCapture", "Try guess country and idDocType")
        // Fallback country key, used when neither the caller nor the applicant data supplies one.
        var result = "ATA"
        var sideness = SNSPreviewPhotoDocumentViewModel.DocumentSideness.UNKNOWN
        val countries = dynamicRepository.applicantData?.countries
        val singleCountryKey = countries?.takeIf { it.size == 1 }?.keys?.firstOrNull()
        if (singleCountryKey != null) {
            result = singleCountryKey
            // Try resolve sideness for single country
            val idDocTypes = idDocTypesUseCase.getIdDocTypesForCountry(document, result)
            // With exactly one allowed type, the resolver is given that type and the type is
            // returned directly. With zero or several types, finish takes the first one or the
            // default.
            if (idDocTypes.size == 1) {
                val idDocType = idDocTypes[0]
                sideness = sidenessResolver.resolve(document, result, idDocType)
                return GuessResult(result, idDocType, sideness)
            } else {
                sideness = sidenessResolver.resolve(document, result)
                return finish(result, document, sideness)
            }
        }

        return if (countries != null) {
            // A blank first key is treated as absent. A non-null countryKey from the caller still
            // wins over it.
            val firstCountryKey = countries.keys.firstOrNull()?.takeIf { it.isNotBlank() }
            val resolvedCountryKey: String = countryKey ?: firstCountryKey ?: result
            finish(resolvedCountryKey, document, sideness)
        } else {
            finish(countryKey ?: result, document, sideness)
        }
    }

    private suspend fun finish(
        countryKey: String,
        document: Document,
        sideness: SNSPreviewPhotoDocumentViewModel.DocumentSideness
    ): GuessResult {
        // resolve idDocType by country and document
        val idDocTypes = idDocTypesUseCase.getIdDocTypesForCountry(document, countryKey)
        val idDocType = idDocTypes.firstOrNull() ?: IdDocType.Default.name
        return GuessResult(countryKey, idDocType, sideness)
    }
}
