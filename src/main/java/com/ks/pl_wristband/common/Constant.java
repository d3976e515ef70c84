/*
 * Holds the app-wide constants the other classes share: storage paths, intent action strings,
 * preference keys, and the default value for each key. Only the storage paths are computed, once,
 * when the class is first loaded. Each key sits next to its default, and callers pass the two
 * together, as in spf.getInt(USER_STEP_SIZE, USER_DEFAULT_STEP_SIZE) in DistanceUtil. Renaming a
 * key string here stops old stored values from being found.
 */
package com.ks.pl_wristband.common;

import android.os.Environment;

import java.util.Locale;

public final class Constant {
	public static final String NET_ADDRESS = "https://www.wristband-vendor.example";// 通信地址
	public static final int VERSION_CODE = 1;// 应用版本
	/**
	 * Name of the SharedPreferences file. The keys below are entries read from and written to
	 * SharedPreferences, as DistanceUtil does with the USER_ keys.
	 */
	public static final String SPF_NAME = "data";//SharedPreferences 名称
	/**
	 * Built once at class load from the external storage root, so later changes to that root do
	 * not reach these strings. imageDir and downloadDir end with a slash but logDir does not, so a
	 * file name appended to logDir needs its own separator.
	 */
	public static final String appDir = Environment.getExternalStorageDirectory() + "/veryfit";// 公共文件存放目录
	public static final String imageDir = appDir + "/" + "image/";// 图片存放目录
	public static final String downloadDir = appDir + "/" + "download/";// 下载存放目录
	public static final String logDir = appDir + "/log";// 日志存放目录
	public static final Locale defaultLocale=Locale.ENGLISH;//语言
	
	/**
	 * Intent action strings. A receiver only gets the broadcast if its filter uses the identical
	 * string. The download actions that NetUtil sends are written there as literals with another
	 * prefix and are not defined in this class.
	 */
	public static final String BROADCAST_ACTION_SERVICE_SYNCHRONIZATION="wristband.service_synchronization";//同步广播
	public static final String BROADCAST_ACTION_OTA_FW="wristband.service.ota.fw";
	public static final String BROADCAST_ACTION_OTA_DOWN="wristband.service.ota.down";
	public static final String BROADCAST_ACTION_OTA_FW_CONN_SUCCESS="wristband.service.ota.fw.conn.success";
	public static final String BROADCAST_ACTION_BLUETOOTH_INITFAIL="wristband.service.Bluetooth.initfail";
	public static final String BROADCAST_ACTION_DATA_UPDATE="wristband.data.update";
	public static final String BROADCAST_ACTION_DATA_UPDATE_SYNCHR_COMPLETE="wristband.data.update.synchronization.complete";
	public static final String BROADCAST_ACTION_NOSCAN_DEVICE="wristband.noscan";
	public static final String BROADCAST_ACTION_STEPING_DATA="wristband.stepsing.data";//计步广播 数据返回
	public static final String BROADCAST_ACTION_STEPING_STOP="wristband.stepsing.stop";//计步广播 停止
	public static final String BROADCAST_ACTION_STEPING_PAUSE="wristband.stepsing.pause";//计步广播 暂停
	public static final String BROADCAST_ACTION_STEPING_RESTART="wristband.stepsing.restart";//计步广播 继续
	
	/**
	 * Fallbacks used when DEVICE_SYNC_BACK or DEVICE_REMIND_LOST has no stored value.
	 */
	public static final boolean DEVICE_DEFAULT_SYNC_BACK = true; //默认开启APP自定同步手表到手机数据
	public static final boolean DEVICE_DEFAULT_REMIND_LOST = false;
	
	// db consts
	public static final String DEVICE_STATUS = "DEVICE_STATUS"; //连接状态
	public static final String DEVICE_PAIR = "DEVICE_PAIR"; //绑定状态
	public static final String DEVICE_ADDRESS = "DEVICE_ADDRESS"; //设备地址
	public static final String DEVICE_ID = "DEVICE_ID"; //设备号
	public static final String DEVICE_VERSION = "DEVICE_VERSION"; //设备版本
	
	public static final String DEVICE_SYNC_BACK = "DEVICE_SYNC_BACK"; //自定同步开关
	public static final String DEVICE_SYNC_DATE = "DEVICE_SYNC_DATE"; //同步时间
	public static final String DEVICE_PHONE_NOTICE = "DEVICE_PHONE_NOTICE";
	public static final String DEVICE_REMIND_LOST = "DEVICE_REMIND_LOST"; //防丢提醒
	
