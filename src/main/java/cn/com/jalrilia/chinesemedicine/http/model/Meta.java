/*
 * Holds the paging block of a list reply as filled from JSON. Comparing current_page with
 * total_pages, or reading the links map, tells a caller whether more pages follow.
 */
package cn.com.jalrilia.chinesemedicine.http.model;

import java.util.Map;

/**
 * Paging data of a list reply: "meta":{"pagination":{...,"links":{"next":...}}}.
 */
public class Meta {

    private PaginationBean pagination;

    public PaginationBean getPagination() {
        return pagination;
    }

    public static class PaginationBean {
        private int current_page;
        private int total_pages;
        /**
         * Values are untyped Objects, and Map.get gives null for a missing key such as an absent
         * next link.
         */
        private Map<String, Object> links;

        public int getCurrent_page() {
            return current_page;
        }

        public int getTotal_pages() {
            return total_pages;
        }

        public Map<String, Object> getLinks() {
            return links;
        }
    }
}
