/*
 * Runtime permission helpers. checkPermissions requests only the permissions not yet granted, from
 * an Activity or a Fragment, and tells the caller whether nothing had to be requested.
 * onPermissionResults takes the grant results from the system's result callback and shows a dialog
 * leading to the app's settings page when any permission was refused. The request code passed in
 * comes back in that callback so the caller can match it.
 */
package com.example.webviewlib.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * 检查并获取权限
     *
     * @param permissions 要获取的权限
     * @param code        请求码,用于回调识别
     */
    public static boolean checkPermissions(String[] permissions, int code, Activity activity) {
        //判断当前版本小于23 6.0系统直接返回已获取  如果大于23注册
        if (Build.VERSION.SDK_INT >= 23) {
            //用于记录没有获取的权限
            List<String> denyPermissionList = new ArrayList<>();
            // Only permissions not yet held are collected, so for a request of two where one is
            // already granted, just the other is asked for.
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denyPermissionList.add(permission);
                }
            }
            // false means a request was launched and its result arrives later with the same code.
            // true means every permission was held, the array was empty, or the API is below 23,
            // where runtime grants do not exist.
            if (denyPermissionList.size() > 0) {
                String[] denyPermissions = new String[denyPermissionList.size()];
                denyPermissionList.toArray(denyPermissions);
                //根据回调的int码进行区分权限
                activity.requestPermissions(denyPermissions, code);
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermissions(String[] permissions, int code, Fragment fragment) {
        //判断当前版本小于23 6.0系统直接返回已获取  如果大于23注册
        if (Build.VERSION.SDK_INT >= 23) {
            //用于记录没有获取的权限
            List<String> denyPermissionList = new ArrayList<>();
            for (String permission : permissions) {
                // requireContext throws IllegalStateException if the fragment is not attached;
                // requesting through the fragment sends the result to the fragment's own callback.
                if (fragment.requireContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denyPermissionList.add(permission);
                }
            }
            if (denyPermissionList.size() > 0) {
                String[] denyPermissions = new String[denyPermissionList.size()];
                denyPermissionList.toArray(denyPermissions);
                //根据回调的int码进行区分权限
                fragment.requestPermissions(denyPermissions, code);
                return false;
            }
        }
        return true;
    }

    public static void onPermissionResults(int[] grantResults, final Activity activity, final String message) {
        System.out.println(grantResults.length);
        // The dialog appears when count differs from the length: three results with two granted
        // give 2 != 3. An empty array, as from an interrupted request, gives 0 == 0 and no dialog.
        int count = 0;
        for (int permissionGranted : grantResults) {
            if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
                count++;
            }
        }
        //有未授权的权限时，提示前往设置
        if (count != grantResults.length) {
            // The dialog is built on the UI thread, so this method may be called from any thread.
            activity.runOnUiThread(new Runnable() {  //在UI线程执行弹窗
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setTitle("温馨提示")
                            .setMessage(message)
                            .setPositiveButton("前往设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent localIntent = new Intent();
                                    // This action with a package URI opens the system details page
                                    // for this app, where the user can grant the permissions; the
                                    // negative button only closes the dialog.
                                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                    localIntent.setData(uri);
                                    activity.startActivity(localIntent);
                                }
                            })
                            .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    alertDialog.show();
                }
            });
        }
    }
}
