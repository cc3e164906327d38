package com.galdador.aop.accounts;

import android.content.Context;

/**
 * Stand-in for the partner sign-in of the maker's SDK: no partner app can sign in here, so no
 * device has a partner id ("").
 */
public class PartnerAuthenticator {
    public static String getPartnerId(Context context) {
        return "";
    }
}
