package com.ixrevan.sns.internal.features.data.repository.dynamic

import com.ixrevan.sns.internal.features.data.model.applicant.ApplicantData
import com.ixrevan.sns.internal.features.data.model.dynamic.DynamicData

/**
 * The data that the verification backend sends for this session; handed in by the SDK's caller.
 */
internal interface DynamicRepository {
    val applicantData: ApplicantData?

    suspend fun load(): DynamicData
}
