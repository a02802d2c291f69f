/*
 * A banner entry read from JSON: an image url, its title and a redirect string.
 */
package cn.com.jalrilia.chinesemedicine.model;

public class BannerModel {

    private String title;
    private String url;
    private String redirect;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getRedirect() {
        return redirect;
    }
}
