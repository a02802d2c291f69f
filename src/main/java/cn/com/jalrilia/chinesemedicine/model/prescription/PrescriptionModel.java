/*
 * A Serializable prescription holding dose counts, a method, a remark and its drug list. Every
 * field has a setter, so an instance can be built or edited field by field.
 */
package cn.com.jalrilia.chinesemedicine.model.prescription;

import cn.com.jalrilia.chinesemedicine.model.drugs.DrugsModel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A prescription (a template, or a recipe of a record). Equal by id.
 */
public class PrescriptionModel implements Serializable {

    private int id;
    private String name;
    private String method;
    private int all_dose;
    private int daily_dose;
    private int per_dose_times;
    private String remark;
    /**
     * Declared as ArrayList, not List. It stays null until it is set or parsed.
     */
    private ArrayList<DrugsModel> drugs;
    private boolean select;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getAll_dose() {
        return all_dose;
    }

    public void setAll_dose(int all_dose) {
        this.all_dose = all_dose;
    }

    public int getDaily_dose() {
        return daily_dose;
    }

    public void setDaily_dose(int daily_dose) {
        this.daily_dose = daily_dose;
    }

    public int getPer_dose_times() {
        return per_dose_times;
    }

    public void setPer_dose_times(int per_dose_times) {
        this.per_dose_times = per_dose_times;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public ArrayList<DrugsModel> getDrugs() {
        return drugs;
    }

    public void setDrugs(ArrayList<DrugsModel> drugs) {
        this.drugs = drugs;
    }

    /**
     * How to take it, e.g. "共7剂，每日1剂，每剂分2次，水煎服".
     */
    public String getMethodTaking() {
        // Counts are printed as stored, so unset doses show as 0. A null method adds nothing: with
        // 7, 1, 2 and a null method the result ends in "每剂分2次，".
        return "共" + all_dose + "剂，每日" + daily_dose + "剂，每剂分" + per_dose_times + "次，"
                + (method == null ? "" : method);
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared, so all unsaved prescriptions, whose id is 0, equal each other.
        return o instanceof PrescriptionModel && ((PrescriptionModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
