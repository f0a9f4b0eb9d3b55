// Stand-in for the Vietmap navigation SDK: the snap engine that draws the puck on the route line.
// Nothing is drawn, so it does nothing.
package vn.vietmap.services.android.navigation.v5.snap;

public class SnapToRoute {
}
