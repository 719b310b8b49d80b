/*
 * Holds the enum of how many sides a document has.
 */
package com.ixrevan.sns.internal.features.presentation.preview.photo

internal class SNSPreviewPhotoDocumentViewModel {
    enum class DocumentSideness { UNKNOWN, ONE_SIDED, TWO_SIDED }
}
