/*
 * A Serializable patient tag with a local selection flag. It is equal by id alone, so a selected
 * and an unselected copy of one tag match in list lookups.
 */
package cn.com.jalrilia.chinesemedicine.model.patient;

import java.io.Serializable;

public class TagModel implements Serializable {

    private int id;
    private String name;
    private boolean select;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagModel && ((TagModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
