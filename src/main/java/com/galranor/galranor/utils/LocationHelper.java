/*
 * Keeps the most recent device position in a process-wide singleton. startQueryingLocation
 * registers listeners for whichever of the GPS and network providers are enabled; each listener
 * overwrites lastKnowLocation on every fix. It also schedules a one-shot timer. When the timer
 * fires, GetLastLocation removes both listeners, clears the timer and takes the newer of the two
 * providers' cached fixes. getLastKnowLocation starts a 5-second query only when nothing is known
 * and no timer is pending, so it returns null on that first call, and distanceTo formats the
 * distance from the stored fix.
 */
package com.galranor.galranor.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper {

	/**
	 * 20000 milliseconds.
	 */
	public static final int TIME_UPDATING_POSITION   = 1000 * 20; //20 seconds
	
	private static LocationHelper singleton;
	private Location lastKnowLocation;
	
	LocationManager lm;	
	/**
	 * The provider flags from the latest start; GetLastLocation reads them to decide which
	 * providers to ask for a cached fix.
	 */
	boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Non-null only while a query is pending, and getLastKnowLocation uses it as the "already
     * running" flag.
     */
    Timer timer;

	public static LocationHelper getSingleton(){
		if (singleton==null){
			singleton = new LocationHelper();
		}
		return singleton;
	}
	
	
	private LocationHelper() {		
	}
	
	public Location getLastKnowLocation(Context context){
		if (lastKnowLocation==null){
			//no data -> restart querying
			if (timer==null){ //not currently running
				// Listens for 5000 ms before falling back to the providers' cached fixes.
				startQueryingLocation(context, 5000);
			}
		}
        return lastKnowLocation;
    }


	
	
	 public boolean startQueryingLocation(Context context, int timeUpdating) {
		 
		 // The LocationManager comes from the first context passed in and is reused afterwards.
		 if (lm==null){
			 lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		 }
	     
		 //exceptions will be thrown if provider is not permitted.
		 try{gps_enabled =  lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
	     try{network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
	     
	     if(!gps_enabled && !network_enabled){	    	 
	    	 // Nothing is scheduled, so timer stays null and a later getLastKnowLocation call
	    	 // tries again.
	    	 return false;
	     }else{
	     
		     if(gps_enabled){
                 // A minimum time and distance of 0 ask for every update the provider produces.
                 lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
             }

		     if(network_enabled){
                 lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
             }
			
		     timer=new Timer();
		     // Fires once after timeUpdating milliseconds rather than repeating.
		     timer.schedule(new GetLastLocation(),timeUpdating);
		     return true;
	     }
	 }
	 
	 LocationListener locationListenerGps = new LocationListener() {
	    public void onLocationChanged(Location location) {
	      System.out.println("gps location received");
	      lastKnowLocation = location;
	    }
	    public void onProviderDisabled(String provider){}
	    public void onProviderEnabled(String provider){}
	    public void onStatusChanged(String provider, int status, Bundle extras){}
	  };
	  
	 
	  LocationListener locationListenerNetwork = new LocationListener() {
	    public void onLocationChanged(Location location) {
	      System.out.println("network location received");
	      lastKnowLocation = location;
	    }
	    public void onProviderDisabled(String provider){}
	    public void onProviderEnabled(String provider){}
	    public void onStatusChanged(String provider, int status, Bundle extras){}
	  };
	  
	  
	  /**
	   * Runs on the Timer's background thread, not on the thread that registered the listeners.
	   */
	  class GetLastLocation extends TimerTask {
	    @Override
	     public void run() {
	    	lm.removeUpdates(locationListenerGps);
	    	lm.removeUpdates(locationListenerNetwork);
	    	 
	    	// Cancelling ends the timer's thread once this task returns.
	    	timer.cancel();
	    	// Clearing the field lets a later getLastKnowLocation start a fresh query.
	    	timer=null;
	    	Location net_loc=null, gps_loc=null;
	    	if(gps_enabled){ 
	    	  gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	}
	
	        if(network_enabled){
	        	net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        }
	        
	        //if there are both values use the latest one
	        if(gps_loc!=null && net_loc!=null){ 
	            // The comparison is strict, so fixes with equal timestamps resolve to the network
	            // one.
	            if(gps_loc.getTime()>net_loc.getTime()){
	            	lastKnowLocation=gps_loc;
	            }else{
	            	lastKnowLocation=net_loc;
	            }
	        }else if(gps_loc!=null){
	        	lastKnowLocation=gps_loc;
	        }else if(net_loc!=null){
	        	lastKnowLocation=net_loc;
	        }
	     }
	   }



    /**
     * Returns null when no fix is known or the target is exactly 0,0, and it never starts a query
     * itself. Under 1000 m the distance is truncated to tens, so 437.8 gives "430 m"; from 1000 m
     * to 9999 m it is shown with one decimal, so 2360 gives "2.4 km"; from 10000 m it is truncated
     * to whole kilometres, so 12999 gives "12 km".
     */
    public static String distanceTo(double latitude, double longitude) {
        String result = null;
        Location currentLocation = LocationHelper.getSingleton().lastKnowLocation;
        if (currentLocation != null && (latitude!=0 || longitude!=0)){

            // Copying the current fix keeps its provider, and only latitude and longitude are then
            // replaced.
            Location gymLocation = new Location(currentLocation);
            gymLocation.setLatitude(latitude);
            gymLocation.setLongitude(longitude);

            float distanceInMeters = currentLocation.distanceTo(gymLocation);
            if (distanceInMeters < 1000){
                int round = ((int) distanceInMeters) / 10;
                round *= 10;

                // Zero happens for any distance below 10 m, which is shown as a fixed "5 m"
                // instead of "0 m".
                if (round<= 0){
                    result = "5 m";
                } else {
                    result = round + " m";
                }
            } else if (distanceInMeters < 10000){
                float km = distanceInMeters / 1000;
                // String.format uses the default locale, so the decimal separator can be a comma.
                result = String.format("%.1f", km) + " km";
            } else {
                int km = (int) (distanceInMeters / 1000);
                result = km + " km";
            }
        }
        return result;
    }
}
