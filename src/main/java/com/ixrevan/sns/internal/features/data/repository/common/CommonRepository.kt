package com.ixrevan.sns.internal.features.data.repository.common

/**
 * The SDK's shared repository, handed in by the SDK's caller.
 */
internal interface CommonRepository
