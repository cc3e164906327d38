package com.galdador.aop.accounts;

import android.content.Context;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;

import java.util.HashMap;
import java.util.Map;

/**
 * Brand information meta information
 * 
 * 
 */
public class Brand {

    private static final String TAG = Brand.class.getSimpleName();

    /**
     * Keyed by the data sync permission string. It is filled only in the static block.
     */
    private static Map<String, String> sBrandKeyDisplayNameMap = new HashMap<String, String>();

    private static final String DEFAULT_VENDOR_DISPLAY_NAME = "default";

    static {
        sBrandKeyDisplayNameMap.put("com.galdador.aop.permission.DATA_SYNCHRONIZATION", "acer");
    }

    /**
     * Get Vendor display name so that we can show in UI. Ex: acer
     * 
     * @return the brand display name, or "default" if the brand is unknown
     */
    public static String getBrandDisplayName(Context context) {
        String displayName = DEFAULT_VENDOR_DISPLAY_NAME;
        if (context == null) {
            L.e(TAG, "invalid null context");
        } else {
            String permission = context.getString(R.string.aop_data_sync_permission);
            if (permission == null || permission.length() <= 0) {
                L.e(TAG, "invalid permission");
            }
            // An empty or unmapped permission falls through here and keeps the "default" display
            // name.
            if (sBrandKeyDisplayNameMap.containsKey(permission)) {
                displayName = sBrandKeyDisplayNameMap.get(permission);
            }
        }

        return displayName;
    }

}
