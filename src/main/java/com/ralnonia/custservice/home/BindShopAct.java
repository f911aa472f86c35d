package com.ralnonia.custservice.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ralnonia.custservice.GlobalConfig;
import com.ralnonia.custservice.R;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;
import com.ralnonia.custservice.utils.DataUtil;
import com.ralnonia.custservice.utils.DialogUtil;
import com.ralnonia.custservice.utils.HttpUtil;
import com.ralnonia.custservice.utils.SharePreferenceUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定商户：商户编号、法人姓名、法人身份证号
 * flag "0"：登录后尚无商户；flag "1"：新增商户，法人须与 msg（"法人姓名&法人身份证号"）一致
 */
public class BindShopAct extends Activity implements View.OnClickListener {

    private EditText etMerchId;
    private EditText etLegalPerson;
    private EditText etLegalPersonId;
    private Button btnSubmit;
    private Button btnBack;

    private String flag = "";
    private String msg = "";
    private DialogUtil dialogUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_shop_act);
        initView();
    }

    private void initView() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            flag = bundle.getString("flag", "");
            msg = bundle.getString("msg", "");
        }
        dialogUtil = new DialogUtil(this);
        etMerchId = (EditText) findViewById(R.id.et_merch_id);
        etLegalPerson = (EditText) findViewById(R.id.et_legal_person);
        etLegalPersonId = (EditText) findViewById(R.id.et_legal_person_id);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
        btnBack = (Button) findViewById(R.id.titlebar_btn);
        btnBack.setOnClickListener(this);
    }

    /**
     * 提交前检查输入
     */
    private void commit() {
        String merchId = etMerchId.getText().toString().trim();
        String legalPerson = etLegalPerson.getText().toString().trim();
        String legalPersonId = etLegalPersonId.getText().toString().trim();
        if ("".equals(merchId)) {
            Toast.makeText(getApplicationContext(), "请输入商户编号！", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(legalPerson)) {
            Toast.makeText(getApplicationContext(), "请输入法人姓名！", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(legalPersonId)) {
            Toast.makeText(getApplicationContext(), "请输入法人身份证号！", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("1".equals(flag)) {
            // 新增商户的法人须与已绑定商户的法人一致
            String[] need = (msg == null ? "" : msg).split("&", -1);
            String needName = need.length > 0 ? need[0] : "";
            String needId = need.length > 1 ? need[1] : "";
            if (!needName.equals(legalPerson) || !needId.equalsIgnoreCase(legalPersonId)) {
                Toast.makeText(getApplicationContext(), "法人信息与已绑定商户不一致，请核对！", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        bindShop(merchId, legalPerson, legalPersonId);
    }

    /**
     * 提交绑定商户信息
     */
    private void bindShop(final String merchId, final String legalPerson, final String legalPersonId) {
        dialogUtil.showProgressDialog("提交绑定商户信息...", false);
        SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(getApplicationContext(), "user_config");
        final JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("merch_id", merchId);
            jsObj.put("legal_person", legalPerson);
            jsObj.put("legal_person_id", legalPersonId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.add("token", userConfigUtil.loadStringSharedPreference("token"));
        params.put("params", jsObj.toString());
        HttpUtil.post(GlobalConfig.CUSTSERVICE_USERINFO_COUNT, params, new RYXAsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Log.e("bindShop", content);
                dialogUtil.hideProgressDialog();
                try {
                    JSONObject jObj = new JSONObject(content);
                    if (DataUtil.CODE_SUCCESS.equals(jObj.getString("code"))) {
                        Intent intent = new Intent(getApplicationContext(), MerchAuthAct.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("flag", flag);
                        bundle.putString("params", jsObj.toString());
                        bundle.putString("state", "00");
                        bundle.putString("authed", "1".equals(flag) ? "NN" : "");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), jObj.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "提交绑定商户信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, String content) {
                dialogUtil.hideProgressDialog();
                Toast.makeText(getApplicationContext(), "提交绑定商户信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                commit();
                break;
            case R.id.titlebar_btn:
                finish();
                break;
        }
    }
}
