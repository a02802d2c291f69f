/*
 * Section list entry that is either a header carrying a title or an item wrapping t; equals
 * compares only the header flag and t, ignoring the header text.
 */
package cn.com.jalrilia.chinesemedicine.model;

import com.chad.library.adapter.base.entity.SectionEntity;

public class StdpSection<T> extends SectionEntity<T> {
    public StdpSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public StdpSection(T t) {
        super(t);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StdpSection)) return false;
        StdpSection obj = (StdpSection) o;
        // header sections carry no item, so t may be null
        return this.isHeader == obj.isHeader && (this.t == null ? obj.t == null : this.t.equals(obj.t));
    }
}
