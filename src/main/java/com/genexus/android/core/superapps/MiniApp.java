package com.genexus.android.core.superapps;

import com.genexus.android.core.base.metadata.GenexusApplication;

/**
 * An application that runs inside a super app: its id and its entry point.
 */
public class MiniApp extends GenexusApplication {
    private final String mId;
    private final String mAppEntry;

    /**
     * Name and server URL go to GenexusApplication; the id and entry point are this class's own.
     */
    public MiniApp(String name, String serverUrl, String id, String appEntry) {
        super(name, serverUrl);
        mId = id;
        mAppEntry = appEntry;
    }

    public String getId() {
        return mId;
    }

    public String getAppEntry() {
        return mAppEntry;
    }
}
