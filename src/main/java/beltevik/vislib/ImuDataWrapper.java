/*
 * Loads data from a named file by passing the name to a native method.
 */
package beltevik.vislib;

public class ImuDataWrapper {
  public void loadFromFile (String fileName) {
    jni_loadFromFile(fileName);
  }

  protected native void jni_loadFromFile (String fileName);
}
