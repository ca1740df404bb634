/*
 * Checks that UserPreferences keeps most values under keys tied to the current user token, with
 * defaults for a token that has stored nothing. Values are written through one instance and read
 * back by a fresh instance built on the same context, so the test sees what reached the shared
 * preferences file rather than fields in memory.
 */
package com.quanenix.vmm.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quanenix.vmm.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserPreferencesTest extends AppTestBase {
    /** The values a new UserPreferences reads back from the shared preferences file. */
    private static String reread(Context context) {
        return values(new UserPreferences(context));
    }

    private static String values(UserPreferences p) {
        // Joins the ten values with "|"; an empty string shows as nothing between two bars.
        return p.getUser_token() + "|" + p.getUser_email() + "|" + p.getPasscode() + "|" + p.getPasscode_duration()
                + "|" + p.getLast_sync_timestamp() + "|" + p.getSort_by() + "|" + p.getOrder_by() + "|"
                + p.getReceive_alerts() + "|" + p.getSave_photo_to_device() + "|" + p.getProject_list_mode();
    }

    @Test
    public void valuesAreKeptPerUserTokenWithDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        UserPreferences preferences = new UserPreferences(context);
        // Without a token only the token and email are stored.
        preferences.setUser_token("");
        preferences.setUser_email("a@example.com");
        preferences.setSort_by(3);
        // The defaults read back: duration 10, sort 0 because the 3 set without a token was not
        // kept, order 1, alerts 0, photos saved true and list mode 0.
        assertEquals("|a@example.com||10||0|1|0|true|0", reread(context));

        preferences.setUser_token("tokenA");
        preferences.setPasscode("1234");
        preferences.setPasscode_duration(5);
        preferences.setLast_sync_timestamp("2024-01-02T03:04:05Z");
        preferences.setSort_by(2);
        preferences.setOrder_by(0);
        preferences.setReceive_alerts(1);
        preferences.setSave_photo_to_device(false);
        preferences.setProject_list_mode(1);
        assertEquals("tokenA|a@example.com|1234|5|2024-01-02T03:04:05Z|2|0|1|false|1", reread(context));
        // The stored key is the token followed by RECEIVEALERTS in the file VMMPREFSNAME.
        assertEquals(1, context.getSharedPreferences("VMMPREFSNAME", Context.MODE_PRIVATE).getInt("tokenARECEIVEALERTS", 0));

        // Another user starts from the defaults; the first user's values stay under its token.
        // (in the running app too)
        preferences.setUser_token("tokenB");
        assertEquals("tokenB|a@example.com||10||0|1|0|true|0", reread(context));
        // The instance in use switches to the new token's values too, not only a freshly built
        // one.
        assertEquals("tokenB|a@example.com||10||0|1|0|true|0", values(preferences));
        preferences.setUser_token("tokenA");
        assertEquals("tokenA|a@example.com|1234|5|2024-01-02T03:04:05Z|2|0|1|false|1", reread(context));
        assertEquals("tokenA|a@example.com|1234|5|2024-01-02T03:04:05Z|2|0|1|false|1", values(preferences));
    }
}
