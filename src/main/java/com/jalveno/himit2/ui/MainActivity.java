/*
 * Start screen that opens pages in X5WebViewActivity. One button builds an address from four text
 * fields, another opens a page bundled with the app, and both pass it as the url extra. Before
 * inflating the layout, it hides the title bar and, on API 21 and later, makes the status bar
 * transparent with content laid out behind it.
 */
package com.jalveno.himit2.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.example.webviewlib.component.SoftKeyboardCompont;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.jalveno.himit2.R;

public class MainActivity extends AppCompatActivity {
    Button helloBtn;
    Button btn_next;
    Button btn_init;
    Button btn_phone;
    Button btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws, so this call comes before the layout is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);//去除标题栏

        //透明状态栏
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            // The translucent flags are cleared because they would override the colour set below.
            // The layout flags let the view extend under the status and navigation bars with
            // stable insets. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor
            // to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_main);

        helloBtn = findViewById(R.id.helloBtn);
        final EditText etContent1 = findViewById(R.id.et_content1);
        EditText etContent2 = findViewById(R.id.et_content2);
        EditText etContent3 = findViewById(R.id.et_content3);
        EditText etContent4 = findViewById(R.id.et_content4);
        EditText shade = findViewById(R.id.et_shade);

        btn_next = findViewById(R.id.btn_next);
        SoftKeyboardCompont.getInstance().addListener(MainActivity.this);



        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are trimmed and joined with one dot between the second and third,
                // e.g. ab, cd, ef, gh gives abcd.efgh. No scheme is added, and four empty fields
                // still give a lone dot.
                String url = etContent1.getText().toString().trim() + etContent2.getText().toString().trim()
                        + "." + etContent3.getText().toString().trim() + etContent4.getText().toString().trim();

                Intent intent = new Intent(MainActivity.this, X5WebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });


        helloBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, X5WebViewActivity.class);
                // Points at index.html inside the app's packaged assets folder instead of a
                // network address.
                intent.putExtra("url", "file:///android_asset/index.html");
                startActivity(intent);


            }
        });

        btn_init = findViewById(R.id.btn_init);

        btn_init.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        btn_phone = findViewById(R.id.btn_phone);
        btn_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        btn_login = findViewById(R.id.btn_login);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
