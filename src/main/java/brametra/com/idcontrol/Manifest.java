/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package brametra.com.idcontrol;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "brametra.com.idcontrol.permission.C2D_MESSAGE";
  }
}
