/*
 * Generated constants naming the app's permissions for cloud-to-device messaging and for receiving
 * map data.
 */
package mobi.pritevel.pazarmobi;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="mobi.pritevel.pazarmobi.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="mobi.pritevel.pazarmobi.permission.MAPS_RECEIVE";
    }
}
