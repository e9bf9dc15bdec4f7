/*
 * Copies the selected watchface's settings from a SQLite database into SharedPreferences and then
 * sends a message code to a consumer through a Messenger. Each of the two update routines hands
 * its work to DbManager.runTask and loops over two slots: the main slot reads the plain keys from
 * settingsPrefs, and the second slot reads the "am"-prefixed keys. A slot is skipped if its mode
 * belongs to the other routine or if its mode and id match the stored last values. Otherwise its
 * image names are resolved to file paths through WatchfaceDao and written to that slot's
 * preferences. The preferences are committed before the message is sent, so anything that reacts
 * to the message reads the new values.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import java.util.ArrayList;
import java.util.Map;

/**
 * Android Service that owns the static preference handles and the messenger that both update
 * routines share. Neither routine returns a result; their only effects are preference writes, log
 * lines and messages.
 */
public class FangcunWatchServiceProvider extends Service {

    ArrayList<FileInfo> fileInfos = new ArrayList<>();

    ArrayList<FileInfo> amFileInfos = new ArrayList<>();

    /**
     * Destination of every notification sent by the update routines. It is passed to sendMessage
     * with no null check in this class, so it must be set before an update runs on a changed
     * configuration.
     */
    private Messenger consumerMessenger;

    Boolean registered = false;

    public interface ResponseCallback{
        public void onSuccess(String responseData);
        public void onError(Exception e);
    }

    /**
     * Source of the current and last mode and id for both slots. Every read falls back to -1 when
     * a key is absent.
     */
    private static SharedPreferences settingsPrefs;   //记录当前表盘模式和表盘ID

    /**
     * Written only by the analog routine, slot 0 here and slot 1 in amAnalogWatchPrefs. Both get
     * the same five keys: the id and the index, hour, minute and second image paths.
     */
    private static SharedPreferences analogPrefs;   //DB中指针表盘向shareprefs转存
    private static SharedPreferences amAnalogWatchPrefs;    //DB中上午指针表盘向shareprefs转存

    /**
     * Written by the digital routine for slot 0; amDigitalWatchPrefs takes slot 1 with the same
     * key set.
     */
    private static SharedPreferences alarmPrefs;   //DB中数字表盘向shareprefs转存
    private static SharedPreferences amDigitalWatchPrefs;   //DB中上午数字表盘向shareprefs转存

    private static SharedPreferences amTextWatchPrefs;

