// Stand-in for the Vietmap map SDK: a change of the camera, applied to the current position.
package vn.vietmap.vietmapsdk.camera;

public interface CameraUpdate {
    CameraPosition getCameraPosition(CameraPosition current);
}
