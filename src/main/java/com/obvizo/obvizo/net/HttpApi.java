/*
 * Declares the app's HTTP endpoints for Retrofit, which HttpManage.createApi turns into one shared
 * implementation. Every method returns an RxJava Observable that performs the call only when
 * subscribed, and HttpManage.request subscribes it on an I/O thread and delivers the result on the
 * main thread. Responses are wrapped in ResultData, ResultDataZero or ResultDataERRZero, and the
 * subscriber unwraps the code, message and data. Methods taking an @Url argument get their whole
 * path from the caller, resolved against the base URL, while the others declare a fixed path in
 * the annotation; a few fixed paths are absolute and replace the base URL. Form posts send each
 * @Field as a URL-encoded pair, and Retrofit leaves out fields whose value is null.
 */
package com.obvizo.obvizo.net;

import com.google.gson.JsonObject;
import com.obvizo.obvizo.inteface.VideoDataInfo;
import com.obvizo.obvizo.model.FollowData;
import com.obvizo.obvizo.model.GiftInfo;
import com.obvizo.obvizo.model.HomeData;
import com.obvizo.obvizo.model.ImConfig;
import com.obvizo.obvizo.model.Label;
import com.obvizo.obvizo.model.LeagueMatchInfo;
import com.obvizo.obvizo.model.LiveDetailsData;
import com.obvizo.obvizo.model.LiveInfo;
import com.obvizo.obvizo.model.MatchDate;
import com.obvizo.obvizo.model.MatchInfo;
import com.obvizo.obvizo.model.MatchScore;
import com.obvizo.obvizo.model.RankingItem;
import com.obvizo.obvizo.model.TaskInfo;
import com.obvizo.obvizo.model.TicketDetails;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.model.Version;
import com.obvizo.obvizo.model.Videotape;
import com.obvizo.obvizo.model.VideotapeDetailsInfo;
import com.obvizo.obvizo.net.model.ResultData;
import com.obvizo.obvizo.net.model.ResultDataERRZero;
import com.obvizo.obvizo.net.model.ResultDataZero;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * @desc 接口集合
 */
public interface HttpApi {

    /**
     * 获取IM配置
     */
    @GET("api/v1/chat_bar")
    Observable<ResultData<ImConfig>> getChatHistorical();

    /**
     * 获取首页数据
     * @param suffixUrl 后缀
     */
    @GET
    Observable<ResultData<HomeData>> getHomeData(@Url String suffixUrl);

    /**
     * 获取标签
     * @param suffixUrl 后缀
     */
    @GET
    Observable<ResultData<List<Label>>> getLabel(@Url String suffixUrl);

    /**
     * 获取轮滚比分
     * @param suffixUrl 后缀
     */
    @GET
    Observable<ResultDataERRZero<ArrayList<MatchScore>>> getMatchScore(@Url String suffixUrl);

    /**
     * 获取直播列表数据
     * @param suffixUrl 后缀
     */
    @GET
    Observable<ResultData<List<MatchDate>>> getMatch(@Url String suffixUrl);

    /**
     * 获取直播详情数据
     * @param suffixUrl 后缀
     */
    @GET
    Observable<ResultData<LiveDetailsData>> getLiveDetailsData(@Url String suffixUrl);


    /**
     * 发送评论
     * @param suffixUrl 后缀
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<HashMap<String,Object>>> comment_im(@Url String suffixUrl,
                                                       @Field("room") String room,
                                                       @Field("type") String type,
                                                       @Field("content") String content,
                                                       @Field("team_logo") String teamLogo,
                                                       @Field("team_name") String teamName);

    /**
     * 关注与取消关注
     * @param suffixUrl 后缀
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> follow(@Url String suffixUrl,
                                                         @Field("room_id") String room_id,
                                                         @Field("type") String type);

    /**忘记密码*/
    @FormUrlEncoded
    @POST("api/v1/login/forget")
    Observable<ResultData<String>> forget_pwd(@Field("phone") String phone,
                                       @Field("code") String code,
                                       @Field("pwd") String pwd);

    @GET
    Observable<ResultData<LiveInfo>> getLiveCloseReCommentData(@Url String suffixUrl);


