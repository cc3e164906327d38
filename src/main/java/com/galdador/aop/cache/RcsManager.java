package com.galdador.aop.cache;

import android.content.Context;

/** Picks which installed app serves the shared preferences; only this app serves them here. */
public class RcsManager {
    private final Context mContext;

    public RcsManager(Context context) {
        mContext = context;
    }

    public boolean isBestRcs(String packageName) {
        return mContext.getPackageName().equals(packageName);
    }
}
