/*
 * Stand-in for the JVerification SDK's JVerifyUIConfig and its Builder (not served by Maven Central):
 * the look of the one-tap login page. The stand-in shows no login page, so the appearance settings
 * are accepted and not kept. What it keeps are the custom bottom views with their click callbacks:
 * addBottomView makes a click on the view call its callback with the view's context, so a run or a
 * test plays the page's part by getBottomViews().get(i).performClick(), as the SDK would on a tap.
 */
package cn.jiguang.verifysdk.api;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder gathers views in its own list, and build copies that list into an unmodifiable one, so a
 * view added after build is not in that config and getBottomViews throws on any change.
 * addBottomView sets the click listener at once, even if build is never called, and replaces any
 * listener the view already had, so a view added twice answers only its last callback. Each
 * appearance setter ignores its arguments and returns the same builder.
 */
public class JVerifyUIConfig {
    private final List<View> bottomViews;

    private JVerifyUIConfig(List<View> bottomViews) {
        this.bottomViews = Collections.unmodifiableList(new ArrayList<>(bottomViews));
    }

    /** Stand-in accessor: the bottom views in the order they were added, each wired to its callback. */
    public List<View> getBottomViews() {
        return bottomViews;
    }

    public static class Builder {
        private final List<View> bottomViews = new ArrayList<>();

        public Builder addBottomView(View view, final JVerifyUIClickCallback callback) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClicked(v.getContext(), v);
                }
            });
            bottomViews.add(view);
            return this;
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(bottomViews);
        }

        public Builder setAuthBGImgPath(String value) {
            return this;
        }

        public Builder setStatusBarColorWithNav(boolean value) {
            return this;
        }

        public Builder setStatusBarTransparent(boolean value) {
            return this;
        }

        public Builder setSloganTextSize(int value) {
            return this;
        }

        public Builder setSloganTextColor(int value) {
            return this;
        }

        public Builder setNavHidden(boolean value) {
            return this;
        }

        public Builder setNavColor(int value) {
            return this;
        }

        public Builder setNavText(String value) {
            return this;
        }

        public Builder setNavTextColor(int value) {
            return this;
        }

        public Builder setNavTransparent(boolean value) {
            return this;
        }

        public Builder setLogoHidden(boolean value) {
            return this;
        }

        public Builder setLogoOffsetY(int value) {
            return this;
        }

        public Builder setLogoImgPath(String value) {
            return this;
        }

        public Builder setLogoWidth(int value) {
            return this;
        }

        public Builder setLogoHeight(int value) {
            return this;
        }

        public Builder setNumberColor(int value) {
            return this;
        }

        public Builder setNumberTextBold(boolean value) {
            return this;
        }

        public Builder setNumberSize(int value) {
            return this;
        }

        public Builder setNumFieldOffsetY(int value) {
            return this;
        }

        public Builder setSloganOffsetY(int value) {
            return this;
        }

        public Builder setLogBtnText(String value) {
            return this;
        }

        public Builder setLogBtnTextColor(int value) {
            return this;
        }

        public Builder setLogBtnTextSize(int value) {
            return this;
        }

        public Builder setLogBtnWidth(int value) {
            return this;
        }

        public Builder setLogBtnHeight(int value) {
            return this;
        }

        public Builder setLogBtnImgPath(String value) {
            return this;
        }

        public Builder setLogBtnOffsetY(int value) {
            return this;
        }

        public Builder setPrivacyNameAndUrlBeanList(List<PrivacyBean> value) {
            return this;
        }

        public Builder setPrivacyMarginL(int value) {
            return this;
        }

        public Builder setPrivacyMarginR(int value) {
            return this;
        }

        public Builder setPrivacyMarginB(int value) {
            return this;
        }

        public Builder setPrivacyOffsetY(int value) {
            return this;
        }

        public Builder setUncheckedImgPath(String value) {
            return this;
        }

        public Builder setCheckedImgPath(String value) {
            return this;
        }

        public Builder enablePrivacyCheckDialog(boolean value) {
            return this;
        }

        public Builder setPrivacyState(boolean value) {
            return this;
        }

        public Builder setPrivacyCheckboxHidden(boolean value) {
            return this;
        }

        public Builder setPrivacyTextSize(int value) {
            return this;
        }

        public Builder setPrivacyCheckboxSize(int value) {
            return this;
        }

        public Builder setPrivacyWithBookTitleMark(boolean value) {
            return this;
        }

        public Builder setPrivacyNavColor(int value) {
            return this;
        }

        public Builder setPrivacyTextCenterGravity(boolean value) {
            return this;
        }

        public Builder setPrivacyStatusBarColorWithNav(boolean value) {
            return this;
        }

        public Builder setprivacyCheckDialogGravity(int value) {
            return this;
        }

        public Builder setPrivacyCheckDialogTitleTextSize(int value) {
            return this;
        }

        public Builder setPrivacyCheckDialogTitleText(String value) {
            return this;
        }

        public Builder setPrivacyCheckDialogLogBtnImgPath(String value) {
            return this;
        }

        public Builder setPrivacyCheckDialogLogBtnText(String value) {
            return this;
        }

        public Builder setPrivacyCheckDialogWidth(int value) {
            return this;
        }

        public Builder setPrivacyCheckDialogOffsetX(int value) {
            return this;
        }

        public Builder setPrivacyCheckDialogContentTextSize(int value) {
            return this;
        }

        public Builder setPrivacyCheckDialogContentTextGravity(int value) {
            return this;
        }

        public Builder setPrivacyCheckDialogLogBtnWidth(int value) {
            return this;
        }

        public Builder setPrivacyCheckDialogLogBtnHeight(int value) {
            return this;
        }

        public Builder setPrivacyCheckDialogLogBtnMarginL(int value) {
            return this;
        }

        public Builder setPrivacyCheckDialogLogBtnMarginR(int value) {
            return this;
        }

        public Builder setPrivacyText(String prefix, String suffix) {
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int privacyColor) {
            return this;
        }

        public Builder enableHintToast(boolean enable, Toast toast) {
            return this;
        }

        public Builder setDialogTheme(int width, int height, int offsetX, int offsetY, boolean bottom) {
            return this;
        }
    }
}
