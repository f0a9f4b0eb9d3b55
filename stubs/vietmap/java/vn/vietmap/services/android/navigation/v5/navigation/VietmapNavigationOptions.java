// Stand-in for the Vietmap navigation SDK: navigation options. The app uses the defaults only, so
// it holds nothing.
package vn.vietmap.services.android.navigation.v5.navigation;

public final class VietmapNavigationOptions {

    private VietmapNavigationOptions() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {}

        public VietmapNavigationOptions build() {
            return new VietmapNavigationOptions();
        }
    }
}
