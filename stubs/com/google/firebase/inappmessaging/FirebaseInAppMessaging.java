// Stand-in for the Firebase In-App Messaging SDK (not served here; needs Google's servers): only
// remembers the data collection flag; no campaigns are ever shown.
package com.google.firebase.inappmessaging;

public class FirebaseInAppMessaging {

    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private volatile boolean mAutomaticDataCollectionEnabled;

    private FirebaseInAppMessaging() {
    }

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutomaticDataCollectionEnabled(boolean enabled) {
        mAutomaticDataCollectionEnabled = enabled;
    }

    public boolean isAutomaticDataCollectionEnabled() {
        return mAutomaticDataCollectionEnabled;
    }
}
