package com.ixrevan.sns.internal.features.domain

import com.ixrevan.sns.internal.features.data.model.common.Document
import com.ixrevan.sns.internal.features.presentation.preview.photo.SNSPreviewPhotoDocumentViewModel.DocumentSideness

/**
 * Tells how many sides a document of a country has; handed in by the SDK's caller.
 */
internal interface SidenessResolver {
    fun resolve(document: Document, country: String): DocumentSideness

    fun resolve(document: Document, country: String, idDocType: String): DocumentSideness
}
