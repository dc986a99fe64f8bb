/*
 * Declares the server's HTTP API as a Retrofit interface. It covers user feedback, avatar change,
 * several news feeds, RSS papers, economic calendar and indicator data, analyst answers, custom
 * quotes, gold brands, app version checks, price-alert list, save, remove, detail and notice, RMB
 * rates and a simulated-trading ranking. ApiClient builds the implementation. RxUtils.subscribeTo
 * runs a returned Observable on an io thread and delivers its result on the main thread. Each path
 * begins with a slash, so Retrofit resolves it against the root of the base URL's host and drops
 * any path in the base URL. Gson parses the bodies into RestModel wrappers or feature model
 * classes.
 */
package com.melberex.finance.network2;

import com.melberex.finance.a1005.model.OTCNewsResponse;
import com.melberex.finance.a1024.data.A1024NewsResponse;
import com.melberex.finance.a1003.model.GoldShop;
import com.melberex.finance.analyst.model.AnalystList;
import com.melberex.finance.analyst.model.AnalystQA;
import com.melberex.finance.analyst.model.AnalystSingle;
import com.melberex.finance.m1005.model.FreshNews;
import com.melberex.finance.m1006.calendar.CalendarEvent;
import com.melberex.finance.m1006.calendar.CalendarForecastItem;
import com.melberex.finance.m1006.calendar.EconomicIndicator;
import com.melberex.finance.m1006.calendar.EconomicRelease;
import com.melberex.finance.m1006.calendar.WorldBankData;
import com.melberex.finance.m1010.data.NewsResponse;
import com.melberex.finance.m1010.data.NewsShowPrice;
import com.melberex.finance.m1010.data.RssList;
import com.melberex.finance.m1010.data.RssOrderNews;

import java.util.ArrayList;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit endpoints, all of them GET. Most take "s", "time" and "key" as the final query
 * parameters. Each returns an Rx Observable that must be subscribed to before the request runs.
 */
public interface ApiService {
    /**
     * @param platform 平台
     * @param content  具体内容
     * @param time     时间戳
     * @param key      校验值
     */
    @GET("/15/m/user/feedback.php")
    Observable<RestModel.CommonResponse> submitFeedback(@Query("s") String s,
                                                 @Query("platform") String platform,
                                                 @Query("info") String info,
                                                 @Query("content") String content,
                                                 @Query("contact") String contact,
                                                 @Query("time") String time,
                                                 @Query("key") String key);


    /**
     * OTC资讯
     *
     * @param time 时间戳
     * @param key  校验值
     */
    @GET("/tradeapp/17/news/list.php")
    Observable<OTCNewsResponse> getOtcNews(@Query("s") String s,
                                         @Query("nc") String nc,
                                         @Query("nid") String nid,
                                         @Query("time") String time,
                                         @Query("key") String key);

    /**
     * get the model of countryData
     *
     * @param time time stamp
     */
    @GET("/15/w/countrydata.php")
    Observable<RestModel.RestData<EconomicIndicator>> getCountryData(@Query("s") String s,
                                                              @Query("time") String time,
                                                              @Query("key") String key);


    /**
     * Every query value is a String, so ids, flags and timestamps must be formatted by the caller.
     * Retrofit leaves out a query parameter whose value is null, so passing null for id, publish
     * or more removes that key from the URL instead of sending an empty value. The result is
     * A1024NewsResponse, not a RestModel wrapper, so its status fields are whatever that class
     * declares.
     */
    @GET("/15/capture/stock_news_flash.php")
    Observable<A1024NewsResponse> getStockNewsFlash(@Query("s") String s,
                                                  @Query("id") String id,
                                                  @Query("publish") String publish,
                                                  @Query("more") String more,
                                                  @Query("time") String time,
                                                  @Query("key") String key);

    /**
     * @param time 当前时间戳
     * @param key  加密后的校验值
     */
    @GET("/15/financialplanner/expert_online.php")
    Observable<AnalystList> getExpertOnline(@Query("s") String s,
                                     @Query("time") String time,
                                     @Query("key") String key);


    /**
     * 所有回答
     *
     * @param page     当前页数
     * @param time     当前时间戳
     * @param key      加密后的校验值
     */
    @GET("/15/financialplanner/expert_allanswer.php")
    Observable<AnalystQA> getExpertAllAnswers(@Query("s") String s,
                                            @Query("page") String page,
                                            @Query("time") String time,
                                            @Query("key") String key);


