/*
 * Accessors for the picked province, city and area strings, and a way to hide the area.
 */
package cn.com.jalrilia.chinesemedicine.widget.pickerview;

/***
 * pickview接口
 */
public interface IWheelAreaPicker {
    public String getProvince();
    public String getCity();
    public String getArea();
    public void hideArea();

}
