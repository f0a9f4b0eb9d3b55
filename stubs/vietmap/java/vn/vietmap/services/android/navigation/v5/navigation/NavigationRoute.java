// Stand-in for the Vietmap navigation SDK: a route request. It asks the routing server over HTTP
//   GET {base}api/navigations/route?apikey=KEY&point=LAT,LNG&point=LAT,LNG[&alternative=true][&bearing=DEG]
// with {base} from the system property bridador.vietmap.url (default https://maps.vietmap.vn/),
// parses the Directions v5 answer with the mapbox models, gives every route routeOptions whose
// coordinates are [origin, destination], and calls back on the main looper.
package vn.vietmap.services.android.navigation.v5.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.RouteOptions;
import com.mapbox.geojson.Point;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

public final class NavigationRoute {

    private static final String BASE_URL_PROPERTY = "bridador.vietmap.url";
    private static final String DEFAULT_BASE_URL = "https://maps.vietmap.vn/";
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private final Builder request;

    private NavigationRoute(Builder request) {
        this.request = request;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    /**
     * Sends the request. The callback runs on the main looper: onResponse with the parsed answer
     * (a non-2xx answer has a null body), or onFailure (an IOException when the server can't be
     * reached).
     */
    public void getRoute(Callback<DirectionsResponse> callback) {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        Handler mainHandler = new Handler(Looper.getMainLooper());
        RouteOptions routeOptions = RouteOptions.builder()
                .baseUrl(baseUrl)
                .user("vietmap")
                .profile("driving")
                .coordinates(Arrays.asList(request.origin, request.destination))
                .alternatives(request.alternatives)
                .geometries("polyline6")
                .steps(true)
                .accessToken(request.apiKey != null ? request.apiKey : "")
                .requestUuid("")
                .build();

        RouteService service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HTTP_CLIENT)
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(
                            Type type, Annotation[] annotations, Retrofit retrofit) {
                        return body -> withRouteOptions(DirectionsResponse.fromJson(body.string()), routeOptions);
                    }
                })
                .callbackExecutor(mainHandler::post)
                .build()
                .create(RouteService.class);

        List<String> points = Arrays.asList(latLng(request.origin), latLng(request.destination));
        Boolean alternative = Boolean.TRUE.equals(request.alternatives) ? Boolean.TRUE : null;
        String bearing = request.originBearing != null ? plain(request.originBearing) : null;
        service.route(request.apiKey, points, alternative, bearing).enqueue(callback);
    }

    /** Gives every route the request's options, as the app reads routeOptions().coordinates(). */
    private static DirectionsResponse withRouteOptions(DirectionsResponse response, RouteOptions routeOptions) {
        if (response.routes().isEmpty()) return response;
        List<DirectionsRoute> routes = new ArrayList<>();
        for (DirectionsRoute route : response.routes()) {
            routes.add(route.toBuilder().routeOptions(routeOptions).build());
        }
        return response.toBuilder().routes(routes).build();
    }

    private static String latLng(Point point) {
        return plain(point.latitude()) + "," + plain(point.longitude());
    }

    /** The number as written, with a '.' and no exponent, whatever the default locale. */
    private static String plain(double value) {
        return BigDecimal.valueOf(value).toPlainString();
    }

    private interface RouteService {
        @GET("api/navigations/route")
        Call<DirectionsResponse> route(@Query("apikey") String apiKey,
                                       @Query("point") List<String> points,
                                       @Query("alternative") Boolean alternative,
                                       @Query("bearing") String bearing);
    }

    public static final class Builder {

        private String apiKey;
        private Point origin;
        private Double originBearing;
        private Point destination;
        private Boolean alternatives;

        private Builder() {}

        public Builder apikey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /** The bearing (degrees) is sent when non-null; the tolerance is not sent. */
        public Builder origin(Point origin, Double angle, Double tolerance) {
            this.origin = origin;
            this.originBearing = angle;
            return this;
        }

        /** The angle and tolerance are not sent. */
        public Builder destination(Point destination, Double angle, Double tolerance) {
            this.destination = destination;
            return this;
        }

        public Builder alternatives(Boolean alternatives) {
            this.alternatives = alternatives;
            return this;
        }

        public NavigationRoute build() {
            if (origin == null || destination == null) {
                throw new IllegalStateException("origin and destination are required");
            }
            return new NavigationRoute(this);
        }
    }
}
