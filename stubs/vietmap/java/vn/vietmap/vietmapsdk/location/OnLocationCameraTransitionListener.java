// Stand-in for the Vietmap map SDK: told when a camera-mode change has finished.
package vn.vietmap.vietmapsdk.location;

public interface OnLocationCameraTransitionListener {
    void onLocationCameraTransitionFinished(int cameraMode);
}
