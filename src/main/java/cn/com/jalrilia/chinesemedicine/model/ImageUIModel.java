/*
 * A Serializable image or video entry. equals and hashCode go by small_url alone, so list lookups
 * and removals match any entries that share the same small image.
 */
package cn.com.jalrilia.chinesemedicine.model;

import java.io.Serializable;

/**
 * An image or video of a record. An empty small_url is the "add" slot.
 */
public class ImageUIModel implements Serializable {

    private int id;
    /**
     * Defaulting to the empty string keeps a no-arg instance in the empty-url state, so it equals
     * any other such instance.
     */
    private String small_url = "";
    private String original_url = "";
    private String video_url;
    private String title;
    private String description;

    public ImageUIModel() {
    }

    /**
     * Uses one url for both sizes, so the small view and the original view point to the same
     * source.
     */
    public ImageUIModel(String url) {
        this.small_url = url;
        this.original_url = url;
    }

    public int getId() {
        return id;
    }

    public String getSmall_url() {
        return small_url;
    }

    public String getOriginal_url() {
        return original_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        // Only small_url is compared: two entries with different ids but the same small_url are
        // equal, and two null urls are equal too.
        if (!(o instanceof ImageUIModel)) return false;
        String other = ((ImageUIModel) o).small_url;
        return small_url == null ? other == null : small_url.equals(other);
    }

    @Override
    public int hashCode() {
        return small_url == null ? 0 : small_url.hashCode();
    }
}
