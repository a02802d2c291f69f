package cn.com.jalrilia.chinesemedicine.model.city;

/**
 * A province (level 1) or city (level 2, pid = its province id), stored by LiteOrm.
 */
public class ProviceModel {

    private int id;
    private int pid;
    private String name;
    private int level;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProviceModel && ((ProviceModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
