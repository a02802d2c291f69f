/*
 * Gathers the server endpoint URLs and the status codes used with server responses as interface
 * constants. Nearly every URL is HOST_Api, which is HOST plus "/api", followed by a path; GET_CODE
 * and USER_AGREEMENT are built directly from HOST. Segments in braces such as {id}, {team_id},
 * {record_id} or {time} stay in the string as written, so a caller must replace them before
 * sending a request. Query parameters such as include or type are fixed in each constant. Several
 * constants share one path, for example GET_TEAM_ID and PUT_TEAM, and differ only in the request
 * the caller makes with them.
 */
package cn.com.jalrilia.chinesemedicine.constant;

public interface Api {
    //线上地址
    String HOST = "https://clinic-app.example";
    /**
     * Every value here is a compile-time constant string built by concatenation, so it is inlined
     * into each class that uses it; after HOST changes, those classes must be recompiled to pick
     * up the new address.
     */
    String HOST_Api = HOST + "/api";

    //登录
    String POST_LOGIN = HOST_Api + "/login/phone";
    //获取验证码
    String GET_CODE = HOST + "/phone/code/send";
    //查询患者列表
    String GET_PATIENT_LIST = HOST_Api + "/patients?type=mine";
    //查询随访患者列表
    String GET_PATIENT_LIST_FOLLOW = HOST_Api + "/patients?type=subsequent";
    //查询病历标签
    String GET_TAGS = HOST_Api + "/tags";
    //查询未随访患者列表
    String GET_PATIENT_LIST_NOSUB = HOST_Api + "/patients?type=noSubsequent&time={time}";
    //查询标签下患者列表
    String GET_PATIENT_LIST_TAG = HOST_Api + "/patients?type=tag&tag_id={tag_id}";
    //查询团队下患者列表
    String GET_PATIENT_LIST_TEAM = HOST_Api + "/patients?type=team&team_id={team_id}";
    //查询业务数量
    String GET_PATIENT_COUNT = HOST_Api + "/patient/count";
    /**
     * Differs from GET_PATIENT_COUNT only by the include=teams query.
     */
    String GET_PATIENT_COUNT_TEAMS = HOST_Api + "/patient/count?include=teams";
    //查询某天未随访患者
    String GET_PATIENT_COUNT_NOSUB = HOST_Api + "/patient/count?include=noSubsequent:time({time})";
    //查询团队成员
    String GET_TEAM_MEMBERS = HOST_Api + "/team/members/{team_id}";
    //查询团队列表
    String GET_TEAMS = HOST_Api + "/teams";
    //通过id查询团队资料-带成员
    String GET_TEAM_ID = HOST_Api + "/team/{team_id}";
    //修改团队信息
    String PUT_TEAM = HOST_Api + "/team/{team_id}";
    //移除团队的成员
    String DEL_TEAM_DOCTOR = HOST_Api + "/team/remove/{user_id}/{team_id}";
    //通过id查询患者资料
    String GET_PATIENT = HOST_Api + "/patient/{id}";
    //修改患者资料
    String PUT_PATIENT = HOST_Api + "/patient/{id}";
    //新建患者资料
    String CREATE_PATIENT = HOST_Api + "/patient";
    //查询患者病历
    String GET_PATIENT_RECORDS = HOST_Api + "/patient/{id}?include=records";
    //校验问诊单
    String GET_QUESTIONS = HOST_Api + "/questionnaire/{patient_id}";
    //新建问诊单
    String POST_INTERROGATION = HOST_Api + "/questionnaire";
    //查询患者随访提醒
    String GET_PATIENT_SUB = HOST_Api + "/patient/{id}?include=can_subsequent";
    //新建随访记录
    String POST_SUBSEQUENT = HOST_Api + "/subsequent";
    //查询对应病历详情
    String GET_RECORD_ID = HOST_Api + "/patient/record/{id}";
    /**
     * Shares its path with GET_RECORD_ID.
     */
    String PUT_RECORD = HOST_Api + "/patient/record/{id}";
    //查询医生详情
    String GET_DOCTOR = HOST_Api + "/doctor?include=teams_count,rong_token";
    String GET_DOCTOR_ID = HOST_Api + "/doctor/search";
    //获取当前医生审核资料
    String GET_VERIFY_INFO = HOST_Api + "/doctor/authentication/info";
    //提交医生审核资料
    String POST_AUTHENTICATION = HOST_Api + "/doctor/authentication";
    //上传头像
    String POST_AVATAR = HOST_Api + "/doctor/avatar";
    //查询药物列表
    String GET_DRUGS = HOST_Api + "/drugs";
    //查询药材功效
    String GET_DRUGS_EFFECTS = HOST_Api + "/drug/effects";
    //查询处方列表
    String GET_PRESCRIPTIONS = HOST_Api + "/recipe/templates";
    //查询处方列表带药物
    String GET_PRESCRIPTIONS_DRUGS = HOST_Api + "/recipe/templates?include=drugs";
    //查询处方单详情
    String GET_PRESCRIPTIONS_ID = HOST_Api + "/recipe/template/{id}";
    //添加处方
    String POST_PRESCRIPTIONS = HOST_Api + "/recipe/template";
    //处方修改
    String PUT_PRESCRIPTIONS_ID = HOST_Api + "/recipe/template/{id}";
    //删除处方
    String DEL_PRESCRIPTIONS_ID = HOST_Api + "/recipe/template/{id}";
    //修改病历下的处方单
    String PUT_RECORD_RECIPE = HOST_Api + "/recipe/{id}/{record_id}";
    //删除病历下的处方单
    String DEL_RECORD_RECIPE = HOST_Api + "/recipe/{id}/{record_id}";
    //添加病历下的处方单
    String POST_RECIPE = HOST_Api + "/recipe/{record_id}";
    //问诊单是否存在
    String GET_INTERROGATION = HOST_Api + "/interrogation/exist/{patient_id}";
    //病历附件的创建
    String POST_RECORD_ATTACHEMENT = HOST_Api + "/patient/record/attachment";
    //image上传
    String POST_IMAGE = HOST_Api + "/upload/image";
    //提交转录内容
    String POST_TRANSCRIBE = HOST_Api + "/transcribe";
    //查询转录任务详情
    String GET_TRANSCRIBE = HOST_Api + "/transcribes/{team_id}";
    //新建的病历记录
    String POST_CREATE_RECORD = HOST_Api + "/patient/record";
    //查询患者病历记录
    String GET_RECORD_PATIENT = HOST_Api + "/patient/records/{patient_id}";
    //查询随访统计
    String GET_FOLLOW_STATISTICS = HOST_Api + "/subsequent/statistics";
    //banner
    String GET_BANNERS = HOST_Api + "/banners";
    //从微信中添加病历记录
    String POST_WECHAT_MESSAGE = HOST_Api + "/patient/weChat/message";
    //申请扫码加入团队
    String POST_APPLY_TEAM = HOST_Api + "/team/inject/apply/{id}";
    //直接添加团队成员
    String POST_TEAM_DOCTOR = HOST_Api + "/team/inject/{user_id}/{team_id}";
    //新建团队
    String POST_TEAM = HOST_Api + "/team";

    //通过标签id获取患者列表
    String GET_TAGS_PATIENT = HOST_Api + "/patients/{tag_id}";
    //获取版本更新
    String GET_VERSION = HOST_Api + "/mobile/latest/version?system=android";

    //用户声明
    String USER_AGREEMENT = HOST + "/user/agreement";

    //网络错误状态码
    int NOT_AUTH = 40300;
    /**
     * OK is the only success value and every other code here is a 4xxxx number; NOT_FOUND carries
     * the same note as EMPTY_DATA but has a different value, so a check against one never matches
     * the other.
     */
    int OK = 10000;//成功
    int TOKEN_FAILED = 40100;//Token验证失败
    int EMPTY_DATA = 40000;//数据为空
    int ERROR_PARAM = 42200;//参数错误
    int NOT_FOUND = 40400;//数据为空
    int AUTH_ERROR = 42900;

    /**
     * IndexFragment passes this as the target id of the RongIM customer-service chat that its
     * feedback button opens.
     */
    String KEFU_ID = "KEFU_ID_PLACEHOLDER";
}
