/*
 * Checks a list of applicant id strings: each one must parse as an int and be fetchable through
 * the applicant repository, and the result holds the original strings in input order.
 */
package com.ixrevan.sns.internal.features.domain

import com.ixrevan.sns.internal.core.domain.base.ErrorMapper
import com.ixrevan.sns.internal.features.data.repository.applicant.ApplicantRepository
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository

/**
 * [parseIds] parses applicant ids from string to int and fetches each applicant
 *
 */
internal class ApplicantIdsConverter(
    private val repository: CommonRepository,
    private val applicantRepository: ApplicantRepository,
) {

    suspend fun parseIds(applicantIds: List<String>): Result<List<String>> {
        try {
            val result = mutableListOf<String>()
            applicantIds.forEach {
                val applicantId = it.toInt()
                applicantRepository.fetchApplicant(applicantId)
                result.add(it)
            }
            return Result.success(result)
        } catch (e: Exception) {
            // The first failing id ends the whole call and no partial list is returned; the error
            // is mapped using the common repository.
            return Result.failure(ErrorMapper.mapAsFailure(repository, e))
        }

    }

}
