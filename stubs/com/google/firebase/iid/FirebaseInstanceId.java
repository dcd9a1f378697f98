// Stand-in for the Firebase Instance ID SDK (not served here; needs Google's servers): generates a
// random UUID-based id and token once per process and hands them out in an already completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final InstanceIdResult mResult;

    private FirebaseInstanceId() {
        String id = UUID.randomUUID().toString().replace("-", "");
        String token = id + ":" + UUID.randomUUID();
        mResult = new InstanceIdResult(id, token);
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Completed task; success listeners run on the main thread, as with any play-services Task. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(mResult);
    }
}
