/*
 * App version info for update checks, holding the server version number and client-side text
 * fields that start as empty strings rather than null.
 */
package com.obvizo.obvizo.model;

/**
 * 描述:应用版本信息
 */
public class Version {

    /**
     * Constant "1", kept next to the force field it describes.
     */
    public static final String FORCE_CODE = "1";
    public int server_version;
    public String clien_version = "";//客户端更新版本
    public String apkurl = "";
    public String force = "";//是否强制更新
    public String explain = "";//更新描述

}
