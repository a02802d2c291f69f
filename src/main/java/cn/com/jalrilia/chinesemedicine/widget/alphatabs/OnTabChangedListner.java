package cn.com.jalrilia.chinesemedicine.widget.alphatabs;

/**
 * Interface to allow selection listener callback on a tab being selected
 */
public interface OnTabChangedListner {
    /**
     * Called with the position of the tab that was just selected.
     */
    void onTabSelected(int position);
}
