/*
 * Holds country maps, phone masks and the selected country key, and implements Parcelable by hand
 * so the data can pass between Android components. Each nullable map is written as a presence flag
 * (0 for null, 1 otherwise), then its size, then its key/value pairs, and the current key goes
 * last. createFromParcel must read the fields in exactly this order, or every later value is
 * misread.
 */
package com.ixrevan.sns.internal.features.domain

import android.os.Parcel
import android.os.Parcelable
import com.ixrevan.sns.internal.features.data.model.common.remote.RemotePhoneMask

internal data class CountryResultData(
    val countries: Map<String, String>?,
    val phoneMasks: Map<String, RemotePhoneMask>?,
    val countriesMap: Map<String, String>?,
    val includedCountries: Map<String, String>?,
    val currentCountryKey: String?
) : Parcelable {

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (countries == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(countries.size)
            for ((key, value) in countries) {
                parcel.writeString(key)
                parcel.writeString(value)
            }
        }

        if (phoneMasks == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(phoneMasks.size)
            for ((key, value) in phoneMasks) {
                parcel.writeString(key)
                // Each phone mask writes itself inline right after its key, using the same flags.
                // The reader relies on RemotePhoneMask.CREATOR consuming exactly those bytes.
                value.writeToParcel(parcel, flags)
            }
        }

        if (countriesMap == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(countriesMap.size)
            for ((key, value) in countriesMap) {
                parcel.writeString(key)
                parcel.writeString(value)
            }
        }

        if (includedCountries == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(includedCountries.size)
            for ((key, value) in includedCountries) {
                parcel.writeString(key)
                parcel.writeString(value)
            }
        }
        // Written with writeString, so a null key round-trips as null without a separate flag.
        parcel.writeString(currentCountryKey)
    }

    companion object CREATOR : Parcelable.Creator<CountryResultData> {
        /**
         * The maps are built with nullable key and value types because readString returns String?.
         * The unchecked casts at the end treat them as non-null without checking each entry.
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): CountryResultData {
            val countries: MutableMap<String?, String?>?
            if (parcel.readInt() == 0) {
                countries = null
            } else {
                val size = parcel.readInt()
                // LinkedHashMap keeps the written order, so a round trip preserves iteration
                // order. The size only sets the initial capacity; for example, a written map of 3
                // entries gives size 3 here and three key/value reads.
                countries = LinkedHashMap<String?, String?>(size)
                repeat(size) {
                    val k = parcel.readString()
                    val v = parcel.readString()
                    countries.put(k, v)
                }
            }

            val phoneMasks: MutableMap<String?, RemotePhoneMask>?
            if (parcel.readInt() == 0) {
                phoneMasks = null
            } else {
                val size = parcel.readInt()
                phoneMasks = LinkedHashMap<String?, RemotePhoneMask>(size)
                repeat(size) {
                    val k = parcel.readString()
                    // Reads one mask from the current position, mirroring value.writeToParcel on
                    // the write side.
                    val v = RemotePhoneMask.CREATOR.createFromParcel(parcel)
                    phoneMasks.put(k, v)
                }
            }

            val countriesMap: MutableMap<String?, String?>?
            if (parcel.readInt() == 0) {
                countriesMap = null
            } else {
                val size = parcel.readInt()
                countriesMap = LinkedHashMap<String?, String?>(size)
                repeat(size) {
                    val k = parcel.readString()
                    val v = parcel.readString()
                    countriesMap.put(k, v)
                }
            }

            val includedCountries: MutableMap<String?, String?>?
            if (parcel.readInt() == 0) {
                includedCountries = null
            } else {
                val size = parcel.readInt()
                includedCountries = LinkedHashMap<String?, String?>(size)
                repeat(size) {
                    val k = parcel.readString()
                    val v = parcel.readString()
                    includedCountries.put(k, v)
                }
            }
            // currentCountryKey is read last, matching its position at the end of writeToParcel.
            return CountryResultData(
                countries = countries as Map<String, String>?,
                phoneMasks = phoneMasks as Map<String, RemotePhoneMask>?,
                countriesMap = countriesMap as Map<String, String>?,
                includedCountries = includedCountries as Map<String, String>?,
                currentCountryKey = parcel.readString()
            )
        }

        /**
         * Required by the Parcelable contract for arrays of this type; every entry starts as null.
         */
        override fun newArray(size: Int) = arrayOfNulls<CountryResultData?>(size)
    }
}
