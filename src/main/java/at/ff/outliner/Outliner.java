/*
 * Loads native library yrf and calls gho.z(true) at class load, then passes the application to
 * db0.n.
 */
package at.ff.outliner;

import android.app.Application;

import bin.ghost.gho;

import unnamed.db0;

public class Outliner extends Application {

    static {
        System.loadLibrary("yrf");
        gho.z(true);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        db0.n(this);
    }
}