    /**
     * 保存用户信息
     * @param suffixUrl 后缀
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> saveUserInfo(@Url String suffixUrl,@Field("nickname") String nickName, @Field("sex") String sex, @Field("birthday") String birthday);

    /**
     * 预约赛事
     * @param suffixUrl 后缀
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> appointment(@Url String suffixUrl,@Field("id") String id);

    /**
     * 保存用户头像
     * @param suffixUrl 后缀
     */
    @Multipart
    @POST
    Observable<ResultData<String>> saveUserInfo(@Url String suffixUrl, @Part(value = "picFile\";filename=\"test.png") RequestBody body);

    /**
     * 获取任务列表
     *
     * @param uuid  用户uuid
     */
    @GET("api/api/task_list")
    Observable<ResultData<List<TaskInfo>>> getTaskList(@Query("uuid") String uuid);

    /**发送礼物*/
    @FormUrlEncoded
    @POST("api/user/give_gift")
    Observable<ResultData<Map<String ,String>>> sendGift(@Field("uuid") String uuid,
                                                  @Field("gift_id") String gift_id,
                                                  @Field("room_id") String room_id,
                                                  @Field("num") String num,
                                                  @Field("team_logo") String logo,
                                                  @Field("team_name") String name);

    @GET()
    Observable<ResultData<VideotapeDetailsInfo>> lx_details(@Url String suffixUrl);

    /**
     * Pages through records by category, keyword and day. Retrofit converts the int page to its
     * decimal string in the form body, and a null keyword or day is left out of the request.
     */
    @FormUrlEncoded
    @POST("v1/record/index")
    Observable<ResultData<List<Videotape>>> lx_list(@Field("cate") String cate,
                                             @Field("page") int page,
                                             @Field("keywords") String keywords,
                                             @Field("day") String day);

    /**
     * Fetches records related to the given id, sending home and visiting as separate form fields.
     * The result has the same Videotape list type as lx_list.
     */
    @FormUrlEncoded
    @POST("v1/record/related")
    Observable<ResultData<List<Videotape>>> lx_More(@Field("id") String id,
                                             @Field("home") String home,
                                             @Field("visiting") String visiting);

    /**
     * Posts a single ym field and reads the data as a list of maps from string keys to Integer
     * values.
     */
    @FormUrlEncoded
    @POST("v1/record/record_date")
    Observable<ResultData<List<Map<String,Integer>>>> lv_date_num(@Field("ym") String ym);

    /**视频列表*/
    @FormUrlEncoded
    @POST("v1/video/index")
    Observable<ResultData<List<VideoDataInfo>>> video_list(@Field("cate") String cate,
                                                    @Field("page") int page,
                                                    @Field("tag") String tag ,
                                                    @Field("keywords") String keywords);

    /**推荐视频列表*/
    @FormUrlEncoded
    @POST("v1/video/related")
    Observable<ResultData<List<VideoDataInfo>>> video_recommend_list(@Field("id") String id,
                                                               @Field("cate") String cate);

    /**
     * The data is declared as a list of VideoDataInfo, the same type as video_list and
     * video_recommend_list, so callers receive a List here too.
     */
    @GET()
    Observable<ResultData<List<VideoDataInfo>>> video_details(@Url String suffixUrl);

    /**
     * Reads the caller-built path as a FollowData object. Unlike getFollowNum below, it is a plain
     * GET with no form body.
     */
    @GET
    Observable<ResultData<FollowData>> getFollowList(@Url String suffixUrl);
    /**
     * 获取关注数和粉丝数
     * @param suffixUrl 后缀
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<Map<String,Integer>>> getFollowNum(@Url String suffixUrl,@Field("uid") String uid);

    /**
     * Loads profile data from a caller-built path into UserInfo. Any user identifier has to be
     * part of suffixUrl, since the method has no other parameters.
     */
    @GET()
    Observable<ResultData<UserInfo>> getUserInfo(@Url String suffixUrl);

    /*登录*/
    @FormUrlEncoded
    @POST()
    Observable<ResultData<JsonObject>> user_login(@Url String suffixUrl,
                                            @Field("phone") String phone,
                                            @Field("pwd") String pwd,
                                            @Field("code") String code);

    /**
     * Registration posts to a fixed path, unlike user_login, which takes a caller-built path. Both
     * read the data as a raw Gson JsonObject, so callers pull fields out by name.
     */
    @FormUrlEncoded
    @POST("api/v1/login/register")
    Observable<ResultData<JsonObject>> user_register(@Field("phone") String phone,
                                             @Field("pwd") String pwd,
                                             @Field("code") String code);

