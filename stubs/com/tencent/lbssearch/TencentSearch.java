// Stand-in for the Tencent LBS search SDK's TencentSearch: place search and reverse geocoding over the small
// place list stubs/places.tsv under the working folder (city, title, address, lat, lng, tab-separated).
// Answers come asynchronously on the main thread, as the real SDK's do.
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.SearchResultObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TencentSearch {
    private static final File PLACES = new File("stubs/places.tsv");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
    }

    /**
     * Everything here, the file read included, runs on the main thread, whereas the SDK makes its
     * request over the network off that thread and only answers on it.
     */
    public void search(final SearchParam param, final HttpResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (param.keyword == null || param.keyword.trim().length() == 0) {
                    listener.onFailure(400, "keyword is empty", null);
                    return;
                }
                List<Place> places;
                try {
                    places = loadPlaces();
                } catch (IOException e) {
                    listener.onFailure(500, e.getMessage(), e);
                    return;
                }
                String keyword = param.keyword.trim().toLowerCase();
                List<SearchResultObject.SearchResultData> found = new ArrayList<>();
                for (Place place : places) {
                    boolean matches = place.data.title.toLowerCase().contains(keyword)
                            || place.data.address.toLowerCase().contains(keyword);
                    if (matches && inBoundary(place, param.boundary)) {
                        found.add(place.data);
                    }
                }
                int start = Math.max(0, (param.page_index - 1) * param.page_size);
                int end = Math.min(found.size(), start + param.page_size);
                SearchResultObject result = new SearchResultObject();
                result.data = start < end ? new ArrayList<>(found.subList(start, end))
                        : new ArrayList<SearchResultObject.SearchResultData>();
                listener.onSuccess(200, result);
            }
        });
    }

    public void geo2address(final Geo2AddressParam param, final HttpResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (param.location == null) {
                    listener.onFailure(400, "location is empty", null);
                    return;
                }
                List<Place> places;
                try {
                    places = loadPlaces();
                } catch (IOException e) {
                    listener.onFailure(500, e.getMessage(), e);
                    return;
                }
                Place nearest = null;
                float nearestDistance = Float.MAX_VALUE;
                for (Place place : places) {
                    float distance = distance(param.location, place.data.location);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = place;
                    }
                }
                if (nearest == null) {
                    listener.onFailure(404, "no address found", null);
                    return;
                }
                // The answer is the address of the nearest listed place, however far away it is,
                // and only its address field is filled.
                Geo2AddressResultObject result = new Geo2AddressResultObject();
                result.result = new Geo2AddressResultObject.ReverseAddressResult();
                result.result.address = nearest.data.address;
                listener.onSuccess(200, result);
            }
        });
    }

    private static class Place {
        String city;
        SearchResultObject.SearchResultData data;
    }

    private static boolean inBoundary(Place place, SearchParam.Boundary boundary) {
        if (boundary instanceof SearchParam.Region) {
            String city = ((SearchParam.Region) boundary).poi;
            return city != null && cityName(city).equals(cityName(place.city));
        }
        if (boundary instanceof SearchParam.Nearby) {
            SearchParam.Nearby nearby = (SearchParam.Nearby) boundary;
            return nearby.point != null && distance(nearby.point, place.data.location) <= nearby.r;
        }
        return true;
    }

    private static String cityName(String city) {
        String name = city.trim();
        return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }

    private static float distance(Location from, Location to) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(from.lat, from.lng, to.lat, to.lng, results);
        return results[0];
    }

    private static List<Place> loadPlaces() throws IOException {
        List<Place> places = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(PLACES), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t");
                Place place = new Place();
                place.city = fields[0];
                place.data = new SearchResultObject.SearchResultData();
                place.data.title = fields[1];
                place.data.address = fields[2];
                place.data.location = new Location().lat(Float.parseFloat(fields[3])).lng(Float.parseFloat(fields[4]));
                places.add(place);
            }
        } finally {
            reader.close();
        }
        return places;
    }
}
