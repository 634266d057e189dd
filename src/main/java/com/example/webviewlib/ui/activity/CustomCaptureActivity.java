package com.example.webviewlib.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.webviewlib.R;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.event.ResumeScanEvent;
import com.example.webviewlib.event.StopScanEvent;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 扫码: decodes one code and returns it with the page's request (Constants.SCANSUCCESS), or
 * returns the request alone when the user leaves (Constants.SCANCANCEL).
 */
public class CustomCaptureActivity extends AppCompatActivity implements BarcodeCallback {
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.decodeSingle(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        Intent intent = new Intent();
        intent.putExtra(Constants.SCANDATA, result.getText());
        intent.putExtra(Constants.JSONDATABEAN, getIntent().getStringExtra(Constants.JSONDATABEAN));
        setResult(Constants.SCANSUCCESS, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(Constants.JSONDATABEAN, getIntent().getStringExtra(Constants.JSONDATABEAN));
        setResult(Constants.SCANCANCEL, intent);
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopScanEvent(StopScanEvent event) {
        barcodeView.pause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResumeScanEvent(ResumeScanEvent event) {
        barcodeView.resume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
