// Stand-in for DesaySV's carinfo service proxy, which ships in a vendor APK that only the car has:
// keeps each item value it is sent, by item id.
package com.desaysv.ivi.vds.carinfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CarInfoProxy {
    private static final CarInfoProxy INSTANCE = new CarInfoProxy();
    public final Map<Integer, Integer> items = new ConcurrentHashMap<>();

    public static CarInfoProxy getInstance() { return INSTANCE; }
    public void sendItemValue(int module, int item, int value) { items.put(item, value); }
}
