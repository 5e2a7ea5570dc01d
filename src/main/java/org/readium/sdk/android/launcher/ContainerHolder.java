package org.readium.sdk.android.launcher;

import java.util.HashMap;
import java.util.Map;

import org.readium.sdk.android.Container;

/**
 * The opened books of the process, by their native pointer, so that an activity can hand a book
 * to another through an Intent extra.
 */
public class ContainerHolder {
    private static final ContainerHolder sInstance = new ContainerHolder();

    private final Map<Long, Container> mContainers = new HashMap<Long, Container>();

    public static ContainerHolder getInstance() {
        return sInstance;
    }

    public void put(long id, Container container) {
        mContainers.put(id, container);
    }

    public Container get(long id) {
        return mContainers.get(id);
    }
}
