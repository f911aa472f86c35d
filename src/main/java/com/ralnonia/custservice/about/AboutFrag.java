/*
 * Fragment for the about and settings screen. It inflates its layout, attaches itself as click
 * listener to each row, and shows the installed version name. Clicks are dispatched by view id.
 * The agreement, about-us and password rows open bundled HTML pages in a full-screen web window
 * driven by BaseWebViewDelegate. The contact row places a call, the update row runs AppUpdateUtil,
 * and logout wipes the stored user config, opens the login page and finishes the host activity.
 */
package com.ralnonia.custservice.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.delegate.BaseWebViewDelegate;
import com.ralnonia.custservice.main.CustServiceFrag;
import com.ralnonia.custservice.utils.AppUpdateUtil;
import com.ralnonia.custservice.utils.SharePreferenceUtil;

public class AboutFrag extends CustServiceFrag implements View.OnClickListener {

    private LinearLayout layoutServiceAgreement;
    private LinearLayout layoutAboutUs;
    private LinearLayout layoutContactUs;
    private LinearLayout layoutPwdSetting;
    private LinearLayout layoutAppVersion;
    private LinearLayout layoutCheckToUpdate;
    private Button btnLogout;
    private TextView tvTelNumber;
    private TextView tvVersion;

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept in a field because init looks up every child through it; attachToRoot
        // is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.about_fragment, container, false);
        // Must run after inflation, since every findViewById in init reads the view field.
        init();
        return view;
    }

    /**
     * 资源初始化
     */
    private void init(){
        layoutServiceAgreement = (LinearLayout)view.findViewById(R.id.layout_service_agreement);
        layoutServiceAgreement.setOnClickListener(this);
        layoutAboutUs = (LinearLayout)view.findViewById(R.id.layout_about_us);
        layoutAboutUs.setOnClickListener(this);
        layoutContactUs = (LinearLayout)view.findViewById(R.id.layout_contact_us);
        layoutContactUs.setOnClickListener(this);
        layoutPwdSetting = (LinearLayout)view.findViewById(R.id.layout_pwd_setting);
        layoutPwdSetting.setOnClickListener(this);
        layoutAppVersion = (LinearLayout)view.findViewById(R.id.layout_app_version);
        layoutAppVersion.setOnClickListener(this);
        layoutCheckToUpdate = (LinearLayout)view.findViewById(R.id.layout_check_to_update);
        layoutCheckToUpdate.setOnClickListener(this);
        btnLogout = (Button)view.findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(this);

        tvTelNumber = (TextView) view.findViewById(R.id.tv_telnumber);
        tvVersion = (TextView)view.findViewById(R.id.tv_version);
        // Set once when the view is created; it is not refreshed after an update check.
        tvVersion.setText(getVersionName());
    }

    /**
     * 利用getPackageManager().getPackageInfo，getVersionName()得到版本信息
     */
    private String getVersionName(){
        PackageManager packageManager  = getActivity().getPackageManager();
        PackageInfo packInfo = null;
        try {
            // Flag 0 asks for no optional package data; only versionName is read from the result.
            packInfo = packageManager.getPackageInfo(getActivity().getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionName;
    }

    @Override
    public void onClick(View v) {
        // Ids without a case here fall through the switch and do nothing.
        switch (v.getId()){
            case R.id.layout_service_agreement:
                startWebModule("agreement");
                break;
            case R.id.layout_about_us:
                startWebModule("aboutus");
                break;
            case R.id.layout_contact_us:
                // The number dialed is whatever text tv_telnumber currently shows, so changing
                // that text in the layout changes who is called.
                String telNumber = tvTelNumber.getText().toString();
                // ACTION_CALL places the call directly rather than opening the dialer, which on
                // Android requires the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNumber));
                startActivity(intent);
                break;
            case R.id.layout_pwd_setting:
                startWebModule("changepwd");
                break;
            case R.id.layout_check_to_update:
                // A new helper is created on every click; nothing is kept between checks.
                AppUpdateUtil updateUtil = new AppUpdateUtil(getActivity(),true);
                updateUtil.checkUpdate();
                break;
            case R.id.btn_logout:
                userLogout();
                break;
        }
    }

    /**
     * 启动框架模块
     */
    private void startWebModule(String id) {
        startFullScreenWebWindow("file:///android_asset/www/modules/about/" + id + ".html",
                BaseWebViewDelegate.class);
    }

    /**
     * 用户退出
     */
    private void userLogout(){
        // Clears every key in the "user_config" preferences, including the token that
        // BaseWebViewDelegate attaches to requests, so later calls go out unauthenticated.
        SharePreferenceUtil spUtil =new SharePreferenceUtil(getApplicationContext(),"user_config");
        spUtil.removeAllKey();

        // The login page is started before finishing, so the user lands on it and not on an empty
        // task.
        startFullScreenWebWindowWithTitle("file:///android_asset/www/modules/userlogin/index.html", "", BaseWebViewDelegate.class, "返回", "", 0, "用户登录", "");
        // Finishing the host activity keeps Back from returning to this logged-out screen.
        getActivity().finish();
    }
}
