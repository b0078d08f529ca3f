// Stand-in for the car's property service, which these machines lack. Robolectric's android-all
// carries the real android.car.Car, which finds no car service here, so this Robolectric shadow
// takes its place (robolectric.properties names it): createCar gives a Car whose "property" manager
// is the in-memory CarPropertyStore.
package com.cynefen.stubs;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.car.Car", isInAndroidSdk = false)
public class ShadowCar {
    @Implementation
    protected static Object createCar(Context context) {
        return Shadow.newInstanceOf("android.car.Car");
    }

    @Implementation
    protected Object getCarManager(String serviceName) {
        return "property".equals(serviceName) ? CarPropertyStore.INSTANCE : null;
    }
}