    /**
     * 指定专家的回答
     *
     * @param page     当前页数
     * @param time     当前时间戳
     * @param key      加密后的校验值
     */
    @GET("/15/financialplanner/expert_answer.php")
    Observable<AnalystSingle> getExpertAnswers(@Query("s") String s,
                                        @Query("expertid") String expertId,
                                        @Query("page") String page,
                                        @Query("time") String time,
                                        @Query("key") String key);


    /**
     * Uses the same path and parameters as getLiveNews, and differs only in the declared result.
     * Here Gson must find a JSON array and fill an ArrayList of FreshNews, while getLiveNews
     * expects one JSON object. For a given response only one of the two can parse it, and the
     * other reports a JsonSyntaxException through the subscriber's onError rather than returning
     * data.
     */
    @GET("/15/w/live.php")
    Observable<ArrayList<FreshNews>> getLiveList(@Query("s") String s,
                                          @Query("nid") String nid,
                                          @Query("time") String time,
                                          @Query("key") String key);

    /**
     * 经济数据
     *
     * @param time 当前时间戳
     * @param key  加密后的校验值
     */
    @GET("/15/w/usadata.php")
    Observable<RestModel.RestData<EconomicRelease>> getUsaData(@Query("s") String s,
                                                        @Query("time") String time,
                                                        @Query("key") String key);

    /**
     * 日历数据
     *
     * @param time 当前时间戳
     * @param key  加密后的校验值
     */
    @GET("/15/w/calendar.php")
    Observable<RestModel.RestData<CalendarEvent>> getCalendar(@Query("s") String s,
                                                       @Query("date") String date,
                                                       @Query("time") String time,
                                                       @Query("key") String key);

    /**
     * 日历预告
     */
    @GET("/15/w/calendar_forecast.php")
    Observable<RestModel.RestData<CalendarForecastItem>>
    getCalendarForecast(@Query("s") String crypto,
                        @Query("type") String timeZone,
                        @Query("date") String date,
                        @Query("time") String time,
                        @Query("key") String key);


    /**
     * 世界银行数据
     */
    @GET("/15/w/worldbank.php")
    Observable<RestModel.RestData<WorldBankData>>
    getWorldBank(@Query("s") String crypto,
                 @Query("time") String time,
                 @Query("key") String key);

    /**
     * 行情列表
     *
     * @param code 行情代码
     * @param time 时间戳
     * @param key  加密的key
     */
    @GET("/quotes/17/custom.php")
    Observable<RestModel.RestPriceData<NewsShowPrice>>
    getCustomPrices(@Query("ms") String ms,
                    @Query("code") String code,
                    @Query("time") String time,
                    @Query("key") String key);



    /* --------------------------------------------贵金属--------------------------------- */

    /**
     * 获取品牌金商列表
     *
     * @param time 时间戳
     * @param key  加密后的校验值
     */
    @GET("/15/w/gold_brand.php")
    Observable<GoldShop> getGoldBrand(@Query("s") String crypto,
                               @Query("time") String time,
                               @Query("key") String key);


    /**
     * 新闻列表
     *
     * @param oid      OEM ID
     * @param time     unix时间戳
     * @param key      校验值
     */
    @GET("/15/content/wen/news.php")
    Observable<NewsResponse> getWenNews(@Query("s") String crypto,
                                 @Query("oid") String oid,
                                 @Query("cid") String cid,
                                 @Query("last") String last,
                                 @Query("time") String time,
                                 @Query("key") String key);


    /**
     * The payload is wrapped in RestList, so the items are read from the JSON key list, not data
     * as in RestData. If the wrapper and the server's key disagree, Gson leaves the list null
     * instead of failing, so callers must null-check it before iterating. This call takes only the
     * signing parameters, so it is not filtered or paged.
     */
    @GET("/15/content/paper/list.php")
    Observable<RestModel.RestList<RssList>> getPaperList(@Query("s") String s,
                                                  @Query("time") String time,
                                                  @Query("key") String key);


