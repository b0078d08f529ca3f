// Stand-in for the vendor signal layer's CarInfoControl, which only the car has: it returns the
// signals and readings that a run or a test sets here; one never set is null, as an unsupported
// one would be.
package com.chery.platform;

import android.content.Context;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CarInfoControl {
    private static final CarInfoControl INSTANCE = new CarInfoControl();
    public final Map<Integer, Object> signals = new ConcurrentHashMap<>();
    public volatile Context context;
    public volatile String vin;
    public volatile Integer carSpeed, range, maxMileage, power;

    public static CarInfoControl getInstance() { return INSTANCE; }
    public void init(Context context) { this.context = context; }

    public Integer getInt(int id) { return (Integer) signals.get(id); }
    public String getString(int id) { return (String) signals.get(id); }
    public String getVin() { return vin; }
    public Integer getCarSpeed() { return carSpeed; }
    public Integer rangeavalDynamic() { return range; }
    public Integer MaxMileage() { return maxMileage; }
    public Integer powerPercent() { return power; }
}
