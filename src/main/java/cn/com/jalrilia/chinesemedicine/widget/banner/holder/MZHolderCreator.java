/*
 * Factory that returns a new banner view holder of type VH.
 */
package cn.com.jalrilia.chinesemedicine.widget.banner.holder;

public interface MZHolderCreator<VH extends MZViewHolder> {

    public VH createViewHolder();


}