    /**
     * Captured once, when the class is loaded.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;

    private static boolean initialized = false;

    /**
     * Republishes the analog configuration of each slot whose mode is 1 and whose mode or id has
     * changed. The work runs inside a DbTask, and the database it receives is used for every
     * lookup.
     */
    private void updateAnalogWatchfaceSetting(){
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, updateWatchfaceSetting_AnalogWatch");

        DbManager.getInstance().runTask(new DbTask(){

            @Override
            public void execute(SQLiteDatabase db) {
                Context context = getApplicationContext();
                // i = 0 is the main slot and i = 1 the am slot. Each continue below abandons only
                // the current slot, so a failure in slot 0 does not stop slot 1.
                for(int i = 0; i < 2; i++) {

                    int watchfaceid;
                    int lastWatchfaceID;
                    int watchMode;
                    int lastWatchMode;

                    // A missing key reads as -1, which never equals mode 1, so an unconfigured
                    // slot is always skipped by the next check.
                    if(0 == i) {
                        watchfaceid = settingsPrefs.getInt("watchfaceID", -1);
                        lastWatchfaceID = settingsPrefs.getInt("lastWatchfaceID", -1);
                        watchMode = settingsPrefs.getInt("watchMode", -1);
                        lastWatchMode = settingsPrefs.getInt("lastWatchMode", -1);
                    } else {
                        watchfaceid = settingsPrefs.getInt("amWatchfaceID", -1);
                        lastWatchfaceID = settingsPrefs.getInt("lastAmWatchfaceID", -1);
                        watchMode = settingsPrefs.getInt("amWatchMode", -1);
                        lastWatchMode = settingsPrefs.getInt("lastAmWatchMode", -1);
                    }

                    // Only mode 1 is handled here, and mode 2 is left to
                    // updateDigitalWatchfaceSetting. For example, watchMode 2 logs and skips the
                    // slot.
                    if(1 != watchMode){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, watchMode : " + i + " isn't AnalogWatch ");
                        continue;
                    }

                    // No change means no writes and no message. Example: watchMode 1,
                    // lastWatchMode 1, id 5, last id 5 gives a skip. This method never writes the
                    // last* keys itself, so whether a slot repeats depends on whoever updates
                    // them.
                    if((watchMode == lastWatchMode) && (watchfaceid == lastWatchfaceID)){
                        continue;
                    }

                    // A null result means no analog row exists for this id. A fresh WatchfaceDao
                    // is built on the same db for each lookup.
                    AnalogWatchface analogWatchface = new WatchfaceDao(db, context)
                            .queryAnalogWatchface(watchfaceid);
                    if(analogWatchface == null) {
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch is not found in DB , Query watchfaceID = " + watchfaceid);
                        continue;
                    }

                    // Each of the four images follows the same pattern: take its name from the
                    // watchface record, then resolve it to a file path. A null name or a null path
                    // abandons the slot before any preference is touched, so analogPrefs never
                    // holds a partial set.
                    String indexFileName = analogWatchface.getIndexImgName();
                    if(indexFileName == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch IndexImgName is NULL");
                        continue;
                    }
                    String indexFilePath = new WatchfaceDao(db, context)
                            .queryWatchfaceComponent(indexFileName).getFileSrc();
                    if(indexFilePath == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch indexImage file is not ready");
                        continue;
                    }

                    // Hour-hand image, with the same rule of a null name or path abandoning the
                    // slot.
                    String hourHandFileName = analogWatchface.getHourhandImgName();
                    if(hourHandFileName == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch HourHandImgName is NULL");
                        continue;
                    }
                    String hourHandFilePath = new WatchfaceDao(db, context)
                            .queryWatchfaceComponent(hourHandFileName).getFileSrc();
                    if(hourHandFilePath == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch hourHandImage file is not ready");
                        continue;
                    }

                    // Minute-hand image, same rule.
                    String minuteHandFileName = analogWatchface.getMinutehandImgName();
                    if(minuteHandFileName == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch MinuteHandImgName is NULL");
                        continue;
                    }
                    String minuteHandFilePath = new WatchfaceDao(db, context)
                            .queryWatchfaceComponent(minuteHandFileName).getFileSrc();
                    if(minuteHandFilePath == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch minuteHandImage file is not ready");
                        continue;
                    }

                    // Second-hand image, the last of the four. Once it resolves, all paths are
                    // known and writing can begin.
                    String secondHandFileName = analogWatchface.getSecondhandImgName();
                    if(secondHandFileName == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch secondHandImgName is NULL");
                        continue;
                    }
                    String secondHandFilePath = new WatchfaceDao(db, context)
                            .queryWatchfaceComponent(secondHandFileName).getFileSrc();
                    if(secondHandFilePath == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch secondHandImage file is not ready");
                        continue;
                    }

                    // Only sendMessage throws RemoteException here. If a send fails, the
                    // preference commit has already happened, so the new values stay stored even
                    // though no notification went out.
                    try {
                        if(0 == i){
                            // commit writes synchronously, so the values are on disk before the
                            // message below is sent.
                            SharedPreferences.Editor editor = analogPrefs.edit();
                            editor.putInt("watchfaceID", watchfaceid);
                            editor.putString("indexImageFilepath", indexFilePath);
                            editor.putString("hourHandImageFilepath", hourHandFilePath);
                            editor.putString("minuteHandImageFilepath", minuteHandFilePath);
                            editor.putString("secondHandImageFilepath", secondHandFilePath);
                            editor.commit();

                            // If the slot was already in mode 1, only the id changed. Given the
                            // skip above, reaching here with lastWatchMode 1 means the ids differ,
                            // e.g. id 3 to 7 sends 202. Otherwise the mode itself changed, e.g.
                            // last mode 2 now 1, and 201 is sent instead.
                            if(1 == lastWatchMode){
                                // watchfaceID同このlastWatchfaceIDが一致しない場合、消息をconsumerサービスに送信
                                if(lastWatchfaceID != watchfaceid){
                                    sendMessage(consumerMessenger, 202);
                                    if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_ANALOGWATCH ");
                                }

                            } else { //模式切换
                                sendMessage(consumerMessenger, 201);
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE ");
                            }
                        }else{
                            // Mirror of slot 0 for the am slot: same keys in amAnalogWatchPrefs,
                            // with codes 212 for an id change and 211 for a mode change.
                            SharedPreferences.Editor editor = amAnalogWatchPrefs.edit();
                            editor.putInt("watchfaceID", watchfaceid);
                            editor.putString("indexImageFilepath", indexFilePath);
                            editor.putString("hourHandImageFilepath", hourHandFilePath);
                            editor.putString("minuteHandImageFilepath", minuteHandFilePath);
                            editor.putString("secondHandImageFilepath", secondHandFilePath);
                            editor.commit();

                            if(1 == lastWatchMode){
                                // watchfaceID同このlastWatchfaceIDが一致しない場合、消息をconsumerサービスに送信
                                if(lastWatchfaceID != watchfaceid){
                                    sendMessage(consumerMessenger, 212);
                                    if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_ANALOGWATCH AM");
                                }

                            } else { //模式切换
                                sendMessage(consumerMessenger, 211);
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE AM");
                            }
                        }
                    } catch (RemoteException e) {
                        // The failure is logged and the loop goes on to the next slot.
                        e.printStackTrace();
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService failed, " + e.getMessage());
                    }

                }
            }

        });

    }

