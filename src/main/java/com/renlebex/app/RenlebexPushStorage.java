/*
 * Keeps push state in one private SharedPreferences file: the token, the signed-in user id with a
 * logged-out flag, the last error, and one pending link with its owner, notification id and time
 * stored. Every write uses commit, so it finishes before the method returns and reports success as
 * a boolean. The pending-link keys form a single slot: setPending fills it, and consumePending
 * empties it and records the consumed id so that notification cannot be stored again.
 */
package com.renlebex.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class RenlebexPushStorage {

    private static final String PREFS = "renlebex_push";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_USER = "current_user_id";
    private static final String KEY_LOGGED_OUT = "is_logged_out";

    private static final String KEY_P_LINK = "pending_link";
    private static final String KEY_P_OWNER = "pending_owner";
    private static final String KEY_P_NID = "pending_nid";
    private static final String KEY_P_AT = "pending_at";
    private static final String KEY_LAST_NID = "last_consumed_nid";
    private static final String KEY_LAST_ERROR = "last_error";

    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    private static final long PENDING_TTL_MS = 10 * 60 * 1000L;

    private RenlebexPushStorage() {}

    private static SharedPreferences prefs(Context ctx) {
        // Using the application context means the same file is reached whatever context the caller
        // passes.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean saveToken(Context ctx, String token) {
        if (token == null || token.isEmpty()) return false;
        return prefs(ctx).edit()
            .putString(KEY_TOKEN, token)
            .remove(KEY_LAST_ERROR)
            .commit();
    }

    public static String getToken(Context ctx) {
        return prefs(ctx).getString(KEY_TOKEN, null);
    }

    public static boolean setUser(Context ctx, String userId) {
        return prefs(ctx).edit()
            .putString(KEY_USER, userId)
            .putBoolean(KEY_LOGGED_OUT, false)
            .commit();
    }

    public static boolean clearUser(Context ctx) {
        return prefs(ctx).edit()
            .remove(KEY_USER)
            .putBoolean(KEY_LOGGED_OUT, true)
            .commit();
    }

    public static String getUserId(Context ctx) {
        return prefs(ctx).getString(KEY_USER, null);
    }

    public static boolean isLoggedOut(Context ctx) {
        // Defaults to true, so until setUser has been called the device counts as logged out.
        return prefs(ctx).getBoolean(KEY_LOGGED_OUT, true);
    }

    public static void setLastError(Context ctx, String err) {
        prefs(ctx).edit().putString(KEY_LAST_ERROR, err).commit();
    }

    public static String getLastError(Context ctx) {
        return prefs(ctx).getString(KEY_LAST_ERROR, null);
    }

    public static boolean clearToken(Context ctx) {
        return prefs(ctx).edit().remove(KEY_TOKEN).commit();
    }

    public static boolean setPending(Context ctx, String link, String ownerId, String nid) {
        // An id equal to the last consumed one or to the one already pending is refused, so a
        // redelivery or repeated tap cannot revive or replace a link. A null nid skips both
        // checks.
        if (nid != null && nid.equals(prefs(ctx).getString(KEY_LAST_NID, null))) return false;
        if (nid != null && nid.equals(prefs(ctx).getString(KEY_P_NID, null))) return false;
        return prefs(ctx).edit()
            .putString(KEY_P_LINK, link)
            .putString(KEY_P_OWNER, ownerId)
            .putString(KEY_P_NID, nid)
            .putLong(KEY_P_AT, System.currentTimeMillis())
            .commit();
    }

    public static boolean hasPending(Context ctx) {
        return prefs(ctx).getString(KEY_P_LINK, null) != null;
    }

    /**
     * Synchronized so two callers cannot both read the same link before it is cleared. With a link
     * stored at time T for owner u1: at T+5 min while logged out it returns null and keeps the
     * entry; at T+5 min as u1 it clears the entry and returns the link; at T+11 min, or as another
     * user, it clears the entry and returns null. A missing time reads as 0 and counts as expired.
     */
    public static synchronized String consumePending(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String link = p.getString(KEY_P_LINK, null);
        if (link == null) return null;
        String owner = p.getString(KEY_P_OWNER, null);
        String nid = p.getString(KEY_P_NID, null);
        long at = p.getLong(KEY_P_AT, 0L);
        boolean expired = System.currentTimeMillis() - at > PENDING_TTL_MS;
        String currentUser = getUserId(ctx);
        boolean loggedOut = isLoggedOut(ctx) || currentUser == null || currentUser.isEmpty();
        // A fresh link is kept until a user is logged in.
        if (!expired && loggedOut) return null;
        clearPending(ctx, nid);
        if (!expired && owner != null && owner.equals(currentUser)) {
            return link;
        }
        return null;
    }

    public static boolean clearPending(Context ctx, String nid) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        // All four pending keys are removed together so no partial entry remains; a non-null nid
        // is kept as the last consumed id for setPending's duplicate check.
        e.remove(KEY_P_LINK).remove(KEY_P_OWNER).remove(KEY_P_NID).remove(KEY_P_AT);
        if (nid != null) e.putString(KEY_LAST_NID, nid);
        return e.commit();
    }
}