    /**
     * 文章列表
     *
     * @param oid      OEM ID
     * @param pid      RSS ID
     * @param nid      上次读取新闻列表的nid
     * @param time     unix时间戳
     * @param key      校验值
     */
    @GET("/15/content/paper/news.php")
    Observable<RestModel.RestNews<RestModel.RssNews>> getPaperNews(@Query("s") String crypto,
                                                            @Query("oid") String oid,
                                                            @Query("pid") String pid,
                                                            @Query("nid") String nid,
                                                            @Query("time") String time,
                                                            @Query("key") String key);

    /**
     * Same path, parameters and result type as getPaperMeDetail, so for equal arguments the two
     * send identical requests. The only input beyond s, time and key is rss, passed verbatim.
     * Because the result is RssOrderNews and not a RestModel wrapper, any status code must be read
     * from that class's own fields.
     */
    @GET("/15/content/paper/me.php")
    Observable<RssOrderNews> getPaperMe(@Query("s") String crypto,
                                 @Query("rss") String rss,
                                 @Query("time") String time,
                                 @Query("key") String key);


    /**
     * Identical in path, query keys and result to getPaperMe. A change to the server endpoint or
     * its response shape affects both methods at once, and a change to one declaration leaves the
     * other sending the old request. Callers may use either name for the same data.
     */
    @GET("/15/content/paper/me.php")
    Observable<RssOrderNews> getPaperMeDetail(@Query("s") String crypto,
                                       @Query("rss") String rss,
                                       @Query("time") String time,
                                       @Query("key") String key);

    /**
     * The response is CommonResponse, which holds only msg and code, so the caller learns the
     * outcome from code alone and gets no updated list back. pid is the RSS id in the same sense
     * as getPaperNews. type is sent as given, with no local check of its allowed values.
     */
    @GET("/15/content/paper/rss.php")
    Observable<RestModel.CommonResponse> getPaperRss(@Query("s") String crypto,
                                              @Query("pid") String pid,
                                              @Query("type") String type,
                                              @Query("time") String time,
                                              @Query("key") String key);


    /**
     * 获取服务器版本信息
     */
    @GET("/quotes/17/general/appversion.php")
    Observable<RestModel.VersionInfo>
    getAppVersionInfo(@Query("s") String s,
                      @Query("package") String packageName,
                      @Query("platform") String platform,
                      @Query("version") String version,
                      @Query("time") String time,
                      @Query("key") String key);

    /**
     * Pages with nc and nid and returns NewsResponse, like getOemNews and getBrandNews. nid is
     * documented on getPaperNews as the nid from the last list read, which continues the feed from
     * there. This feed is narrowed by excode and code, the exchange and instrument codes, matching
     * their documentation on saveWarn.
     */
    @GET("/15/exchange/news.php")
    Observable<NewsResponse>
    getExchangeNews(@Query("s") String s,
                    @Query("excode") String excode,
                    @Query("code") String code,
                    @Query("nc") String nc,
                    @Query("nid") String nid,
                    @Query("time") String time,
                    @Query("key") String key);


    /**
     * Takes the same parameters and returns the same NewsResponse as getBrandNews, and differs
     * only in the path. oid is the OEM id, as documented on getWenNews. A null nc or nid is left
     * out of the query string by Retrofit, so a first-page request can omit them rather than
     * sending empty strings.
     */
    @GET("/15/oem/news.php")
    Observable<NewsResponse>
    getOemNews(@Query("s") String s,
               @Query("oid") String oid,
               @Query("nc") String nc,
               @Query("nid") String nid,
               @Query("time") String time,
               @Query("key") String key);



    /**
     * Shares its parameter order and result with getOemNews but calls a separate path, so swapping
     * the two methods sends the request to the other feed without any compile error. The
     * getAppVersion declaration after this one reaches the same path as getAppVersionInfo and adds
     * mode, which Retrofit appends after key in the query string.
     */
    @GET("/15/tradeapp/news.php")
    Observable<NewsResponse>
    getBrandNews(@Query("s") String s,
               @Query("oid") String oid,
               @Query("nc") String nc,
               @Query("nid") String nid,
               @Query("time") String time,
               @Query("key") String key);
    /**
     * 获取服务器版本信息
     */
    @GET("/quotes/17/general/appversion.php")
    Observable<RestModel.VersionInfo>
    getAppVersion(@Query("s") String s,
                  @Query("package") String packageName,
                  @Query("platform") String platform,
                  @Query("version") String version,
                  @Query("time") String time,
                  @Query("key") String key,
                  @Query("mode") String mode);


