/*
 * Plain holder of a name, a hint and a resource id, all set by the constructor.
 */
package cn.com.jalrilia.chinesemedicine.model;

public class IndexItem {
    public String name;
    public String hint;
    public int resId;

    public IndexItem(String name, String hint, int resId) {
        this.name = name;
        this.hint = hint;
        this.resId = resId;
    }
}
