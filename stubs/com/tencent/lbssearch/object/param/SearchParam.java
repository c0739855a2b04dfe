// Stand-in for the Tencent LBS search SDK's SearchParam: keyword, boundary (a city, or a circle around a point)
// and the page wanted (page_index counts from 1).
package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

public class SearchParam {
    public String keyword;
    public Boundary boundary;
    public int page_index = 1;
    public int page_size = 10;

    public interface Boundary {
    }

    public static class Region implements Boundary {
        public String poi;

        public Region poi(String city) {
            this.poi = city;
            return this;
        }
    }

    public static class Nearby implements Boundary {
        public Location point;
        public int r = 1000;

        public Nearby point(Location point) {
            this.point = point;
            return this;
        }

        public Nearby r(int metres) {
            this.r = metres;
            return this;
        }
    }

    public SearchParam keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public SearchParam boundary(Boundary boundary) {
        this.boundary = boundary;
        return this;
    }

    public SearchParam page_index(int pageIndex) {
        this.page_index = pageIndex;
        return this;
    }

    public SearchParam page_size(int pageSize) {
        this.page_size = pageSize;
        return this;
    }
}
