/*
 * Hosts an X5 web view that loads the intent's "url" extra with JavaScript, DOM storage and file
 * access turned on. It also adds a NativeInterface bound to this activity, so the page can call
 * native code. Native results come back through IAppWebviewView.onCallback, which hands the data
 * and the web view to WebViewNativeUtil.javaScript. Results from screens started with
 * registerActivityForResult pass through the presenter first. One pending listener links
 * checkPermission to onRequestPermissionsResult. onDestroy undoes the EventBus registration and
 * the optional connectivity receiver before destroying the web view.
 */
package com.example.webviewlib.x5;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.webviewlib.R;
import com.example.webviewlib.component.DeviceCompont;
import com.example.webviewlib.component.SoftKeyboardCompont;
import com.example.webviewlib.event.ReloadWebviewEvent;
import com.example.webviewlib.inter.NativeInterface;
import com.example.webviewlib.listener.PermissionResultListener;
import com.example.webviewlib.ui.broadcast.NetBroadcastReceiver;
import com.example.webviewlib.ui.mvp.AppWebViewPresenter;
import com.example.webviewlib.ui.mvp.IAppWebviewView;
import com.example.webviewlib.util.WebViewNativeUtil;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The web screen: loads the "url" extra and offers the page the bridge {@link NativeInterface}
 * under the name "NativeInterface".
 */
public class X5WebViewActivity extends AppCompatActivity implements IAppWebviewView {
    /**
     * Matched in onRequestPermissionsResult, so answers to requests made with any other code are
     * ignored.
     */
    private static final int PERMISSION_REQUEST = 1;

    public WebView mWebView;
    private AppWebViewPresenter presenter;
    private ActivityResultLauncher<Intent> activityResultLauncher;
    private NetBroadcastReceiver netBroadcastReceiver;
    /**
     * Set only while a permission request is outstanding and cleared when its answer arrives; a
     * later checkPermission before then replaces it.
     */
    private PermissionResultListener permissionResultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x5webview);
        presenter = new AppWebViewPresenter(this);
        // registerForActivityResult has to be called while the activity is being created, which is
        // why the launcher is made here and only launched later in registerActivityForResult.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> presenter.onActivityResult(result));
        mWebView = findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient());
        // Added before loadUrl so the first page load already sees the "NativeInterface" object.
        mWebView.addJavascriptInterface(new NativeInterface(this), "NativeInterface");
        SoftKeyboardCompont.getInstance().addListener(this);
        // Paired with the unregister in onDestroy; without it onReloadWebviewEvent never receives
        // events.
        EventBus.getDefault().register(this);
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Listens for connectivity changes for the "network" job; registered once per screen.
     */
    public void registerNewReceiver() {
        // The null check makes repeated calls register one receiver only, and that receiver is the
        // one onDestroy unregisters.
        if (netBroadcastReceiver == null) {
            netBroadcastReceiver = new NetBroadcastReceiver();
            registerReceiver(netBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Starts a screen whose result goes to the page through the presenter.
     */
    public void registerActivityForResult(Intent intent) {
        activityResultLauncher.launch(intent);
    }

    public void checkPermission(String[] permissions, PermissionResultListener listener) {
        for (String permission : permissions) {
            // All the permissions are requested together as soon as one is missing; if every one
            // is already granted, onSuccess runs at once and no listener is stored.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionResultListener = listener;
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
                return;
            }
        }
        listener.onSuccess();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST || permissionResultListener == null) {
            return;
        }
        // The field is cleared before the listener runs, so a listener that starts a new
        // checkPermission keeps its newly stored listener.
        PermissionResultListener listener = permissionResultListener;
        permissionResultListener = null;
        // One denied permission fails the whole request.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onFail();
                return;
            }
        }
        // An empty grantResults (an interrupted request) skips the loop, so this check counts it
        // as a failure instead of a success.
        if (grantResults.length > 0) {
            listener.onSuccess();
        } else {
            listener.onFail();
        }
    }

    /**
     * MAIN mode delivers the event on the main thread, where the web view may be touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReloadWebviewEvent(ReloadWebviewEvent event) {
        if (event.getIsReload()) {
            mWebView.reload();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While DeviceCompont reports isReceiveIsAndroidBack, back goes to sendIsAndroidBack and
        // is consumed; otherwise web history is tried before the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && DeviceCompont.getInstance().isReceiveIsAndroidBack()) {
            DeviceCompont.getInstance().sendIsAndroidBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCallback(String data) {
        WebViewNativeUtil.javaScript(mWebView, data);
    }

    @Override
    public void onError() {
    }

    @Override
    protected void onDestroy() {
        // Listeners and the receiver are detached before the web view is destroyed, so no event
        // reaches a destroyed view.
        EventBus.getDefault().unregister(this);
        if (netBroadcastReceiver != null) {
            unregisterReceiver(netBroadcastReceiver);
            netBroadcastReceiver = null;
        }
        mWebView.destroy();
        super.onDestroy();
    }
}