    /**发送验证码*/
    @FormUrlEncoded
    @POST()
    Observable<ResultData<String>> sms_send(@Url String suffixUrl,
                                      @Field("phone") String phone,
                                      @Field("code") String code,
                                      @Field("id") String id);

    /**验证*/
    @FormUrlEncoded
    @POST("api/v1/user/ver_sms/")
    Observable<ResultData<String>> sms_var(@Field("phone") String phone,
                                    @Field("code") String code);

    /**修改密码*/
    @FormUrlEncoded
    @POST("api/v1/user/up_pwd/")
    Observable<ResultData<String>> up_pwd(@Field("uuid") String uuid,
                                    @Field("old") String old,
                                    @Field("pwd") String pwd);

    /**更换手机号*/
    @FormUrlEncoded
    @POST("api/v1/user/up_phone/")
    Observable<ResultData<String>> up_phone(@Field("phone") String phone,
                                     @Field("code") String code,
                                     @Field("uuid") String uuid);

    /**用户上传观看视频时长*/
    @FormUrlEncoded
    @POST()
    Observable<ResultData<String>> uploadVideoTime(@Url String suffixUrl, @Field("s") int s);

    /**看完5分钟视频回调*/
    @GET()
    Observable<ResultData<String>> lookVideoFiveMinutes(@Url String suffixUrl);




    /***
     * 查询房间人数
     * */
    @GET("http://im.sportslive.example:3111/goim/online/room")
    Observable<ResultDataZero<Map<String,String>>> getRoomPeopleNum(@Query("type") String type, @Query("rooms") String rooms);

    /**
     * The data is read as a flat map of string keys to string values. Every request parameter must
     * be encoded in suffixUrl.
     */
    @GET
    Observable<ResultData<Map<String,String>>> getChatInfo(@Url String suffixUrl);

    /**
     * 获取礼物列表
     * @param suffixUrl
     */
    @GET
    Observable<ResultData<List<GiftInfo>>> getGiftList(@Url String suffixUrl);

    /**
     * The wealth and room rankings share the RankingItem list type and differ only in the path the
     * caller passes.
     */
    @GET
    Observable<ResultData<List<RankingItem>>> getRankingWealth(@Url String suffixUrl);

    /**
     * Same response shape as getRankingWealth; which ranking comes back depends only on suffixUrl.
     */
    @GET
    Observable<ResultData<List<RankingItem>>> getRankingRoom(@Url String suffixUrl);

    /**
     * Returns LiveInfo items, the same type searchLive yields, so recommendation and search
     * results share one model.
     */
    @GET
    Observable<ResultData<List<LiveInfo>>> getLiveRecommend(@Url String suffixUrl);

    /**
     * 搜索直播间
     * @param keywords
     */
    @FormUrlEncoded
    @POST("api/v1/search/")
    Observable<ResultData<List<LiveInfo>>> searchLive(@Field("keywords") String keywords);

    /**
     * 提交意见反馈
     * @param suffixUrl
     * @param content
     * @param contact
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> feedback(@Url String suffixUrl,
                                     @Field("content") String content,
                                     @Field("contact") String contact);

    /**
     * 获取球队信息
     * @param suffixUrl 后缀
     */
    @GET
    Observable<ResultData<List<LeagueMatchInfo>>> all_team(@Url String suffixUrl);

    /**
     * 获取预约赛事
     * @param suffixUrl 后缀
     */
    @GET
    Observable<ResultData<List<MatchInfo>>> getAppointment(@Url String suffixUrl);

    /**
     * 取消预约赛事
     * @param suffixUrl 后缀
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> clear_appointment(@Url String suffixUrl,@Field("id") String id);

    /**
     * 领取任务分享
     * @param suffixUrl
     */
    @GET
    Observable<ResultData<String>> taskShare(@Url String suffixUrl);

    /**
     * 领取任务奖励
     * @param suffixUrl
     */
    @GET
    Observable<ResultData<Map<String,String>>> receiveTask(@Url String suffixUrl);

    /**
     * Loads ticket details as a list of TicketDetails from a caller-built path. Any paging or
     * filtering must be encoded in suffixUrl.
     */
    @GET
    Observable<ResultData<List<TicketDetails>>> getTicketDetailsList(@Url String suffixUrl);


    /**获取url*/
    @GET("http://api.sdkconfig.example/data.json")
    Observable<ResultDataZero<Map<String,String>>> getUrl();

    /**获取版本*/
    @GET
    Observable<ResultData<Version>> getVersion(@Url String url);
}
