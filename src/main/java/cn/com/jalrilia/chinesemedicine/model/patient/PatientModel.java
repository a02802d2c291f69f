/*
 * A Serializable patient read from JSON, carrying its tags, its records and a local selection
 * flag.
 */
package cn.com.jalrilia.chinesemedicine.model.patient;

import cn.com.jalrilia.chinesemedicine.model.record.RecordModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A patient. sex: 1 male, 0 female; department is 1-based into R.array.dep_items.
 */
public class PatientModel implements Serializable {

    private int id;
    private String name;
    private String phone;
    private int sex;
    private int department;
    private String diagnose;
    private String updated_at;
    private boolean can_subsequent;
    private List<TagModel> tags;
    private List<RecordModel> records;
    private boolean select;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getSex() {
        return sex;
    }

    public String getSexStr() {
        // Any value other than 1 reads as female, including an unset 0 and unexpected codes such
        // as 2.
        return sex == 1 ? "男" : "女";
    }

    /**
     * Returns the raw 1-based value; subtract 1 before indexing the array, so 1 maps to its first
     * item.
     */
    public int getDepartment() {
        return department;
    }

    public String getDiagnose() {
        return diagnose;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public boolean isCan_subsequent() {
        return can_subsequent;
    }

    public List<TagModel> getTags() {
        // Creates the list lazily so callers can add or iterate without a null check; later calls
        // return that same list.
        if (tags == null) tags = new ArrayList<>();
        return tags;
    }

    /**
     * Unlike getTags, this can return null when the reply had no records.
     */
    public List<RecordModel> getRecords() {
        return records;
    }

    public void setRecords(List<RecordModel> records) {
        this.records = records;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
