/*
 * Shared base for the platform bridges: signal names subclasses pass to emit, the bound-flag key,
 * and native setters plus save that subclasses call to store login data.
 */
package com.cc;

public class SpCommon extends com.rensabex.Object {
    
    public static final String kSignalSpBindSuccess = "::app::sp::bind::success";
    public static final String kSignalSpBindFailed = "::app::sp::bind::failed";
    public static final String kSignalSpShareSuccess = "::app::sp::share::success";
    public static final String kSignalSpShareFailed = "::app::sp::share::failed";
    public static final String kBindedKey = "binded";

    native protected void setBoolData(String key,boolean v);
    native protected void setStringData(String key,String v);    
    native protected void save();
}
