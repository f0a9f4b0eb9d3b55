// Stand-in for the Vietmap navigation SDK: a point of the route worth telling the driver about.
package vn.vietmap.services.android.navigation.v5.milestone;

public abstract class Milestone {
}
