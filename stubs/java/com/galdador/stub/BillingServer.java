package com.galdador.stub;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's premium (OPS billing) server: answers the /ops/json/ premium calls that
 * the daemon stand-in's server hands over. Every account is unpaid (no upgrade status), and store
 * receipts are refused since they cannot be checked here. Nothing here marks an account paid: only
 * test code fills sPaidAccounts.
 */
public final class BillingServer {
    private static final String PURCHASED = "00000000000000000000000000000002";
    private static final Set<String> sPaidAccounts = new HashSet<String>();

    private BillingServer() {
    }

    /** The JSON reply to GET /ops/json/{api} with the given query values. */
    public static synchronized String answer(String api, Map<String, String> query) {
        if (api.equals("getApplicationUpgradeStatus")) {
            long expiry = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
            return "{\"upgradeStatusList\":[" + (sPaidAccounts.contains(query.get("accountId"))
                    ? "{\"status\":0,\"expirationDate\":" + expiry + ",\"itemReferenceId\":\"" + PURCHASED + "\"}" : "") + "]}";
        } else if (api.equals("getPurchaseInfo")) {
            return "{\"pricingInformationList\":[{\"itemId\":\"10001\",\"countryCode\":\"" + query.get("countryCode") + "\"}]}";
        } else if (api.equals("redeemStoreReceipt")) {
            return "{\"actionErrors\":[\"store receipt not accepted\"]}";
        }
        return "{\"actionErrors\":[\"unknown api " + api + "\"]}";
    }
}
