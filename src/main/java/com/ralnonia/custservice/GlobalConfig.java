/*
 * Builds every server endpoint URL the app calls from two root addresses, each of which can be
 * overridden by a JVM system property. Static fields initialize in textual order, so BASE_URL must
 * stay below HOST_URL and each endpoint below the base it reads. Otherwise it would concatenate
 * null and produce a string starting with "null". The fields are not final, but each derived URL
 * is computed once at class load, so reassigning HOST_URL later does not change BASE_URL or any
 * endpoint.
 */
package com.ralnonia.custservice;

public class GlobalConfig {

    /**
     * 线上地址
     */
    public static  String HOST_URL = System.getProperty("custservice.host_url", "http://203.0.113.10:8876/");

    /**
     * 线上文件上传地址
     */
    public static  String FILE_UPLOAD_URL = System.getProperty("custservice.file_upload_url", "http://203.0.113.10:8896/master/");

    /**
     * Root for every payment-service endpoint below: the host address followed by "ryx-payment/".
     * Upload URLs use FILE_UPLOAD_URL instead.
     */
    public static  String BASE_URL = HOST_URL + "ryx-payment/";

    /**
     * 上传图片
     */
    public static String UPLOAD_BASE64_PHOTO = FILE_UPLOAD_URL + "public/file/uploadBase64";

    /**
     * 获取用户的商户数接口
     */
    public static String GET_USER_MARCH_COUNT = BASE_URL + "custservice/user/merch/count";

    /**
     * 提交绑定商户信息或者绑定成功后客服下方管理的商户数
     */
    public static String CUSTSERVICE_USERINFO_COUNT = BASE_URL + "custservice/merchInfo/count";

    /**
     * 绑定商户界面用，做用户认证，拉去商户信息
     */
    public static String CUSTSERVICE_MERCHINFO = BASE_URL + "custservice/merchInfo";

    /**
     * 商户绑实名制功能时获取关联人的接口
     */
    public static String CUSTSERVICE_RELATE_CUST = BASE_URL + "custservice/relateCust";

    /**
     * 采集数据传到服务器端接口
     */
    public static String CUSTSERVICE_T0_COLLECTINFO = BASE_URL + "custservice/t0/collectinfo";

    /**
     * token 续期接口
     */
    public static String TOKEN_REFRESH_URL =GlobalConfig.BASE_URL + "public/cstoken/refresh";

    /**
     * APP版本检测接口
     */
    public static String APP_UPDATE_URL = GlobalConfig.BASE_URL + "public/update/ryxcust_update.html";

    /**
     * 走实名制接口
     */
    public static String CUSTSERVICE_MERCH_REAL = GlobalConfig.BASE_URL + "custservice/merch/real";

    /**
     * 实名制时，客服对商户上传图片接口提交
     */
    public static String CUSTSERVICE_MERCH_UPLOAD_REAL = GlobalConfig.BASE_URL + "custservice/merch/upload/real";

    /**
     * t0账户查询接口
     */
    public static String CUSTSERVICE_T0_CHECK = GlobalConfig.BASE_URL + "/custservice/t0/check";
    /**
     * 客服对t0账户自动查询和人工查询接口
     */
    public static String CUSTSERVICE_T0_GET_CHECK = GlobalConfig.BASE_URL + "/custservice/t0/get/check";
    //个人业务范围接口
    public static String APP_BUSINESS_RULE = GlobalConfig.BASE_URL + "/custservice/app/business_rule";
    //获取未读消息
    public static String CUSTSERVICE_AFFICHE_UNREAD = GlobalConfig.BASE_URL + "/custservice/affiche/unread";
}
