package com.galdador.aop.service.callback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change of the signed-in session that the daemon reports through ICcdiServiceCallback. The
 * reason tells what happened; REASON_LOGOUT means the user was signed out.
 */
public class UserSession implements Parcelable {

    public static final int REASON_LOGIN = 1;
    public static final int REASON_LOGOUT = 3;

    private final int mReason;

    public UserSession(int reason) {
        mReason = reason;
    }

    public int getReason() {
        return mReason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mReason);
    }

    public static final Parcelable.Creator<UserSession> CREATOR = new Parcelable.Creator<UserSession>() {
        @Override
        public UserSession createFromParcel(Parcel in) {
            return new UserSession(in.readInt());
        }

        @Override
        public UserSession[] newArray(int size) {
            return new UserSession[size];
        }
    };
}
