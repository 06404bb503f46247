/*
 * Collects the server base addresses, the relative endpoint paths and the full page addresses used
 * elsewhere as string constants. The base host can be overridden at runtime. getBaseIP reads an
 * address saved under the SP_URL preference through SpHelper and keeps it in the static BASE_IP.
 * getBaseUrl then builds the API root from that host plus DEFAULT_ADDRESS. BASE_IP and BASE_URL
 * are shared mutable static state, so code that reads them directly sees whatever the last call to
 * these methods left.
 */
package com.obvizo.obvizo.net;

import com.obvizo.obvizo.util.UserManager.SpHelper;

public class UrlConfig {

    public static final String ip = "https://api.matchlive.example:84";
    public static final String DEFAULT_IP="https://api.matchlive.example:84/";
    /**
     * DEFAULT_URL is exactly DEFAULT_IP followed by DEFAULT_ADDRESS, the same value getBaseUrl
     * returns when no override is stored.
     */
    public static final String DEFAULT_URL="https://api.matchlive.example:84/api/";
    public static final String DEFAULT_ADDRESS="api/";

    public static final String RECEIVE_TASK = "receive/"; //领取任务
    public static final String TASK_LOCOK_TIME_FIVE_MINUTES = "look_time/";  //观看直播任务
    public static final String TASK_SHARE = "share/";  //分享
    public static final String RANKING_ROOM = "list_room/"; //人气排行榜
    public static final String USER_LOGIN_PATH = "v1/login/login/"; //登录
    public static final String VIDEOTAPE_DETAILS_URL =  "v1/record/details/";// 录像
    public static final String VIDEO_DETAILS_URL = "v1/videos/detail/";//精彩视频
    public static final String GET_FOLLOW_LIST_PATH = "v1/user/follow/"; //获取我的关注房间
    public static final String FOLLOW_PATH = "v1/user/follow_room/"; //关注房间
    public static final String ALL_LABEL = "/pub/cate_all_app.json";//所有标签
    public static final String RANK_URL = "http://api.matchlive.example";//排行榜域名+接口
    public static final String RANKING_WEALTH = "pub/ticket_app.json"; //送礼排行榜
    public static final String TICKET_DETAILS =  "ticken_data/";//送财娘详情
    /**
     * Ends with a query key and its equals sign, so the caller appends the id; MY_RANK and MY_TASK
     * below follow the same pattern.
     */
    public static final String GRADE_URL = "http://matchlive.example?uid=";//财富排行榜
    public static String MY_RANK = "https://m.matchlive.example/grade/?uuid=";//我的赛事排行
    public static String MY_TASK = "https://m.matchlive.example/task/?uuid=";//我的任务
    public static String RANK_LIST1 = "https://m.matchlive.example/rank/rank1.html";//赛事排行前期
    public static String RANK_LIST2 = "https://m.matchlive.example/rank/rank2.html";//赛事排行中后期
    public static String FOOTBALL_DATA ="https://m.matchlive.example/football";//足球数据
    public static String BASKETBALL_DATA = "https://m.matchlive.example/basketball";//篮球数据
    public static final String ALL_TEAM = "/v1/team.json";//所有队伍
    public static final String ROOM_CLOSE_RECOMMENT_PATH = "v1/rand_anchor/";//附近主播
    public static final String GET_USERINFO_PATH = "v1/user/user_info/";//获取个人信息
    public static final String SMS_CODE_PATH = "v1/send_sms/";//发送手机验证码
    /**
     * Starts equal to DEFAULT_IP, which makes the first getBaseIP call look up the stored
     * override; it is replaced once a non-empty override is found.
     */
    public  static String BASE_IP = "https://api.matchlive.example:84/";
    /**
     * Rewritten on every getBaseUrl call, so reading this field directly can give a value built
     * from an older base host.
     */
    public  static String BASE_URL = "https://api.matchlive.example:84/api/";
    public static final String GIFT_LIST = "/pub/gift_list_v1.json";//礼物列表接口
    public static final String GET_FOLLOW_NUM_PATH = "v1/room_info/"; //获取关注数
    public static final String UPLOAD_VIDEO_TIME = "v1/user/see_time/"; //观看时间统计
    public static final String ROOM_DETAILS_PATH = "v1/room/"; //房间信息
    public static final String IM_SEND_CHAT_PATH = "v1/user/send/";  //头条
    public static final String FEEDBACK_PATH = "v1/user/feedback/";  //意见反馈
    public static final String EDIT_USER_DATA_PATH = "v1/user/edit/";  //编辑资料
    public static final String IMAGE_CODE_PATH= "v1/img_code/";  //图形验证码
    public static final String APPOINTEMENT_PATH  = "v1/user/order_match/";//预约
    public static final String GET_APPOINTEMENT_PATH = "v1/user/order_list/";//获取预约
    public static final String CLEAR_APPOINTEMENT_PATH = "v1/user/clear_order/";//清楚预约

    /**
     * Each of these addresses is IMAGE_CODE_PATH followed by the matching type code declared
     * below, so the two sets must be kept in step.
     */
    public static final String IMAGE_CODE_LOGIN_URL = "v1/img_code/20";  //登录图形验证码
    public static final String IMAGE_CODE_REGISTER_URL = "v1/img_code/21";  //注册图形验证码
    public static final String IMAGE_CODE_CHECKING_PHONE_URL = "v1/img_code/22";  //验证手机号图形验证码
    public static final String IMAGE_CODE_CHANGE_PHONE_URL = "v1/img_code/23";  //修改手机号图形验证码
    public static final String IMAGE_CODE_FORGET_PWD_URL = "v1/img_code/24";  //忘记密码图形验证码
    public static final String IMAGE_CODE_REGISTER_TYPE = "21";  //注册图形验证码type
    public static final String IMAGE_CODE_LOGIN_TYPE = "20";  //登录图形验证码type
    public static final String IMAGE_CODE_CHECKING_PHONE_TYPE = "22";  //验证手机号图形验证码type
    public static final String IMAGE_CODE_CHNAGE_PHONE_TYPE = "23";  //更改手机号图形验证码type
    public static final String IMAGE_CODE_FORGET_PWD_TYPE = "24";  //忘记密码图形验证码type


    /**
     * 获取baseIP
     */
    public static String getBaseIP(){
        // A null or default BASE_IP means no override has been cached yet; any other value is
        // returned as is, so a later change to SP_URL is not picked up here.
        if(BASE_IP==null||DEFAULT_IP.equals(BASE_IP)){
            String url=SpHelper.getInstance().getValue("SP_URL",(String)null);
            // With no saved address the default is returned without touching BASE_IP, so the
            // preference is read again on the next call.
            if(url==null||"".equals(url)){
                return DEFAULT_IP;
            }else{
                BASE_IP=url;
            }
        }
        return BASE_IP;
    }

    /**
     * 获取完整的baseURL
     */
    public static String getBaseUrl(){
        // The host is joined by plain concatenation, so a saved address needs a trailing slash
        // like DEFAULT_IP; with no override this yields the same text as DEFAULT_URL.
        BASE_URL=getBaseIP()+DEFAULT_ADDRESS;
        return BASE_URL;
    }

}
