/*
 * Read-only authentication data from JSON. province and city are numeric ids, not names, and
 * certificates is a list of strings.
 */
package cn.com.jalrilia.chinesemedicine.model.doctor;

import java.util.List;

/**
 * A doctor's authentication request. status_code: 1 verified, 3 under review.
 */
public class AuthModel {

    private int id;
    private String name;
    private String title;
    private String organization;
    private int province;
    private int city;
    /**
     * Only the values 1 and 3 have a stated meaning; nothing here interprets any other value.
     */
    private int status_code;
    private List<String> certificates;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getOrganization() {
        return organization;
    }

    public int getProvince() {
        return province;
    }

    public int getCity() {
        return city;
    }

    public int getStatus_code() {
        return status_code;
    }

    public List<String> getCertificates() {
        return certificates;
    }
}
