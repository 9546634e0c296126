package com.minonix.iportal.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionUtil {

    private Context context;
    private LocationManager locationManager;
    private Location location;
    private String locationStr;
    private String provider;

    public PositionUtil(Context context) {
        this.context = context;
        setLatitudeAndLongitude();
    }

    public void setLatitudeAndLongitude() {
        // Get the location manager
        locationManager = (LocationManager)
                this.context.getSystemService(Context.LOCATION_SERVICE);

        getProvider();
        openGPS();
        // 获取最近的位置信息
        location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
        updateWithNewLocation(location);
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateWithNewLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            updateWithNewLocation(null);
        }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    private void updateWithNewLocation(Location location) {
        locationStr = locationToString(location);
        if (location == null) {
            if (provider != null) {
                locationManager.requestLocationUpdates(provider, 2000, 0.1f, locationListener);
            }
        } else {
            locationManager.removeUpdates(locationListener);
        }
    }

    private void openGPS() {
        if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
         }
    }

    private void getProvider() {
        // 构建位置查询条件
        Criteria criteria = new Criteria();
        // 查询精度：高
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 是否查询海拔：否
        criteria.setAltitudeRequired(false);
        // 是否查询方位角 : 否
        criteria.setBearingRequired(false);
        // 是否允许付费：是
        criteria.setCostAllowed(true);
        // 电量要求：低
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // 返回最合适的符合条件的provider，第2个参数为true说明 , 如果只有一个provider是有效的,则返回当前provider
        provider = locationManager.getBestProvider(criteria, true);
    }

    private String locationToString(Location location){
        if(location == null){
            return "";
        }else{
            JSONObject coordsObj = new JSONObject();
            DecimalFormat df = new DecimalFormat("##0.0000");
            try {
                if (location.hasAccuracy()) {
                    coordsObj.put("accuracy", df.format(location.getAccuracy()));
                }

                if (location.hasAltitude()) {
                    coordsObj.put("altitude", df.format(location.getAltitude()));
                }

                if (location.hasSpeed()) {
                    coordsObj.put("speed", df.format(location.getSpeed()));
                }

                coordsObj.put("latitude", df.format(location.getLatitude()));
                coordsObj.put("longitude", df.format(location.getLongitude()));
                coordsObj.put("altitudeAccuracy", "0");
                coordsObj.put("heading", "0");

                return coordsObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
                return "";
            }
        }
    }

    public String getLocationStr() {
        return locationStr;
    }

    public void setLocationStr(String locationStr) {
        this.locationStr = locationStr;
    }
}
