package com.ixrevan.sns.internal.features.data.model.applicant

/**
 * countries maps each country key to a map whose keys are the idDocType names allowed there.
 */
internal data class ApplicantData(val countries: Map<String, Map<String, Any?>>?)
