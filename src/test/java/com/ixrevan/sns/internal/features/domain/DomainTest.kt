/*
 * Tests the SDK's domain classes with fake repositories. The cases cover ApplicantIdsConverter's
 * id parsing and failures, IdDocTypesUseCase narrowing id doc types by country,
 * CountryDocTypeGuesser choosing a country and resolving sideness, and CountryResultData's parcel
 * round trip. The Dynamic fake returns fixed applicant data and a fixed type set. The resolver
 * records each call in resolved, so the tests check both the results and which resolve overload
 * ran.
 */
package com.ixrevan.sns.internal.features.domain

import android.os.Parcel
import android.util.Log
import com.ixrevan.sns.internal.features.data.model.applicant.ApplicantData
import com.ixrevan.sns.internal.features.data.model.common.Document
import com.ixrevan.sns.internal.features.data.model.common.IdDocType
import com.ixrevan.sns.internal.features.data.model.common.remote.RemotePhoneMask
import com.ixrevan.sns.internal.features.data.model.dynamic.DocumentTypeSet
import com.ixrevan.sns.internal.features.data.model.dynamic.DynamicData
import com.ixrevan.sns.internal.features.data.repository.applicant.ApplicantRepository
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import com.ixrevan.sns.internal.features.presentation.preview.photo.SNSPreviewPhotoDocumentViewModel.DocumentSideness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DomainTest {
    private val passport = Document("PASSPORT_TYPE")
    private val idCard = Document("ID_CARD_TYPE")
    /**
     * Two document types: the passport with one id doc type, and the id card with three in a fixed
     * order that the assertions rely on.
     */
    private val types = DocumentTypeSet(mapOf(
        "PASSPORT_TYPE" to listOf(IdDocType("PASSPORT")),
        "ID_CARD_TYPE" to listOf(IdDocType("ID_CARD"), IdDocType("RESIDENCE_PERMIT"), IdDocType("DRIVERS"))
    ))

    /**
     * Returns the same data on every load.
     */
    private class Dynamic(override val applicantData: ApplicantData?, val data: DynamicData) : DynamicRepository {
        override suspend fun load() = data
    }

    /**
     * Null countries give a null applicantData, not an ApplicantData holding null. A null set
     * gives DynamicData with no type set.
     */
    private fun dynamic(countries: Map<String, Map<String, Any?>>?, set: DocumentTypeSet? = types) =
        Dynamic(countries?.let { ApplicantData(it) }, DynamicData(set))

    @Test
    fun parseIdsFetchesEachIdInOrder() = runBlocking {
        val fetched = mutableListOf<Int>()
        val failing = IllegalStateException("backend down")
        val repository = object : ApplicantRepository {
            override suspend fun fetchApplicant(applicantId: Int): ApplicantData {
                // Id 99 throws before it is recorded, so fetched holds only the ids that
                // succeeded.
                if (applicantId == 99) throw failing
                fetched += applicantId
                return ApplicantData(null)
            }
        }
        val converter = ApplicantIdsConverter(object : CommonRepository {}, repository)
        // "0034" is fetched as 34, but the result keeps the original strings.
        assertEquals(Result.success(listOf("12", "0034")), converter.parseIds(listOf("12", "0034")))
        assertEquals(listOf(12, 34), fetched)
        // An empty list succeeds with an empty list.
        assertEquals(Result.success(emptyList<String>()), converter.parseIds(emptyList()))
        // A non-numeric id comes back as a NumberFormatException failure inside the Result instead
        // of being thrown.
        assertTrue(converter.parseIds(listOf("12", "abc")).exceptionOrNull() is NumberFormatException)
        // The repository's exception is returned unchanged, the same instance that was thrown.
        assertEquals(failing, converter.parseIds(listOf("99")).exceptionOrNull())
    }

    @Test
    fun docTypesAreNarrowedToTheCountry() = runBlocking {
        // DEU allows DRIVERS and ID_CARD. FRA allows only VISA, which no id card type matches.
        val countries = mapOf("DEU" to mapOf<String, Any?>("DRIVERS" to null, "ID_CARD" to null), "FRA" to mapOf("VISA" to null))
        val useCase = IdDocTypesUseCase(dynamic(countries))
        // The result follows the country's key order, so DRIVERS comes first and RESIDENCE_PERMIT
        // is dropped.
        assertEquals(listOf("DRIVERS", "ID_CARD"), useCase.getIdDocTypesForCountry(idCard, "DEU"))
        // With no match in FRA, the full id card list comes back.
        assertEquals(listOf("ID_CARD", "RESIDENCE_PERMIT", "DRIVERS"), useCase.getIdDocTypesForCountry(idCard, "FRA"))
        // A country missing from the map also gives the full list.
        assertEquals(listOf("ID_CARD", "RESIDENCE_PERMIT", "DRIVERS"), useCase.getIdDocTypesForCountry(idCard, "USA"))
        // With no applicant data, no narrowing happens.
        assertEquals(listOf("PASSPORT"), IdDocTypesUseCase(dynamic(null)).getIdDocTypesForCountry(passport, "DEU"))

        // With no type set, the result is an empty list. One error is logged under the use case's
        // tag, prefixed with the logger type in brackets.
        assertEquals(emptyList<String>(), IdDocTypesUseCase(dynamic(countries, set = null)).getIdDocTypesForCountry(idCard, "DEU"))
        val logged = ShadowLog.getLogsForTag("IdDocTypesUseCase").single()
        assertEquals(Log.ERROR, logged.type)
        assertTrue(logged.msg.startsWith("[KIBANA]"))
    }

    /**
     * Each resolve call adds the country alone, or country/idDocType, in call order.
     */
    private val resolved = mutableListOf<String>()
    private val resolver = object : SidenessResolver {
        override fun resolve(document: Document, country: String): DocumentSideness {
            resolved += country
            return DocumentSideness.TWO_SIDED
        }
        override fun resolve(document: Document, country: String, idDocType: String): DocumentSideness {
            resolved += "$country/$idDocType"
            return DocumentSideness.ONE_SIDED
        }
    }

    /**
     * Each guess wires the same repository into both the guesser and its use case.
     */
    private fun guess(countries: Map<String, Map<String, Any?>>?, key: String?, document: Document) = runBlocking {
        val repository = dynamic(countries)
        CountryDocTypeGuesser(repository, IdDocTypesUseCase(repository), resolver).guessCountryAndDocType(key, document)
    }

    @Test
    fun singleAllowedCountryOverridesTheKeyAndResolvesSideness() {
        // The single allowed country DEU overrides the key FRA. The passport has one id doc type,
        // so the three-argument resolve runs and gives ONE_SIDED.
        assertEquals(CountryDocTypeGuesser.GuessResult("DEU", "PASSPORT", DocumentSideness.ONE_SIDED),
            guess(mapOf("DEU" to emptyMap()), "FRA", passport))
        // The id card has three candidate types. The test expects the first, ID_CARD, and the
        // two-argument resolve's TWO_SIDED.
        assertEquals(CountryDocTypeGuesser.GuessResult("DEU", "ID_CARD", DocumentSideness.TWO_SIDED),
            guess(mapOf("DEU" to emptyMap()), null, idCard))
        // Shows the order of the calls: the passport guess resolved with its type, and the id card
        // guess by country alone.
        assertEquals(listOf("DEU/PASSPORT", "DEU"), resolved)
    }

    @Test
    fun otherwiseTheKeyThenTheFirstCountryThenAta() {
        val two = mapOf<String, Map<String, Any?>>("DEU" to emptyMap(), "FRA" to emptyMap())
        // With two countries, the key FRA is kept and sideness stays UNKNOWN without a resolve
        // call.
        assertEquals(CountryDocTypeGuesser.GuessResult("FRA", "PASSPORT", DocumentSideness.UNKNOWN), guess(two, "FRA", passport))
        // With no key, the first country, DEU, is taken.
        assertEquals("DEU", guess(two, null, passport).countryKey)
        // When the first country key is blank, the result is ATA rather than the next key, FRA.
        assertEquals("ATA", guess(mapOf(" " to emptyMap(), "FRA" to emptyMap()), null, passport).countryKey)
        assertEquals("ATA", guess(null, null, passport).countryKey)
        // SELFIE has no entry in the type set, so the idDocType falls back to the DEFAULT name.
        assertEquals(IdDocType.Default.name, guess(null, "DEU", Document("SELFIE")).idDocType)
        // None of these guesses call the resolver.
        assertTrue(resolved.isEmpty())
    }

    @Test
    fun countryResultDataSurvivesAParcel() {
        // Writes the data, rewinds to position 0, reads it back, then recycles the parcel.
        fun roundTrip(data: CountryResultData): CountryResultData {
            val parcel = Parcel.obtain()
            data.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return CountryResultData.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
        }
        val full = CountryResultData(
            mapOf("DEU" to "Germany", "FRA" to "France"),
            mapOf("DEU" to RemotePhoneMask("+49 ### ########"), "FRA" to RemotePhoneMask(null)),
            mapOf("Germany" to "DEU"), mapOf("DEU" to "Germany"), "DEU"
        )
        // Equality holds for every field after the round trip, including a mask that is null.
        assertEquals(full, roundTrip(full))
        // Null maps, empty maps and a null last value all survive the round trip too.
        val sparse = CountryResultData(null, emptyMap(), null, emptyMap(), null)
        assertEquals(sparse, roundTrip(sparse))
    }
}
