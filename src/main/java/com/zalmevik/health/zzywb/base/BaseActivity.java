package com.zalmevik.health.zzywb.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the layout from getLayoutId, hands the layout's Toolbar (and the first TextView inside
 * it) to configToolBar, then calls initData with the saved state and the starting intent.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        BaseApplication.getContext().setLightMode(this);
        Toolbar toolbar = findView(findViewById(android.R.id.content), Toolbar.class);
        configToolBar(toolbar, toolbar == null ? null : findView(toolbar, TextView.class));
        initData(savedInstanceState, getIntent());
    }

    /**
     * First view of the given class in the tree under view, or null.
     */
    private static <V extends View> V findView(View view, Class<V> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = findView(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public abstract int getLayoutId();

    protected abstract void initData(Bundle savedInstanceState, Intent intent);

    /**
     * toolbar is null when the layout has none; title is null when the toolbar holds no TextView.
     */
    protected abstract void configToolBar(Toolbar toolbar, TextView title);
}
