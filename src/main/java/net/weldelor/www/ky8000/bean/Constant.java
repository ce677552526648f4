/*
 * App-wide constants: the app version, storage directory, server addresses for update checks, the
 * APK and audio files, a service flag string, and message codes for playback and position updates.
 */
package net.weldelor.www.ky8000.bean;

public interface Constant {
	public int VERSION = 1;
	public String APP_DIR = "/sdcard/ting_kouyu8000/";

	public String VERSION_CHECK_API = "http://www.vendor.example/index.php?m=android&c=ky8000&a=check_update";
	public String APK_URL = "http://www.vendor.example/android/app_ky8000.apk";
	public String AUDIO_SERVER = "http://online2.vendor.example/android/kouyu8000/";
	public String SERVICE_FLAG = "net.weldelor.www.ky8000.service.flag";

	public int MSG_PLAY = 1;
	public int MSG_PAUSE = 2;
	public int MSG_CONTINUE = 3;

	public int MSG_DYNIMIC_POSITION = 100;

}
