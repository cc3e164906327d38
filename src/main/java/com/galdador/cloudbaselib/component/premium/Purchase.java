package com.galdador.cloudbaselib.component.premium;

/**
 * A store purchase to redeem: the store's purchase data (JSON) and its signature, and the code the
 * premium server answered.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private int mRedeemResult;

    public Purchase(String originalJson, String signature) {
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setRedeemResult(int redeemResult) {
        mRedeemResult = redeemResult;
    }
}
