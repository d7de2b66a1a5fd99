/*
 * Holds the app's cloud-to-device messaging permission name as a string constant.
 */
package in.fenlaro.wachatroom;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "in.fenlaro.wachatroom.permission.C2D_MESSAGE";
  }
}
