/*
 * Extends Location with address fields (IP address, region, city, zip, country) that callers set
 * directly. The constructors hand the coordinates to the parent, and print adds only city, zip and
 * country to the parent's toString.
 */
package com.lorsato.events.model;

public class UserLocation extends Location {

    public String ipAddress;
    public String region;
    public String city;
    public String zip;
    public String country;

    public UserLocation() {
    }

    /**
     * Create a location from only lat and long coordinates
     */
    public UserLocation(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public UserLocation(double latitude, double longitude, String city, String zip, String country) {
        super(latitude, longitude);
        this.city = city;
        this.zip = zip;
        this.country = country;
    }

    public String print(){
        return "UserLocation [" + super.toString() + ", city=" + city + ", zip=" + zip + ", country=" + country + "]";
    }
    
}
