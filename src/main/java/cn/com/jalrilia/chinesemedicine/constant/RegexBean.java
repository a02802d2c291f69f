/*
 * Holds one validation rule as its code, regex and hint text; equals compares only type, so two
 * beans with the same code are equal whatever their pattern or hint.
 */
package cn.com.jalrilia.chinesemedicine.constant;

public class RegexBean {
    public int type;
    public String regex;
    public String hint;

    public RegexBean(int type, String regex, String hint) {
        this.type = type;
        this.regex = regex;
        this.hint = hint;
    }

    /**
     * 重写equals方法判断类型是否相等来判断
     * 查询方便与获取
     */
    @Override
    public boolean equals(Object obj) {
        RegexBean regex = (RegexBean) obj;
        return regex.type == type;
    }
}
