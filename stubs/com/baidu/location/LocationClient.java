/* Stand-in for the Baidu location SDK's LocationClient (not served by Maven Central): hands on to the platform's
 * LocationManager. start() asks the enabled network provider (and the GPS provider when the option opens GPS) for
 * fixes, once or every scanSpan ms, and passes each to the registered listeners as a BDLocation; stop() ends that.
 * Written from LocationCompont's calls. Needs the location permission, as the platform does. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    // locType of a fix: from the GPS provider, or from the network provider.
    private static final int LOC_TYPE_GPS = 61;
    private static final int LOC_TYPE_NETWORK = 161;

    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            int locType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? LOC_TYPE_GPS : LOC_TYPE_NETWORK;
            BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude(),
                    location.getAccuracy(), "wgs84", locType);
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(bdLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)
                    || (option.openGps && LocationManager.GPS_PROVIDER.equals(provider))) {
                if (option.scanSpan > 0) {
                    locationManager.requestLocationUpdates(provider, option.scanSpan, 0, platformListener, Looper.getMainLooper());
                } else {
                    locationManager.requestSingleUpdate(provider, platformListener, Looper.getMainLooper());
                }
            }
        }
    }

    public void stop() {
        locationManager.removeUpdates(platformListener);
    }
}
