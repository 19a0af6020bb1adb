package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' Smart Lock Credential (not served here): an id and a
 * password, parcelable as the real one is handed back in an Intent.
 */
public class Credential implements Parcelable {
    /**
     * Only an id and a password are kept and parcelled, unlike the real Credential, which also
     * carries a name, account type and profile picture.
     */
    private final String mId;
    private final String mPassword;

    public Credential(String id, String password) {
        mId = id;
        mPassword = password;
    }

    public String getId() {
        return mId;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mPassword);
    }

    public static final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            return new Credential(source.readString(), source.readString());
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static class Builder {
        private final String mId;
        private String mPassword;

        public Builder(String id) {
            mId = id;
        }

        public Builder setPassword(String password) {
            mPassword = password;
            return this;
        }

        public Credential build() {
            return new Credential(mId, mPassword);
        }
    }
}
