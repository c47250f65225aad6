package com.tordevan.base;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.tordevan.AddAddressFragment;

import java.util.Calendar;
import java.util.List;

/**
 * Small data helpers: the full time of a consultation entry, and the device's location for the
 * address form.
 */
public class DataUtils {

	/** "yyyy-MM-dd HH:mm" of a time in milliseconds; "" when the time is not set. */
	public static String getDetailData(long timeInMillis) {
		if (timeInMillis <= 0) {
			return "";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);
		return String.format("%04d-%02d-%02d %02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}

	/**
	 * Hands the device's location to the listener: the last known fix when there is one, else the
	 * next fix of an enabled provider. When no location can be had, the listener gets a location
	 * at 0,0 (which it takes as a failure).
	 */
	public static void getLocationData(final Context context, final AddAddressFragment.OnLocatonUpdatedListener listener) {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (null == manager) {
				listener.onUpdated(new Location(""), context);
				return;
			}
			List<String> providers = manager.getProviders(true);
			Location best = null;
			for (String provider : providers) {
				Location location = manager.getLastKnownLocation(provider);
				if (null != location && (null == best || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			if (null != best) {
				listener.onUpdated(best, context);
				return;
			}
			String provider = null;
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else if (providers.contains(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
			}
			if (null == provider) {
				listener.onUpdated(new Location(""), context);
				return;
			}
			manager.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onUpdated(location, context);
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
			}, Looper.getMainLooper());
		} catch (SecurityException e) {
			// no location permission
			Debuger.printfError(e.getMessage(), e);
			listener.onUpdated(new Location(""), context);
		}
	}
}
