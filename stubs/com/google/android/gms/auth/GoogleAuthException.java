// Stand-in for the Play services client exception GoogleAuthException (the Play services app is not present here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
