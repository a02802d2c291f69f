/*
 * Returns a new list of the items the ListUtils predicate accepts, in their original order. The
 * input list is left unchanged, and an empty input gives an empty result.
 */
package cn.com.jalrilia.chinesemedicine.utils;

import java.util.ArrayList;
import java.util.List;

public class SearchUtils {

    public static <T> List<T> filter(List<T> list, ListUtils<T> listUtils) {
        List<T> mList = new ArrayList<>();
        for (T item : list) {
            if (listUtils.isCheck(item)) {
                mList.add(item);
            }
        }
        return mList;
    }

    public interface ListUtils<T> {
        boolean isCheck(T t);
    }
}
