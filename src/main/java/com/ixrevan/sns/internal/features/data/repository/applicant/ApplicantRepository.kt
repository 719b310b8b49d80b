package com.ixrevan.sns.internal.features.data.repository.applicant

import com.ixrevan.sns.internal.features.data.model.applicant.ApplicantData

/**
 * Fetches applicants from the verification backend; handed in by the SDK's caller.
 */
internal interface ApplicantRepository {
    suspend fun fetchApplicant(applicantId: Int): ApplicantData
}
