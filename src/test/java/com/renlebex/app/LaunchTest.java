/*
 * Checks a plain launch with no intent: the site is loaded, the notification channel exists, the
 * RenlebexNativePush plugin is registered and the ic_stat_renlebex drawable is packaged.
 */
package com.renlebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import org.junit.Test;

public class LaunchTest extends HostTest {

    @Test
    public void launchLoadsTheSiteWithChannelAndPlugin() {
        MainActivity activity = launch(null).get();

        assertEquals("https://app-site.example", page(activity).getLastLoadedUrl());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(RenlebexFirebaseService.CHANNEL_ID));
        assertNotNull(activity.getBridge().getPlugin("RenlebexNativePush"));
        // Looking up the entry name by id confirms the drawable resource exists under exactly that
        // name.
        assertEquals("ic_stat_renlebex", activity.getResources().getResourceEntryName(R.drawable.ic_stat_renlebex));
    }
}
