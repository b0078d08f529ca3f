// Stand-in for the car's property manager: holds each value set by property id (the area is
// ignored) and returns it; a property never set reads as null, as an unsupported one would.
package com.cynefen.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CarPropertyStore {
    public static final CarPropertyStore INSTANCE = new CarPropertyStore();
    public final Map<Integer, Object> values = new ConcurrentHashMap<>();

    public void setIntProperty(int prop, int area, int value) { values.put(prop, value); }
    public Integer getIntProperty(int prop, int area) { return (Integer) values.get(prop); }
    public void setBooleanProperty(int prop, int area, boolean value) { values.put(prop, value); }
    public Boolean getBooleanProperty(int prop, int area) { return (Boolean) values.get(prop); }
    public void setFloatProperty(int prop, int area, float value) { values.put(prop, value); }
    public Float getFloatProperty(int prop, int area) { return (Float) values.get(prop); }
}
