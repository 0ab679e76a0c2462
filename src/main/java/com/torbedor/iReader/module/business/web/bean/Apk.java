/*
 * Plain holder of an app's download details; every field, flags included, is a public String with
 * no checks.
 */
package com.torbedor.iReader.module.business.web.bean;

/**
 * 交给宿主下载的应用信息
 */
public class Apk {
    public String ApkName;
    public String ApkPackageName;
    public String ApkUrl;
    public String id;
    public String IsInstall;
    public String Is2Manager;
    public String ShowName;
}
