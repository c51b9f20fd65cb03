/*
 * Mutable roll, pitch and yaw angles, which toString prints as readable named fields.
 */
package com.beltevik.fyuse.Camera;

public class RotationData {

  public float roll;
  public float pitch;
  public float yaw;

  @Override
  public String toString() {
    return "RotationData{" +
            "roll=" + roll +
            ", pitch=" + pitch +
            ", yaw=" + yaw +
            '}';
  }
}