	public static final String DEVICE_REMIND_ACT_INTERVAL = "DEVICE_REMIND_ACT_INTERVAL"; //久坐提醒间隔	
	/**
	 * Each *_DEFAULT is the fallback for the key declared just above it. Together these defaults
	 * give a reminder window from 8:00 to 18:00.
	 */
	public static final int DEVICE_REMIND_ACT_INTERVAL_DEFAULT = 30; //默认30分钟
	public static final String DEVICE_REMIND_ACT_START_HOUR = "DEVICE_REMIND_ACT_START_HOUR"; //久坐提醒开始时间	
	public static final int DEVICE_REMIND_ACT_START_HOUR_DEFAULT = 8; 
	public static final String DEVICE_REMIND_ACT_START_MIN = "DEVICE_REMIND_ACT_START_MIN"; //久坐提醒开始时间	
	public static final int DEVICE_REMIND_ACT_START_MIN_DEFAULT = 0; 
	public static final String DEVICE_REMIND_ACT_END_HOUR = "DEVICE_REMIND_ACT_END_HOUR"; //久坐提醒结束时间	
	public static final int DEVICE_REMIND_ACT_END_HOUR_DEFAULT = 18;
	public static final String DEVICE_REMIND_ACT_END_MIN = "DEVICE_REMIND_ACT_END_MIN"; //久坐提醒结束时间	
	public static final int DEVICE_REMIND_ACT_END_MIN_DEFAULT = 0; 
	public static final String DEVICE_REMIND_ACT_INTERVAL_CYC = "DEVICE_REMIND_ACT_INTERVAL_CYC"; //久坐提醒激活星期	
	public static final int DEVICE_REMIND_ACT_INTERVAL_CYC_DEFAULT = 0;
	
	public static final String DEVICE_CLOCK_OPEN = "DEVICE_CLOCK_OPEN"; //闹钟定时开关	
	public static final boolean DEVICE_CLOCK_DEFAULT_OPEN = true; //闹钟默认开启
	public static final String DEVICE_CLOCK_HOUR = "DEVICE_CLOCK_HOUR"; //闹钟时间	
	public static final int DEVICE_CLOCK_DEFAULT_HOUR = 8; 
	public static final String DEVICE_CLOCK_MINUTE = "DEVICE_CLOCK_MINUTE"; //闹钟时间	
	public static final int DEVICE_CLOCK_DEFAULT_MINUTE = 0;
	public static final String DEVICE_CLOCK_DATA = "DEVICE_CLOCK_DATA"; //闹钟时间 周期参数	
	
	public static final String DEVICE_FUNCTION_MAIN = "DEVICE_FUNCTION_MAIN"; //主菜单功能	
	public static final int DEVICE_FUNCTION_MAIN_DEFAULT = 15;
	public static final String DEVICE_FUNCTION_NOTIFY1 = "DEVICE_FUNCTION_NOTIFY1"; //消息推送	
	public static final int DEVICE_FUNCTION_NOTIFY1_DEFAULT = 4;
	public static final String DEVICE_FUNCTION_NOTIFY2 = "DEVICE_FUNCTION_NOTIFY2"; //消息推送	
	public static final int DEVICE_FUNCTION_NOTIFY2_DEFAULT = 2;
	
	public static final String USER_NAME = "USER_NAME";
	public static final String USER_GENDER = "USER_GENDER";
	public static final String USER_BIRTHDAY = "USER_BIRTHDAY";
	public static final String USER_HEIGHT = "USER_HEIGHT";
	public static final String USER_WEIGHT = "USER_WEIGHT";
	public static final String USER_HEIGHT_UNIT = "USER_HEIGHT_UNIT";
	public static final String USER_WEIGHT_UNIT = "USER_WEIGHT_UNIT";
	public static final String USER_LENGTH_UNIT = "USER_LENGTH_UNIT";
	public static final String USER_LANGUAGE = "USER_LANGUAGE";
	public static final String USER_SLEEP_TARGET = "USER_SLEEP_TARGET";
	public static final String USER_RUN_TARGET = "USER_RUN_TARGET";
	public static final String USER_STEP_SIZE = "USER_STEP_SIZE";
	
	/**
	 * These USER_ defaults pair with the keys above. Height is in centimetres while
	 * USER_HEIGHT_UNIT holds the CM code. Gender 0 takes the male branch in
	 * DistanceUtil.saveStride.
	 */
	public static final String USER_DEFAULT_BIRTHDAY = "1990/06/18";
	public static final int USER_DEFAULT_GENDER = 0;
	public static final int USER_DEFAULT_HEIGHT = 175;
	public static final int USER_DEFAULT_WEIGHT = 62;
	public static final int USER_DEFAULT_SLEEP_TARGET = 480;
	public static final int USER_DEFAULT_RUN_TARGET = 10000;
	public static final int USER_DEFAULT_DESTINATION = 8000;
	/**
	 * In centimetres: DistanceUtil divides steps times stride by 100000, so 1000 steps at 70 give
	 * 0.7 km.
	 */
	public static final int USER_DEFAULT_STEP_SIZE = 70;
	
	/**
	 * Key names for change flags; this class only defines the names.
	 */
	public static final String FLAG_TIME_CHANGE="FLAG_TIME_CHANGE";// 手机时间变化
	public static final String FLAG_USERINFO_CHANGE="FLAG_USERINFO_CHANGE";// 手机改变用户信息
	public static final String FLAG_TARGET_CHANGE="FLAG_TARGET_CHANGE";// 手机改变运动目标信息
	public static final String FLAG_REMIND_ACT_CHANGE="FLAG_REMIND_ACT_CHANGE";// 手机改变久坐提醒
	public static final String FLAG_CLOCK_CHANGE="FLAG_CLOCK_CHANGE";// 手机改变闹钟提醒
	public static final String FLAG_FIRWARM_CHANGE="FLAG_FIRWARM_CHANGE";// 手机固件升级 比较版本
	public static final String FLAG_REMIND_LOST="FLAG_REMIND_LOST";// 手机防丢提醒	
	
}
