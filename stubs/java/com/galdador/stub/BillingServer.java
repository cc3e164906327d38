package com.galdador.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's premium (OPS billing) server, served on 127.0.0.1 (port from the
 * system property "billing.port", 0 = any free port). Every account is unpaid: no upgrade status,
 * and store receipts are refused since they cannot be checked here. Only test code marks an
 * account as paid, with setPaid.
 */
public class BillingServer implements HttpHandler {
    private static final String PURCHASED = "00000000000000000000000000000002";
    private static final Set<String> sPaidAccounts = new HashSet<String>();
    private HttpServer mServer;

    /** Starts the server and returns its base URL, e.g. http://127.0.0.1:port. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("billing.port", 0)), 0);
        mServer.createContext("/ops/json/", this);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Test use only. */
    public static synchronized void setPaid(String accountId, boolean paid) {
        if (paid) {
            sPaidAccounts.add(accountId);
        } else {
            sPaidAccounts.remove(accountId);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String api = exchange.getRequestURI().getPath().substring("/ops/json/".length());
        String reply;
        if (api.equals("getApplicationUpgradeStatus")) {
            boolean paid;
            synchronized (BillingServer.class) {
                paid = sPaidAccounts.contains(query.get("accountId"));
            }
            long expiry = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
            reply = "{\"upgradeStatusList\":[" + (paid ? "{\"status\":0,\"expirationDate\":" + expiry
                    + ",\"itemReferenceId\":\"" + PURCHASED + "\"}" : "") + "]}";
        } else if (api.equals("getPurchaseInfo")) {
            reply = "{\"pricingInformationList\":[{\"itemId\":\"10001\",\"countryCode\":\"" + query.get("countryCode") + "\"}]}";
        } else if (api.equals("redeemStoreReceipt")) {
            reply = "{\"actionErrors\":[\"store receipt not accepted\"]}";
        } else {
            reply = "{\"actionErrors\":[\"unknown api " + api + "\"]}";
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
