/*
 * At startup, asks TypefaceUtil to override the SERIF font with the bundled fonts/gfzemen.ttf.
 */
package com.zentetor.sns;

import android.app.Application;

public class MyApp extends Application {
    public void onCreate() {
        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/gfzemen.ttf");
    }
}
