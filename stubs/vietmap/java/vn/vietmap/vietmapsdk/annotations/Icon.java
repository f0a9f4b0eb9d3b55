// Stand-in for the Vietmap map SDK: a marker icon. Nothing is drawn, so its bitmap is not kept.
package vn.vietmap.vietmapsdk.annotations;

public final class Icon {

    Icon() {}
}
