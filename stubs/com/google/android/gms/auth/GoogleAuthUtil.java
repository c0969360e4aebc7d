// Stand-in for the Play services client class GoogleAuthUtil (the Play services app is not present here): the token is derived from the account name and scope.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        return accountName + "|" + scope;
    }

    public static void invalidateToken(Context context, String token) {
        // Tokens are derived, not cached: nothing to drop.
    }
}
