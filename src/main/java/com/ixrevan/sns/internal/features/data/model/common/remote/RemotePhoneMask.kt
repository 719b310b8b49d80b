/*
 * Carries a phone mask, which may be null, through an Android Parcel as a single string.
 */
package com.ixrevan.sns.internal.features.data.model.common.remote

import android.os.Parcel
import android.os.Parcelable

internal data class RemotePhoneMask(val mask: String?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mask)
    }

    companion object CREATOR : Parcelable.Creator<RemotePhoneMask> {
        /**
         * Reads back the one string that writeToParcel wrote, so the two must stay in step.
         */
        override fun createFromParcel(parcel: Parcel): RemotePhoneMask = RemotePhoneMask(parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<RemotePhoneMask?>(size)
    }
}
