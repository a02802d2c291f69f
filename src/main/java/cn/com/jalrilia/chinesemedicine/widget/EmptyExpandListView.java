/*
 * An ExpandableListView subclass that adds no behavior; its three constructors only forward to the
 * platform ones, so it can be created in code or inflated from XML.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class EmptyExpandListView extends ExpandableListView {
 
    public EmptyExpandListView(Context context) {
        super(context);
 
    }
 
    public EmptyExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
 
    }
 
    public EmptyExpandListView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
 
    }

}
