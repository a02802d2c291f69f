package cn.com.jalrilia.chinesemedicine.widget.banner.holder;

import android.content.Context;
import android.view.View;

/**
 * Builds a banner page's root view and binds one data item to it by index.
 */
public interface MZViewHolder<T> {

    /**
     * 创建View
     * @param context
     * @return 返回根View
     */
    View createView(Context context);

    /**
     * 绑定数据
     * @param context 上下文
     * @param position 数据索引
     * @param data 数据
     */
    void onBind(Context context, int position, T data);

}