    /**
     * Republishes the digital configuration (mode 2) of each changed slot. It follows the analog
     * routine's structure, but needs twelve image paths, a two-value position and the background
     * string instead of four hand images.
     */
    private void updateDigitalWatchfaceSetting(){
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, updateWatchfaceSetting_DigitalWatch");

        DbManager.getInstance().runTask(new DbTask(){

            @Override
            public void execute(SQLiteDatabase db) {
                final Context context = getApplicationContext();
                for(int i = 0; i < 2; i++){

                    int watchfaceid;
                    int lastWatchfaceID;
                    int watchMode;
                    int lastWatchMode;

                    if(0 == i){
                        watchfaceid = settingsPrefs.getInt("watchfaceID", -1);
                        lastWatchfaceID = settingsPrefs.getInt("lastWatchfaceID", -1);
                        watchMode = settingsPrefs.getInt("watchMode", -1);
                        lastWatchMode = settingsPrefs.getInt("lastWatchMode", -1);
                    } else {
                        watchfaceid = settingsPrefs.getInt("amWatchfaceID", -1);
                        lastWatchfaceID = settingsPrefs.getInt("lastAmWatchfaceID", -1);
                        watchMode = settingsPrefs.getInt("amWatchMode", -1);
                        lastWatchMode = settingsPrefs.getInt("lastAmWatchMode", -1);
                    }

                    // Mode 2 is the only mode handled here. Slots in mode 1 or -1 are skipped.
                    if(2 != watchMode){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, watchMode : " + i + " isn't digital Watch ");
                        continue;
                    }

                    // Same unchanged test as the analog routine: equal mode and id means no writes
                    // and no message.
                    if((watchMode == lastWatchMode) && (watchfaceid == lastWatchfaceID)){
                        continue;
                    }

                    // A null result means no digital row exists for this id.
                    DigitalWatchfaceConfig digitalWatchface = new WatchfaceDao(db, context)
                            .queryDigitalWatchface(watchfaceid);
                    if(digitalWatchface == null) {
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch is not found in DB , Query watchfaceID = " + watchfaceid);
                        continue;
                    }

                    boolean fileExist = true;

                    // Names are resolved in array order, and the list keeps that order. The writes
                    // below depend on it: index 0 to 9 go to the digit keys, 10 to the colon and
                    // 11 to the blank. The first name whose path is null stops the loop and marks
                    // the slot not ready.
                    String[] digitalWatchImgNames = digitalWatchface.getDigitImgNames();
                    FileInfo fileInfo;

                    // A local list built fresh for each slot, so slot 1 never sees slot 0's
                    // entries.
                    ArrayList<FileInfo> fileInfos = new ArrayList<>();

                    for(String filename : digitalWatchImgNames){
                        fileInfo = new WatchfaceDao(db, context)
                                .queryWatchfaceComponent(filename);
                        if(fileInfo.getFileSrc() != null) {
                            fileInfos.add(fileInfo);
                            if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch Img FileInfo = " + fileInfo.toString());
                        }else{
                            fileExist = false;
                            if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch Img does not Exist, filename = " + filename);
                            break;
                        }
                    }

                    // Any unresolved image abandons the slot before any write, so the preferences
                    // never hold a mix of old and new digit paths.
                    if(!fileExist){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch image files are not ready");
                        continue;
                    }

                    // Positions must be exactly [x, y], because index 0 and index 1 are written
                    // below.
                    if(digitalWatchface.getPositions().length != 2){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch position qty is wrong");
                        continue;
                    }

                    // Exactly twelve names are required. Since every name resolved, the list then
                    // has twelve entries and get(0) to get(11) stay in range. Example: eleven
                    // names would make get(11) throw, so the slot is skipped instead. The DB
                    // lookups above still run before this count is checked.
                    if(digitalWatchface.getDigitImgNames().length != 12){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch image qty is wrong");
                        continue;
                    }


                    try {
                        if (0 == i) {
                            // Writes the complete slot 0 set: id, x and y position, the value of
                            // getBackground under the timeformat key, and the twelve image paths.
                            SharedPreferences.Editor editor = alarmPrefs.edit();

                            editor.putInt("watchfaceID", watchfaceid);
                            editor.putInt("position_x", digitalWatchface.getPositions()[0]);
                            editor.putInt("position_y", digitalWatchface.getPositions()[1]);
                            editor.putString("timeformat", digitalWatchface.getBackground());

                            editor.putString("digit_0_imgfilepath", fileInfos.get(0).getFileSrc());
                            editor.putString("digit_1_imgfilepath", fileInfos.get(1).getFileSrc());
                            editor.putString("digit_2_imgfilepath", fileInfos.get(2).getFileSrc());
                            editor.putString("digit_3_imgfilepath", fileInfos.get(3).getFileSrc());
                            editor.putString("digit_4_imgfilepath", fileInfos.get(4).getFileSrc());

                            editor.putString("digit_5_imgfilepath", fileInfos.get(5).getFileSrc());
                            editor.putString("digit_6_imgfilepath", fileInfos.get(6).getFileSrc());
                            editor.putString("digit_7_imgfilepath", fileInfos.get(7).getFileSrc());
                            editor.putString("digit_8_imgfilepath", fileInfos.get(8).getFileSrc());
                            editor.putString("digit_9_imgfilepath", fileInfos.get(9).getFileSrc());

                            editor.putString("digit_colon_imgfilepath", fileInfos.get(10).getFileSrc());
                            editor.putString("digit_blank_imgfilepath", fileInfos.get(11).getFileSrc());

                            // Committed before sendMessage so a reader prompted by the message
                            // sees the new values.
                            editor.commit();

                            // Debug-only dump of every entry in the fc_digitalwatch preferences
                            // file. It reads state and changes nothing, and it is skipped entirely
                            // when debug logging is off.
                            if(Log.isLoggable("FangcunWatchface", Log.DEBUG)){
                                SharedPreferences sp = getSharedPreferences("fc_digitalwatch", MODE_PRIVATE);
                                StringBuffer sb = new StringBuffer();
                                Map<String, ?> preferencesMap = sp.getAll();
                                sb.append("SharedPreference DigitalWatch:\n");
                                for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
                                    sb.append(entry.getKey() + " = " + entry.getValue() + "\n");
                                }
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", sb.toString());
                            }

                            // Same decision as the analog routine: mode already 2 means the id
                            // changed, so 203 is sent. Any other last mode is a mode switch and
                            // sends 201.
                            if (2 == lastWatchMode) {
                                if (lastWatchfaceID != watchfaceid) {
                                    sendMessage(consumerMessenger, 203);
                                    if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_DIGITALWATCH");
                                }

                            } else { //模式切换
                                sendMessage(consumerMessenger, 201);
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE");
                            }

                        } else {
                            // Mirror of slot 0 for the am slot, using amDigitalWatchPrefs and the
                            // same keys.
                            SharedPreferences.Editor editor = amDigitalWatchPrefs.edit();

                            editor.putInt("watchfaceID", watchfaceid);
                            editor.putInt("position_x", digitalWatchface.getPositions()[0]);
                            editor.putInt("position_y", digitalWatchface.getPositions()[1]);
                            editor.putString("timeformat", digitalWatchface.getBackground());

                            editor.putString("digit_0_imgfilepath", fileInfos.get(0).getFileSrc());
                            editor.putString("digit_1_imgfilepath", fileInfos.get(1).getFileSrc());
                            editor.putString("digit_2_imgfilepath", fileInfos.get(2).getFileSrc());
                            editor.putString("digit_3_imgfilepath", fileInfos.get(3).getFileSrc());
                            editor.putString("digit_4_imgfilepath", fileInfos.get(4).getFileSrc());

                            editor.putString("digit_5_imgfilepath", fileInfos.get(5).getFileSrc());
                            editor.putString("digit_6_imgfilepath", fileInfos.get(6).getFileSrc());
                            editor.putString("digit_7_imgfilepath", fileInfos.get(7).getFileSrc());
                            editor.putString("digit_8_imgfilepath", fileInfos.get(8).getFileSrc());
                            editor.putString("digit_9_imgfilepath", fileInfos.get(9).getFileSrc());

                            editor.putString("digit_colon_imgfilepath", fileInfos.get(10).getFileSrc());
                            editor.putString("digit_blank_imgfilepath", fileInfos.get(11).getFileSrc());

                            editor.commit();

                            // Debug-only dump of the fc_am_digitalwatch preferences file.
                            if(Log.isLoggable("FangcunWatchface", Log.DEBUG)){
                                SharedPreferences sp = getSharedPreferences("fc_am_digitalwatch", MODE_PRIVATE);
                                StringBuffer sb = new StringBuffer();
                                Map<String, ?> preferencesMap = sp.getAll();
                                sb.append("SharedPreference AM DigitalWatch:\n");
                                for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
                                    sb.append(entry.getKey() + " = " + entry.getValue() + "\n");
                                }
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", sb.toString());
                            }

                            // Am-slot codes: 213 when only the id changed, 211 on a mode switch.
                            if (2 == lastWatchMode) {
                                if (lastWatchfaceID != watchfaceid) {
                                    sendMessage(consumerMessenger, 213);
                                    if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_DIGITALWATCH_AM");
                                }

                            } else { //模式切换
                                sendMessage(consumerMessenger, 211);
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE_AM");
                            }
                        }
                    }catch (RemoteException e){
                        // A failed send is only logged. The committed preferences remain, and the
                        // loop ends after this second slot.
                        e.printStackTrace();
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService failed, " + e.getMessage());
                    }

                }
            }

        });

    }

}
