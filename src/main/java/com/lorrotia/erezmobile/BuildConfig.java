package com.lorrotia.erezmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorrotia.erezmobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "3.3";
  public static final String ATTACHMENT_BASEURL = "https://portal.example/";
  public static final String BASEURL = "https://app.example/";
  public static final String BASEURL_FORM = "/ClientLeadForms/offline/";
  public static final String CHATURL = "https://www.portal.example";
  public static final String CLF_BASEURL = "https://portal.example/ClientLeadForms";
  public static final String CPMAXXURL = "https://portal.example/main/mobileLoginAs/";
  public static final String TASKSBASEURL = "https://portal.example/TasksMobile";
}
