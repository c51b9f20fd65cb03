package com.beltevik.fyuse;

public class GPS {

    /**
     * Shared by every call, which is why convert is synchronized.
     */
    private static StringBuilder sb = new StringBuilder(20);
    /**
     * Returns the latitude reference, for format GPS data. A "N" is
     * returned for  positive latitude, "S" is returned for negative latitude
     * @param latitude coordinate to format
     * @return Latitude reference
     */
    public static String latitudeRef(double latitude) {

        // Zero and negative zero give "N", since neither is below 0.0.
        return latitude<0.0d?"S":"N";
    }
    /**
     * Returns the longitude reference, for format GPS data. A "W" is
     * returned for negative longitude, "E" is returned for positive longitude
     * @param longitude coordinate to format
     * @return String
     */
    public static String longitudeRef(double longitude) {

        return longitude<0.0d?"W":"E";
    }
    /**
     * Formats the absolute value of a coordinate as degrees, minutes and
     * thousandths of seconds in rational form ("d/1,m/1,s/1000,").
     * @param coordinate coordinate for formatting
     * @return formatted String
     */
    public static final synchronized String convert(double coordinate) {

        // The sign is dropped here because the N/S or E/W ref carries it. For example, 12.515625
        // gives "12/1,30/1,56250/1000,". Each part is truncated, not rounded.
        coordinate = Math.abs(coordinate);
        int degree = (int) coordinate;
        coordinate *= 60;
        coordinate -= (degree * 60.0d);
        int minute = (int) coordinate;
        coordinate *= 60;
        coordinate -= (minute * 60.0d);
        int second = (int) (coordinate * 1000.0d);

        sb.setLength(0);

        sb.append(degree);
        sb.append("/1,");
        sb.append(minute);
        sb.append("/1,");
        sb.append(second);
        sb.append("/1000,");

        return sb.toString();
    }
}
