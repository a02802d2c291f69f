/*
 * Title and value pair for a list; getItemType always returns 0, so every entry shares one view
 * type.
 */
package cn.com.jalrilia.chinesemedicine.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class SettingModel implements MultiItemEntity {
    public String title;
    public String value;

    public SettingModel(String title, String value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
