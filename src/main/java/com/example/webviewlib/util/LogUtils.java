/*
 * Appends messages to daily text files in an NB-IOT folder at the root of public external storage.
 * writeLog writes the bare message. writeLogNoCallBack puts a timestamp in front, and
 * writeLogCheckDataLength does the same into its own daily file. Every call opens, appends to and
 * closes the file, and any exception is only printed.
 */
package com.example.webviewlib.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {
    /**
     * 记录手机日志
     */
    public static void writeLog(String msg) {
        // A new formatter per call means no formatter is shared between threads.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date curDate = new Date();
            String str = "";
            // The name carries the day's date in the device's default time zone, so each calendar
            // day starts a new file.
            String name = "nb-log-" + format.format(curDate) + ".txt";
            //存放地址
            String path = Environment.getExternalStoragePublicDirectory("") + "/NB-IOT/";
            File destDir = new File(path);
            if (!destDir.exists()) {
                // mkdir makes only the NB-IOT folder and needs the storage root to exist already.
                destDir.mkdir();
            }
            File file = new File(path + name);
            if (!destDir.exists()) {
                file.createNewFile();
            }
            // FileWriter in append mode creates the file when missing and adds to its end.
            FileWriter fw = new FileWriter(path + name, true);
            BufferedWriter out = new BufferedWriter(fw);
            out.append(str + msg + "\r\n");
            // Closing the BufferedWriter flushes the buffered text into the file.
            out.close();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录手机日志
     */
    public static void writeLogNoCallBack(String msg) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date curDate = new Date();
            String str = "";
            String name = "nb-log-" + dateFormat.format(curDate) + ".txt";
            //存放地址
            String path = Environment.getExternalStoragePublicDirectory("") + "/NB-IOT/";
            File destDir = new File(path);
            if (!destDir.exists()) {
                destDir.mkdir();
            }
            File file = new File(path + name);
            if (!destDir.exists()) {
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(path + name, true);
            BufferedWriter out = new BufferedWriter(fw);
            // The timestamp is written immediately before the message, with no separator between
            // them.
            out.append(format.format(new Date()));
            out.append(str + msg + "\r\n");
            out.close();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 检查下载 数据不完整 问题
     */

    public static void writeLogCheckDataLength(String msg) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date curDate = new Date();
            String str = "";
            // The date follows this name with no hyphen, unlike the file names of the other two
            // methods.
            String name = "nb-log-check-data-length" + dateFormat.format(curDate) + ".txt";
            //存放地址
            String path = Environment.getExternalStoragePublicDirectory("") + "/NB-IOT/";
            File destDir = new File(path);
            if (!destDir.exists()) {
                destDir.mkdir();
            }
            File file = new File(path + name);
            if (!destDir.exists()) {
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(path + name, true);
            BufferedWriter out = new BufferedWriter(fw);
            out.append(format.format(new Date()));
            out.append(str + msg + "\r\n");
            out.close();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
