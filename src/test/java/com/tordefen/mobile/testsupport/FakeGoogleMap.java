/*
 * Test double for the Google Maps SDK. Without Play services a MapFragment never hands out a map,
 * so tests build a GoogleMap over a recording delegate and give the SDK's camera and bitmap
 * factories stand-ins. Markers keep the options they were added with.
 */
package com.tordefen.mobile.testsupport;

import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class FakeGoogleMap {

    /** Options of the markers still on the map, in the order they were added. */
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final GoogleMap map;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public FakeGoogleMap() {
        CameraUpdateFactory.zza(stub(ICameraUpdateFactoryDelegate.class, null));
        BitmapDescriptorFactory.zza(stub(zze.class, null));
        map = new GoogleMap(stub(IGoogleMapDelegate.class, null));
    }

    public int getMapType() {
        return mapType;
    }

    private <T> T stub(Class<T> type, MarkerOptions marker) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answer(proxy, method, args, marker)));
    }

    private Object answer(Object proxy, Method method, Object[] args, MarkerOptions marker) {
        String name = method.getName();
        if (name.equals("addMarker")) {
            MarkerOptions options = (MarkerOptions) args[0];
            markers.add(options);
            return stub(method.getReturnType(), options);
        }
        if (name.equals("clear")) markers.clear();
        if (name.equals("setMapType")) mapType = (Integer) args[0];
        if (name.equals("getMapType")) return mapType;
        if (marker != null) {
            if (name.equals("getPosition")) return marker.getPosition();
            if (name.equals("remove")) markers.remove(marker);
            if (name.equals("setSnippet")) marker.snippet((String) args[0]);
            if (name.equals("getSnippet")) return marker.getSnippet();
        }
        Class<?> r = method.getReturnType();
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        if (r.isInterface()) return stub(r, null);
        return null;
    }
}
