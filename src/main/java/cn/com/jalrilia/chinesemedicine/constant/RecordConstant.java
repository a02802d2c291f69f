/*
 * Integer codes for record sections and for text-validation rules, plus REGEX_BEANS, a registry
 * filled once in the static block that maps each validation code to its pattern and hint.
 * LinkedHashMap keeps the entries in insertion order: medical name, then medical value, then
 * phone.
 */
package cn.com.jalrilia.chinesemedicine.constant;

import java.util.LinkedHashMap;

public final class RecordConstant {

    public static final int TITLE = 0;
    public static final int CONTENT = 1;

    public static final int ZS = 1;
    public static final int XBS = 2;
    public static final int KXZ = 3;
    public static final int WWWQ = 4;
    public static final int BZFX = 5;
    public static final int ZD = 6;
    public static final int ZF = 7;
    public static final int CF = 8;
    /**
     * FOOT has the value 3, the same as KXZ, so code that compares by value cannot tell them
     * apart.
     */
    public static final int FOOT = 3;
    public static final int ADD_RECORD = 9;
    public static final int FOLLOW_ITEM = 10;//随访病历

    //文本校验正则表达式
    public static final int REGEX_MEDICAL_NAME = 1;
    public static final int REGEX_MEDICAL_VALUE = 2;
    /**
     * No entry is registered for this code, so REGEX_BEANS.get(REGEX_TEAM_VALUE) returns null.
     */
    public static final int REGEX_TEAM_VALUE = 3;
    public static final int REGEX_PHONE = 4;

    public static final LinkedHashMap<Integer, RegexBean> REGEX_BEANS = new LinkedHashMap<>();

    static {
        REGEX_BEANS.put(RecordConstant.REGEX_MEDICAL_NAME, new RegexBean(
                RecordConstant.REGEX_MEDICAL_NAME,
                "^[A-Za-z\\u4e00-\\u9fa5\\d]{1,8}",
                "仅限汉字、字母、数字8个字符"
        ));
        // Accepts one to three digits with no leading zero: "7" and "999" pass, while "0", "07"
        // and "1000" fail.
        REGEX_BEANS.put(RecordConstant.REGEX_MEDICAL_VALUE, new RegexBean(
                RecordConstant.REGEX_MEDICAL_VALUE,
                "^([1-9])\\d{0,2}$",
                "只支持1-999范围"
        ));
        // Requires eleven digits that start with 13 to 19: "13800000000" passes and "12800000000"
        // fails.
        REGEX_BEANS.put(RecordConstant.REGEX_PHONE, new RegexBean(
                RecordConstant.REGEX_PHONE,
                "^(1[3-9])\\d{9}$",
                "手机号码格式不正确，请输入正确的手机号"
        ));
    }
}
