// Stand-in for the Play services client class GoogleAuthUtil (the Play services app is not present here): the token
// comes from the device's AccountManager, which keeps the tokens of the account type "com.google"; when the account's
// authenticator answers with an intent (the user has not yet given consent), that intent is handed on in a
// UserRecoverableAuthException.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        Bundle result;
        try {
            // The token comes straight from AccountManager, blocking in getResult on the calling
            // thread, whereas the real GoogleAuthUtil gets it from the Play services app.
            result = AccountManager.get(context)
                    .getAuthToken(new Account(accountName, ACCOUNT_TYPE), scope, null, false, null, null).getResult();
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.toString());
        }
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
            return token;
        }
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            throw new UserRecoverableAuthException("NeedPermission", intent);
        }
        throw new GoogleAuthException("No token for " + accountName);
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
