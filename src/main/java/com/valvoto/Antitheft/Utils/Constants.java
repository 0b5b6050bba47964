/*
 * Holds the shared name of one SharedPreferences file and the keys stored in it, integer request
 * codes, other string keys and one mutable process-wide flag. The string values are what gets
 * written to storage, so changing one leaves earlier saved values unread.
 */
package com.valvoto.Antitheft.Utils;

public class Constants {


    public static final String MOTION_DELAY_ACTIVATION = "motionDelaySec";

    //Request codes
    public static final int REQUEST_CODE_ENABLE_ADMIN = 1;
    /**
     * These codes must stay distinct from one another, since a result is matched to its request by
     * the number alone.
     */
    public static final int REQUEST_CODE_READ_EXTERNAL_PERMISSION = 2;
    public static final int REQUEST_CODE_SELECT_AUDIO_FILE = 4;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 12;

    /**
     * Preferences file opened by both services, from device-protected storage on Android N and
     * later.
     */
    public static final String FILE_NAME = "sharedTrack";
    public static final String SIM_CMD_PREF = "Sim";
    public static final String ALARM_CMD_PREF = "Alarm";
    public static final String POPUP_CMD_PREF = "Popup";
    public static final String CMD_CMD_PREF = "Cmd";
    public static final String LOCK_CMD_PREF = "Lock";
    public static final String SHOW_CMD_PREF = "Show";
    public static final String CHECK_PATTERN_PREF = "checkPattern";
    public static final String CHECK_FLASH_PREF = "checkFlash";
    public static final String CHECK_VIBRATOR_PREF = "checkVibror";
    public static final String BATTERY_CMD_PREF = "Battery";
    public static final String CHECK_RESET_CODE_PREF = "restoreCode";
    public static final String CHECK_DELETION_PREF = "checkDeletion";
    public static final String CHECK_BOOT_LOCK_PREF = "checkBootLock";
    public static final String CHECK_BOOT_POPUP_PREF = "checkBootPopup";
    public static final String CHECK_BOOT_HIDE_APP_PREF = "checkBootHideApp";
    public static final String REWARDED_VIDEO_POPUP_PREF = "rewardedVideoPopup";
    public static final String REWARDED_VIDEO_HIDE_APP_PREF = "rewardedVideoHideApp";
    public static final String SAVE_LAT_PREF = "savedLat";
    public static final String SAVE_LNG_PREF = "savedLng";
    public static final String DELETE_CMD_PREF = "WipeData";
    public static final String LOCATION_CMD_PREF = "Location";
    public static final String PREFERENCE_VOLUME = "volume";
    /**
     * The stored key is used exactly as written. Altering it loses saved sensitivity choices.
     */
    public static final String IS_HIGH_PREFERENCE = "isHight";
    public static final String IS_LOW_PREFERENCE = "isLow";
    public static final String IS_MEDIUM_PREFERENCE = "isMedium";
    public static final String ADMINISTRATOR_DESCRIPTION = "Administrator";
    public static final String HEADSET_EXTRA = "headset";
    public static final String CHARGER_EXTRA = "charging";
    public static final String SWITCH_AUTO_MOTION_PREF = "switchAutoMotion";
    public static final String SWITCH_AUTO_POCKET_PREF = "switchAutoPocket";
    /**
     * Both services read this with a default of true, so the plug-in sound plays until the user
     * turns it off.
     */
    public static final String SWITCH_SOUND_EFFECT_PREF = "switchSoundEffect";
    public static final String CHECK_HIDE_PATTERN_PREF = "checkHidePattern";

    /**
     * Read with a default of false when a service is destroyed; only when it is set does that
     * service broadcast its restart request.
     */
    public static final String SWITCH_AUTO_HEADSET_PREF = "switchAutoHeadset";
    public static final String SWITCH_AUTO_CHARGER_PREF = "switchAutoCharger";
    public static final String HAS_SEEN_HIW_PREF = "howItWork";

    /**
     * Mutable and not final: one value shared by all code in the process, starting as false again
     * whenever the process restarts.
     */
    public static boolean isChargerActivated = false;




}
