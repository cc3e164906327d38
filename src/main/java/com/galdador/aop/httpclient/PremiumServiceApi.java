package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The infra server's premium (OPS) API: upgrade status, pricing and store receipts of the
 * signed-in user. Callers pass values already URL-encoded where AcerPrimeManager encodes them.
 */
public class PremiumServiceApi extends AbstractMediaObjectBuilder {
    private final CcdiClient mCcdiClient;

    public static class ApplicationUpgradeStatusDetail {
        public int status;
        public long expirationDate;
        public String itemReferenceId;
    }

    public static class PricingInformation {
    }

    PremiumServiceApi(CcdiClient ccdiClient, String titleId, Context context) throws AcerCloudIllegalStateException {
        super();
        checkAccessPermission(ccdiClient, titleId, context);
        mCcdiClient = ccdiClient;
    }

    public ArrayList<ApplicationUpgradeStatusDetail> getApplicationUpgradeStatus(String titleId) throws AcerCloudException {
        JSONArray array = call("json/getApplicationUpgradeStatus", "titleId=" + encode(titleId), "upgradeStatusList");
        ArrayList<ApplicationUpgradeStatusDetail> list = new ArrayList<ApplicationUpgradeStatusDetail>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            ApplicationUpgradeStatusDetail detail = new ApplicationUpgradeStatusDetail();
            detail.status = item.optInt("status", 1);
            detail.expirationDate = item.optLong("expirationDate");
            detail.itemReferenceId = item.optString("itemReferenceId");
            list.add(detail);
        }
        return list;
    }

    public ArrayList<PricingInformation> getPricingInformation(String titleId, String countryCode) throws AcerCloudException {
        JSONArray array = call("json/getPurchaseInfo", "titleId=" + titleId + "&countryCode=" + encode(countryCode), "pricingInformationList");
        ArrayList<PricingInformation> list = new ArrayList<PricingInformation>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new PricingInformation());
        }
        return list;
    }

    public int redeemStoreReceipt(String purchaseData, String signature, String storeId) throws AcerCloudException {
        JSONArray array = call("json/redeemStoreReceipt", "storeReceipt=" + purchaseData + "&signature=" + signature
                + "&storeId=" + encode(storeId), "redeemResult");
        return array.optInt(0, -1);
    }

    /**
     * GETs infra/ops/api with the user's account and returns the named array of the JSON reply.
     * A single value under that name comes back as a one-item array.
     */
    private JSONArray call(String api, String query, String resultName) throws AcerCloudException {
        ensureInitCompleted();
        String base = mCcdiClient.getInfraDomainName(false);
        if (base == null) {
            throw new AcerCloudException("no infra domain");
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(base + "/ops/" + api + "?" + query + "&accountId=" + mCcdiClient.getUserId()
                    + "&serviceIdParam=OPS");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(40000);
            connection.setReadTimeout(40000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new AcerCloudException("premium service http status " + code, code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONObject reply = new JSONObject(out.toString("UTF-8"));
            JSONArray errors = reply.optJSONArray("actionErrors");
            if (errors != null && errors.length() > 0) {
                throw new AcerCloudException(errors.optString(0));
            }
            JSONArray result = reply.optJSONArray(resultName);
            return result != null ? result : new JSONArray().put(reply.get(resultName));
        } catch (IOException e) {
            throw new AcerCloudException("premium service error: " + e.getMessage());
        } catch (JSONException e) {
            throw new AcerCloudException("premium service reply error: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
