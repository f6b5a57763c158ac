/*
 * Holds a user's login token and profile fields as an observable data class that can be sent
 * through a Parcel. The secondary constructor reads values back in the exact order writeToParcel
 * writes them, and the CREATOR companion uses that constructor to rebuild instances.
 */
package com.mivivex.base.model

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.BaseObservable

data class LoginInfo(
    var user_id: Int = 0,
    var token: String?,
    var is_upload: Int,
    var id: Int,
    var username: String?,
    var head: String?,
    var phone: String?,
    var sex: Int,
    var signature: String?,
    var email: String?,
    var area: String?,
    var praise_num: String?,
    var attention_num: String?,
    var fans_num: String?
) :
    BaseObservable(), Parcelable {
    /**
     * Reads must match writeToParcel one for one: ints at positions 1, 3, 4 and 8, strings
     * elsewhere; a reorder on either side shifts every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),


        parcel.readInt(),
        parcel.readInt(),  parcel.readString(),  parcel.readString(), parcel.readString(), parcel.readInt(),  parcel.readString(), parcel.readString(),  parcel.readString(),  parcel.readString(),parcel.readString(),parcel.readString()) {

    }

    /**
     * writeString also records null, so nullable fields come back as null through readString.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(user_id)
        parcel.writeString(token)
        parcel.writeInt(is_upload)
        parcel.writeInt(id)
        parcel.writeString(username)
        parcel.writeString(head)
        parcel.writeString(phone)
        parcel.writeInt(sex)
        parcel.writeString(signature)
        parcel.writeString(email)
        parcel.writeString(area)
        parcel.writeString(praise_num)
        parcel.writeString(attention_num)
        parcel.writeString(fans_num)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so it compiles to the static CREATOR field that Parcelable unmarshalling looks
     * up.
     */
    companion object CREATOR : Parcelable.Creator<LoginInfo> {
        override fun createFromParcel(parcel: Parcel): LoginInfo {
            return LoginInfo(parcel)
        }

        /**
         * Returns size empty slots for the parcel framework to fill.
         */
        override fun newArray(size: Int): Array<LoginInfo?> {
            return arrayOfNulls(size)
        }
    }
}
