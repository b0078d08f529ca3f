// Stand-in for the vendor signal layer's CarConfigUtil: a config data point is open once a run or
// a test has put its id in openPoints.
package com.chery.platform;

import android.content.Context;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CarConfigUtil {
    private static final CarConfigUtil INSTANCE = new CarConfigUtil();
    public final Set<Integer> openPoints = ConcurrentHashMap.newKeySet();

    public static CarConfigUtil getInstance() { return INSTANCE; }
    public void init(Context context) {}
    public boolean isDataPointOpen(int id) { return openPoints.contains(id); }
}
