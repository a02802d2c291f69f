/*
 * A Serializable drug entry of a prescription, with a mutable weight and a selection flag.
 */
package cn.com.jalrilia.chinesemedicine.model.drugs;

import java.io.Serializable;

/**
 * A drug of a prescription; weight in grams. Equal by name, as saved prescriptions carry no id.
 */
public class DrugsModel implements Serializable {

    private int id;
    private int effect_id;
    private String name;
    private int weight;
    private boolean select;

    public DrugsModel() {
    }

    /**
     * id and effect_id stay 0 here, which is why equality cannot rely on id.
     */
    public DrugsModel(String name, int weight) {
        this.name = name;
        this.weight = weight;
    }

    public int getId() {
        return id;
    }

    public int getEffect_id() {
        return effect_id;
    }

    public String getName() {
        return name;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    @Override
    public boolean equals(Object o) {
        // Two drugs with the same name are equal whatever their weights, so a contains check finds
        // a re-weighed drug as the same one. Null names equal each other.
        if (!(o instanceof DrugsModel)) return false;
        String other = ((DrugsModel) o).name;
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
