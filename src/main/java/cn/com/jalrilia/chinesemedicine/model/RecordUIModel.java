/*
 * Row model for a multi-type list: getItemType returns the itemType given to every constructor,
 * and each constructor fills a different subset of title, value, record and method_taking, leaving
 * the rest null.
 */
package cn.com.jalrilia.chinesemedicine.model;

import android.view.View;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class RecordUIModel<T> implements MultiItemEntity {

    public String title;

    public String value;

    public T record;

    public String method_taking;

    /**
     * No constructor sets listener; callers assign it directly.
     */
    public View.OnClickListener listener;

    public int itemType;

    public RecordUIModel(int itemType, String value) {
        this.itemType = itemType;
        this.value = value;
    }

    public RecordUIModel(int itemType, T record) {
        this.itemType = itemType;
        this.record = record;
    }

    public RecordUIModel(int itemType, String title, String value) {
        this.itemType = itemType;
        this.value = value;
        this.title = title;
    }

    public RecordUIModel(int itemType, String title, String value, String method_taking) {
        this.itemType = itemType;
        this.value = value;
        this.title = title;
        this.method_taking = method_taking;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