    /**
     * 预警列表
     *
     * @param packageName 包名
     * @param platform    平台名称
     * @param deviceToken 设备ID
     */
    @GET("/15/warn/list.php")
    Observable<RestModel.PriceWarn>
    getWarnList(@Query("s") String s,
                @Query("package") String packageName,
                @Query("platform") String platform,
                @Query("device_token") String deviceToken,
                @Query("time") String time,
                @Query("key") String key);


    /**
     * 预警提醒通知
     *
     * @param packageName 包名
     * @param platform    平台名称
     * @param deviceToken 设备ID
     */

    @GET("/15/warn/notice.php")
    Observable<RestModel.WarnNotice>
    getWarnNotice(@Query("s") String s,
                  @Query("id") String id,
                  @Query("package") String packageName,
                  @Query("platform") String platform,
                  @Query("device_token") String deviceToken,
                  @Query("time") String time,
                  @Query("key") String key);

    /**
     * 预警保存
     *
     * @param packageName   包名
     * @param platform      平台名称
     * @param deviceToken   设备ID
     * @param excode        交易所编码
     * @param exchangeName  交易所名称
     * @param code          商品编码
     * @param codeName      商品名称
     * @param upPrice       最高价
     * @param downPrice     最低价
     * @param spread        点差
     */

    @GET("/15/warn/save.php")
    Observable<RestModel.CommonResponse>
    saveWarn(@Query("s") String s,
             @Query("package") String packageName,
             @Query("platform") String platform,
             @Query("device_token") String deviceToken,
             @Query("excode") String excode,
             @Query("excode_name") String exchangeName,
             @Query("code") String code,
             @Query("code_name") String codeName,
             @Query("up") String upPrice,
             @Query("down") String downPrice,
             @Query("rate") String spread,
             @Query("time") String time,
             @Query("key") String key);


    /**
     * 预警删除
     *
     * @param packageName 包名
     * @param platform    平台名称
     * @param deviceToken 设备ID
     */

    @GET("/15/warn/remove.php")
    Observable<RestModel.CommonResponse>
    removeWarn(@Query("s") String s,
               @Query("package") String packageName,
               @Query("platform") String platform,
               @Query("device_token") String deviceToken,
               @Query("time") String time,
               @Query("key") String key);


    /**
     * 预警详情
     *
     * @param packageName 包名
     * @param platform    平台名称
     * @param deviceToken 设备ID
     * @param excode      交易所编码
     * @param code        商品编码
     */

    @GET("/15/warn/single.php")
    Observable<RestModel.PriceSingleWarn>
    getSingleWarn(@Query("s") String s,
                  @Query("package") String packageName,
                  @Query("platform") String platform,
                  @Query("device_token") String deviceToken,
                  @Query("excode") String excode,
                  @Query("code") String code,
                  @Query("time") String time,
                  @Query("key") String key);

    /**
     * 人民币汇率
     */
    @GET("/15/w/forex.php")
    Observable<ArrayList<RestModel.RMBprice>>
    getForexRates(@Query("s") String s,
                  @Query("time") String time,
                  @Query("key") String key);


    /**
     * Same path and query keys as getLiveList, but the body is parsed as a single
     * RestModel.NewsModel object holding code, msg and the fields of one item. If the server
     * returns an array, Gson cannot map it to this type and the Observable ends in onError. With
     * an object body, keys missing from it stay null in the model.
     */
    @GET("/15/w/live.php")
    Observable<RestModel.NewsModel>
    getLiveNews(@Query("s") String s,
                @Query("nid") String nid,
                @Query("time") String time,
                @Query("key") String key);


    /**
     * 更换头像
     */
    @GET("/15/m/user/modify_avatar.php")
    Observable<RestModel.CommonResponse>
    modifyAvatar(@Query("s") String s,
                 @Query("uid") String uid,
                 @Query("avatar") String avatar,
                 @Query("token") String token,
                 @Query("time") String time,
                 @Query("key") String key);


    /**
     * 模拟交易排行榜
     */
    @GET("/15/m/simulated_trade/ranking.php")
    Observable<RestModel.RestData<RestModel.Ranking>>
    getRanking(@Query("s") String s,
               @Query("time") String time,
               @Query("key") String key);

}
