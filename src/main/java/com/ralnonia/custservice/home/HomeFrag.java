/*
 * Home screen fragment for a merchant service app. Once created, it loads the user's bound
 * merchants from the server and shows the last one in the header. It also fills a drawer list with
 * every merchant and builds a grid of function tiles; which tiles appear depends on the merchant's
 * whitelist status and level. A tile tap goes through startModule, which either opens a web module
 * directly or runs up to two server checks first. checkUse checks the business rule for a product,
 * then checkApply checks the merchant's authentication status; the result is a web module, the
 * auth screen, a toast or a dialog. Shared state is arrShops (the server list), shopPos (the
 * selected index) and three in-flight flags, and HTTP results reach the views partly through the
 * Handler.
 */
package com.ralnonia.custservice.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ralnonia.custservice.GlobalConfig;
import com.ralnonia.custservice.R;
import com.ralnonia.custservice.delegate.BaseWebViewDelegate;
import com.ralnonia.custservice.home.adapter.GridViewAdapter;
import com.ralnonia.custservice.home.adapter.PosAdapter;
import com.ralnonia.custservice.home.adapter.ShopAdapter;
import com.ralnonia.custservice.logger.MyLogger;
import com.ralnonia.custservice.main.CustServiceFrag;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;
import com.ralnonia.custservice.utils.DataUtil;
import com.ralnonia.custservice.utils.HttpUtil;
import com.ralnonia.custservice.utils.MapUtil;
import com.ralnonia.custservice.utils.SharePreferenceUtil;
import com.ralnonia.custservice.widget.sildingdrawer.MultiDirectionSlidingDrawer;
import com.ralnonia.material.app.Dialog;
import com.ralnonia.material.app.DialogFragment;
import com.ralnonia.material.app.SimpleDialog;
import com.ralnonia.material.drawable.NavButtonDrawable;
import com.ralnonia.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is its own click listener for the header buttons and its own item listener for the
 * function grid; both dispatch on view id or grid position.
 */
public class HomeFrag extends CustServiceFrag implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Root inflated in onCreateView. init looks up every child view from it, so it must be set
     * before init runs.
     */
    private View view;

    private TextView tvMarchId;
    private TextView tvMarchName;
    private TextView tvContact;
    private TextView tvApplyTotal;
    private TextView tvApplySuccess;
    private TextView tvCanApplyCount;
    private TextView tvMarchBindDate;
    private ImageButton ibAdd;
    private ImageButton ibMsg;
    private ListView lvShops;// 店铺列表
    private ListView lvPos;
    private SnackBar mSnackBar;// 消息提示
    private MultiDirectionSlidingDrawer mDrawer;

    /**
     * Codes matched against msg.what in handler. GET_MSG is also passed with handler to
     * HomeBiz.getUnreadMsg in onResume.
     */
    private final int NO_BIND = 0;
    private final int BIND_LAST = 1;
    private final int GET_T0_COUNT = 2;
    private final int INIT_MENU = 3;
    private final int TOAST_MSG = 4;
    private final int GET_MSG = 5;

    private RelativeLayout rl_list;
    private ImageView ivList;
    private NavButtonDrawable drawable;
    private DrawerLayout drawerLayout;
    private GridView gvHome;

    private GridViewAdapter adapter;
    private ShopAdapter shopAdapter;
    private PosAdapter posAdapter;

    private LinearLayout ll_sliding;
    private LinearLayout ll_terminal;
    private LinearLayout ll_apply;

    private LinearLayout ll_query;

    /**
     * Merchant list parsed from the "merchs" string of the merchant-info response. It is null
     * until the first successful load, which is why onClick checks it before shopAdd. Other
     * methods index into it directly.
     */
    private JSONArray arrShops;

    /**
     * Terminal list of the merchant currently shown, replaced on each bindLast call.
     */
    private JSONArray arrPos;

    /**
     * Index into arrShops of the selected merchant, read by saveCurrentShop and checkUse. Drawer
     * taps set it, and after a load with more than one shop it becomes the last index (three shops
     * gives 2). With one shop it keeps 0, which is also the last index.
     */
    private int shopPos = 0;

    private Boolean blSearch = false;

    /**
     * blT0, blD0 and blD1 are true while a business-rule request for the matching product title is
     * pending, so checkUse ignores repeat taps. Each result path of that request sets them back to
     * false.
     */
    private Boolean blT0 = false;

    private Boolean blD0 = false;

    private Boolean blD1 = false;

    /**
     * Tagged with CustServiceFrag's simple name and "dev_user"; getMerchInfo logs the request URL
     * through it.
     */
    private MyLogger logger = MyLogger.initLogger(
            CustServiceFrag.class.getSimpleName(), "dev_user");

    /**
     * The progress dialog stays up until getMerchInfo's outcome hides it: after a one-second delay
     * in bindLast, at once for an empty list, or on error.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Views already exist here because onCreateView ran first, so the callbacks of the
        // merchant request can write to them.
        super.onActivityCreated(savedInstanceState);
        showProgressDialog("正在获取店铺信息...", false);
        getMerchInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        view = inflater.inflate(R.layout.home_fragment, container, false);
        // init must run before the view is returned so that every view field is non-null for the
        // handler and HTTP callbacks.
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asked again on each resume; the GET_MSG code lets the handler switch the notice button
        // to its unread background.
        HomeBiz.getInstance().getUnreadMsg(getApplicationContext(), handler,
                GET_MSG);
        SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(
                getApplicationContext(), "user_config");
        // The binding flow leaves "isBindBack" as "1" in user_config when it returns here.
        String flag = userConfigUtil.loadStringSharedPreference("isBindBack");
        // 绑定页面返回
        if ("1".equals(flag)) {
            // The flag is reset before reloading, so one return from binding triggers exactly one
            // reload and later resumes skip it.
            userConfigUtil.saveSharedPreferences("isBindBack", "0");
            getMerchInfo();
        }

    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this fragment.
     * Messages posted here from HTTP callbacks update views on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // msg.obj is one merchant JSONObject, sent either after loading (the last merchant) or
            // from a drawer tap (the tapped merchant).
            case BIND_LAST:
                // 有绑定过商户
                bindLast((JSONObject) msg.obj);
                break;
            // Queued by getMerchInfo right after BIND_LAST, so the header and grid are filled
            // before the drawer list.
            case INIT_MENU:
                // 初始化侧滑栏
                initShopMenu();
                break;
            case TOAST_MSG:
                // When getState() returns 1 the bar is dismissed and this message's text is
                // dropped; otherwise the text is shown in the multi-line style.
                if (mSnackBar.getState() == 1) {
                    mSnackBar.dismiss();
                    return;
                }
                mSnackBar.applyStyle(R.style.SnackBarMultiLine)
                        .text(msg.obj.toString()).show(getActivity());
                break;
            case GET_MSG:
                // Marks unread notices; tapping the button in onClick restores the no-message
                // background.
                ibMsg.setBackgroundResource(R.drawable.main_iconmsg_background);
                break;
            default:
                break;
            }
        }
    };

    /**
     * 绑定店铺显示
     */
    private void bindLast(JSONObject jObj) {
        // Fills the header from one merchant object and rebuilds the grid for its whitelist status
        // and level. Any getString on a missing key throws and skips the remaining fields.
        Log.e("bindlast", jObj.optString("merch_id"));
        String whiteStatus = "";
        String merchLevel = "";
        // The calls that can throw are the getString and getJSONArray reads up to white_status, so
        // on any exception whiteStatus is still "" when the catch runs.
        try {
            tvMarchId.setText(jObj.getString("merch_id"));
            tvMarchName.setText(jObj.getString("merch_name"));
            tvContact.setText(jObj.getString("contact"));
            arrPos = jObj.getJSONArray("term_list");
            whiteStatus = jObj.getString("white_status");

            // optString returns the null fallback only when merch_level is absent, so a missing
            // level is treated as "A"; when the key is present, getString cannot fail.
            if (jObj.optString("merch_level", null) == null) {
                merchLevel = "A";
            }
            else {
                merchLevel = jObj.getString("merch_level");
            }

            // Only white_status "01" counts as whitelisted. For example, "01" with level "B" gives
            // five tiles, while any other status gives the two base tiles.
            initGridView("01".equals(whiteStatus), merchLevel);
            // The dialog is hidden one second later through a new Handler on the current thread,
            // after the grid has been rebuilt.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    hideProgressDialog();
                }
            }, 1000);
        }
        catch (JSONException e) {
            // whiteStatus is still "" here, so this always builds the two base tiles and hides the
            // dialog at once.
            initGridView("02".equals(whiteStatus), merchLevel);
            e.printStackTrace();
            hideProgressDialog();
        }

    }

    /**
     * 初始化侧滑栏
     */
    private void initShopMenu() {
        // The drawer toggle appears only for more than one merchant; otherwise it keeps the
        // visibility set in the layout.
        if (arrShops.length() > 1) {
            rl_list.setVisibility(View.VISIBLE);
        }
        // The adapter is built from the whole arrShops array, so drawer position n is arrShops[n];
        // the drawer click relies on that.
        shopAdapter = new ShopAdapter(getApplicationContext(), arrShops);
        lvShops.setAdapter(shopAdapter);
        shopAdapter.notifyDataSetChanged();
    }

    /**
     * 根据用户商户等级进行gridView数据设置
     */
    private void initGridView(boolean isWhite, String merchLevel) {
        // Each tile is a map of funIcon, funName and resId. startModule switches on resId, so a
        // tile's resId must be one of the drawables handled there. Add calls use consecutive
        // indices, so each one appends.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // Base tiles present for every merchant: shop detail at position 0, transaction query at
        // 1.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("funIcon", "icon_shop_detail");
        map.put("funName", "店铺详情");
        map.put("resId", R.drawable.icon_shop_detail);
        list.add(0, map);

        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("funIcon", "icon_query");
        map1.put("funName", "交易查询");
        map1.put("resId", R.drawable.icon_query);
        list.add(1, map1);

        // Whitelisted tile counts: level A adds the 假日通 tile and the detail list (four tiles), B
        // adds 日结通, 假日通 and the list (five), C adds 日结通, 及时通, 假日通 and the list (six). Any other
        // level keeps the two base tiles.
        if (isWhite) {
            if ("A".equals(merchLevel)) {
                Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put("funIcon", "icon_d1");
                map2.put("funName", "假日通");
                map2.put("resId", R.drawable.icon_d1);
                list.add(2, map2);

                Map<String, Object> map3 = new HashMap<String, Object>();
                map3.put("funIcon", "icon_sqmx");
                map3.put("funName", "申请明细");
                map3.put("resId", R.drawable.icon_sqmx);
                list.add(3, map3);
            }
            else if ("B".equals(merchLevel)) {
                Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put("funIcon", "icon_t0_apply");
                map2.put("funName", "日结通");
                map2.put("resId", R.drawable.icon_t0_apply);
                list.add(2, map2);

                Map<String, Object> map3 = new HashMap<String, Object>();
                map3.put("funIcon", "icon_d1");
                map3.put("funName", "假日通");
                map3.put("resId", R.drawable.icon_d1);
                list.add(3, map3);

                Map<String, Object> map4 = new HashMap<String, Object>();
                map4.put("funIcon", "icon_sqmx");
                map4.put("funName", "申请明细");
                map4.put("resId", R.drawable.icon_sqmx);
                list.add(4, map4);
            }
            else if ("C".equals(merchLevel)) {
                Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put("funIcon", "icon_t0_apply");
                map2.put("funName", "日结通");
                map2.put("resId", R.drawable.icon_t0_apply);
                list.add(2, map2);

                Map<String, Object> map3 = new HashMap<String, Object>();
                map3.put("funIcon", "icon_d0");
                map3.put("funName", "及时通");
                map3.put("resId", R.drawable.icon_d0);
                list.add(3, map3);

                Map<String, Object> map4 = new HashMap<String, Object>();
                map4.put("funIcon", "icon_d1");
                map4.put("funName", "假日通");
                map4.put("resId", R.drawable.icon_d1);
                list.add(4, map4);

                Map<String, Object> map5 = new HashMap<String, Object>();
                map5.put("funIcon", "icon_sqmx");
                map5.put("funName", "申请明细");
                map5.put("resId", R.drawable.icon_sqmx);
                list.add(5, map5);
            }
        }

        // A new adapter replaces the old one on each bind, so switching merchants fully rebuilds
        // the grid. Setting the listener again keeps this fragment handling taps.
        adapter = new GridViewAdapter(getApplicationContext(), list);
        gvHome.setAdapter(adapter);
        gvHome.setOnItemClickListener(this);
    }

    /**
     * 界面初始化
     */
    private void init() {
        // Looks up every view from the inflated root and wires the listeners. The shop list and
        // menu button listeners use drawerLayout, which is assigned further down; that works
        // because they only run on later taps.
        mSnackBar = (SnackBar) view.findViewById(R.id.main_sn);

        tvMarchId = (TextView) view.findViewById(R.id.tv_march_id);
        tvMarchName = (TextView) view.findViewById(R.id.tv_march_name);
        tvContact = (TextView) view.findViewById(R.id.tv_contact);

        ibAdd = (ImageButton) view.findViewById(R.id.ib_add);
        ibAdd.setOnClickListener(this);

        ibMsg = (ImageButton) view.findViewById(R.id.ib_msg);
        ibMsg.setOnClickListener(this);

        lvShops = (ListView) view.findViewById(R.id.lv_shops);
        // A drawer tap makes the tapped merchant current: it updates shopPos for later saves and
        // rule checks, re-renders the header and grid through BIND_LAST, and closes the drawer.
        lvShops.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                shopPos = position;
                // do bind
                JSONObject jObj = (JSONObject) shopAdapter.getItem(position);
                // Goes through the handler rather than calling bindLast directly, so rendering
                // happens on a later pass of the handler's message loop.
                handler.sendMessage(handler.obtainMessage(BIND_LAST, jObj));
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        ll_terminal = (LinearLayout) view.findViewById(R.id.ll_terminal);
        ll_terminal.setOnClickListener(this);

        ll_query = (LinearLayout) view.findViewById(R.id.ll_query);
        ll_query.setOnClickListener(this);

        ll_apply = (LinearLayout) view.findViewById(R.id.ll_apply);
        ll_apply.setOnClickListener(this);

        rl_list = (RelativeLayout) view.findViewById(R.id.rl_list);
        rl_list.setOnClickListener(this);

        ivList = (ImageView) view.findViewById(R.id.iv_list);
        Resources resources = getResources();
        // The menu icon drawable has a white stroke and is animated from the drawer slide offset
        // below.
        drawable = new NavButtonDrawable(resources);
        drawable.setStrokeColor(resources.getColor(com.ralnonia.custservice.R.color.white));
        ivList.setImageDrawable(drawable);

        ivList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu icon toggles the start-side drawer: it closes it if any part is
                // visible, otherwise opens it.
                if (drawerLayout.isDrawerVisible(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Flip changes only near the ends: an offset of 0.995 or more flips the icon and
                // 0.005 or less unflips it. An offset like 0.5 keeps the last flip state and only
                // updates the drawing parameter.
                if (slideOffset >= 0.995) {
                    drawable.setFlip(true);
                } else if (slideOffset <= 0.005) {
                    drawable.setFlip(false);
                }
                drawable.setParameter(slideOffset);
            }
        });

        gvHome = (GridView) view.findViewById(R.id.gv_home);
    }

    /**
     * 获取绑定商户信息
     */
    private void getMerchInfo() {
        // Loads the user's bound merchants using the token saved in user_config. The request is
        // posted to the main looper, so it starts on the main thread even when called from
        // elsewhere.
        final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(
                getApplicationContext(), "user_config");
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.add("token", userConfigUtil
                        .loadStringSharedPreference("token"));
                // 存放的是String 类型
                params.put("params", "");
                logger.e("getMerchInfo>>params" + GlobalConfig.CUSTSERVICE_MERCHINFO);
                String url = GlobalConfig.CUSTSERVICE_MERCHINFO;
                HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {

                    @Deprecated
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String content) {
                        Log.e("getMerchInfo", "statusCode=" + statusCode);
                        try {
                            // The response nests JSON as strings: "result" is a string parsed
                            // again, and inside it "merchs" is a string parsed into the array.
                            JSONObject jObj = new JSONObject(content);
                            String code = jObj.getString("code");
                            if (DataUtil.CODE_SUCCESS.equals(code)) {
                                // 查询成功
                                String result = jObj.getString("result");
                                JSONObject jRes = new JSONObject(result);
                                String marchs = jRes.getString("merchs");
                                arrShops = new JSONArray(marchs);
                                // The last merchant in the array is shown first. BIND_LAST is
                                // queued before INIT_MENU, so the handler renders header and grid
                                // before filling the drawer list.
                                if (arrShops.length() != 0) {
                                    JSONObject jObjLast = arrShops
                                            .getJSONObject(arrShops.length() - 1);
                                    handler.sendMessage(handler.obtainMessage(
                                            BIND_LAST, jObjLast));
                                    handler.sendMessage(handler.obtainMessage(
                                            INIT_MENU, arrShops));

                                    // With three merchants, shopPos becomes 2 to match the
                                    // displayed last entry. With one, the default 0 already
                                    // matches.
                                    if (arrShops.length() > 1) {
                                        shopPos = arrShops.length() - 1;
                                    }
                                }
                                else {
                                    // An empty list leaves the header and grid unfilled; only the
                                    // progress dialog is closed.
                                    hideProgressDialog();
                                }
                            }
                            else {
                                // 查询失败
                                Toast.makeText(getApplicationContext(),
                                        "获取绑定商户失败，请稍后再试,程序将自动退出！",
                                        Toast.LENGTH_SHORT).show();
                                // A non-success code ends the hosting activity 1.5 seconds after
                                // the toast, giving the message time to show.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        getActivity().finish();
                                    }
                                }, 1500);
                                hideProgressDialog();
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "获取绑定商户失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                            hideProgressDialog();
                        }
                    }

                    @Deprecated
                    @Override
                    public void onFailure(int statusCode, Throwable error,
                            String content) {
                        // A network or HTTP failure leaves arrShops as it was, possibly null,
                        // which onClick checks before adding a merchant.
                        Toast.makeText(getApplicationContext(),
                                "获取绑定商户失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        hideProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * 保存当前所选商户
     */
    private void saveCurrentShop(String text) {
        // Persists the merchant at shopPos, including the full JSON, merch_id and org_id, and the
        // tapped function title to user_config for the modules opened next. If merch_id or org_id
        // is missing, the catch skips the rest, but the full "shop" JSON has already been saved.
        SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(
                getApplicationContext(), "user_config");
        try {
            userConfigUtil.saveSharedPreferences("shop", arrShops.get(shopPos)
                    .toString());
            userConfigUtil.saveSharedPreferences("merch_id",
                    (((JSONObject) arrShops.get(shopPos)).getString("merch_id")));
            userConfigUtil
                    .saveSharedPreferences(
                            "org_id",
                            (((JSONObject) arrShops.get(shopPos))
                                    .getString("org_id")));
            // 当前业务类型
            if ("日结通".equals(text)) {
                userConfigUtil.saveSharedPreferences("business_type", "T0");
            }
            else if ("假日通".equals(text)) {
                userConfigUtil.saveSharedPreferences("business_type", "D1");
            }
            else if ("及时通".equals(text)) {
                userConfigUtil.saveSharedPreferences("business_type", "D0");
            }

            // Always stored, so an empty title overwrites the previous one.
            userConfigUtil.saveSharedPreferences("business_title", text);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增商户
     */
    private void shopAdd() {
        // 最多绑定3家商户
        if (arrShops.length() == 3) {
            // The limit is checked as exactly three; below that, the auth status of the last
            // merchant is checked before binding is allowed.
            Toast.makeText(getApplicationContext(), "已达到最大商户绑定限额！",
                    Toast.LENGTH_SHORT).show();
        }
        else {
            // Asks the server for the auth status of the last merchant in arrShops. Binding
            // another merchant opens only when that merchant is neither incomplete ("00"/"04") nor
            // under review ("01").
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(
                            getApplicationContext(), "user_config");
                    RequestParams params = new RequestParams();
                    // 存放的是json 类型
                    JSONObject jsObj = new JSONObject();
                    try {
                        // If the list is empty, pos is -1 and getJSONObject throws. The exception
                        // is caught, so the request goes out with an empty JSON object.
                        int pos = arrShops.length() - 1;
                        String merch_id = arrShops.getJSONObject(pos)
                                .getString("merch_id");
                        jsObj.put("merch_id", merch_id);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    params.add("token", userConfigUtil
                            .loadStringSharedPreference("token"));
                    // 存放的是String 类型
                    params.put("params", jsObj.toString());
                    Log.e("params", params.toString());
                    String url = GlobalConfig.CUSTSERVICE_MERCH_REAL;
                    HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {

                        @Deprecated
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                String content) {
                            try {
                                JSONObject jObj = new JSONObject(content);
                                Log.e("content", content);
                                Log.e("CUSTSERVICE_MERCH_REAL", content);
                                String code = jObj.getString("code");
                                if (DataUtil.CODE_SUCCESS.equals(code)) {
                                    // 查询成功
                                    String result = jObj.getString("result");
                                    JSONObject jRes = new JSONObject(result);

                                    String status = jRes.getString("status");

                                    // For "00"/"04" and "01" the toast names the last merchant by
                                    // merch_name, the same merchant whose status was queried.
                                    if ("00".equals(status)
                                            || "04".equals(status)) {
                                        // 待完善信息
                                        String message = arrShops
                                                .getJSONObject(
                                                        arrShops.length() - 1)
                                                .getString("merch_name")
                                                + ":尚未完善信息，请先完善！";
                                        Toast.makeText(getApplicationContext(),
                                                message, Toast.LENGTH_SHORT)
                                                .show();

                                    }
                                    else if ("01".equals(status)) {
                                        String message = arrShops
                                                .getJSONObject(
                                                        arrShops.length() - 1)
                                                .getString("merch_name")
                                                + ":正在审核，请耐心等待！";
                                        Toast.makeText(getApplicationContext(),
                                                message, Toast.LENGTH_SHORT)
                                                .show();

                                    }
                                    else {
                                        // 其他状态：可添加
                                        Intent intent = new Intent(
                                                getApplicationContext(),
                                                BindShopAct.class);
                                        // flag "1" and the legal-person string from getNeedMsg are
                                        // the extras the binding screen receives.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("flag", "1");
                                        //存放身份证信息供验证
                                        bundle.putString("msg",
                                                getNeedMsg());
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        // Called right after startActivity so that the scale-in
                                        // and fade-out animation applies to this transition.
                                        getActivity().overridePendingTransition(
                                                R.anim.anim_scale_in,
                                                R.anim.abc_fade_out);

                                    }
                                }
                                else {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            "获取用户信息失败，请稍后再试！",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Deprecated
                        @Override
                        public void onFailure(Throwable error, String content) {
                            Toast.makeText(getApplicationContext(),
                                    "获取用户信息失败，请稍后再试！", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            });
        }
    }

    /**
     * 获取特殊验证信息
     *
     * @return 法人姓名&法人身份证号
     */
    private String getNeedMsg() {
        JSONObject jObj;
        String result;
        try {
            jObj = arrShops.getJSONObject(0);
            result = jObj.getString("legal_person") +
                    "&" +
                    jObj.getString("legal_person_id");
        }
        catch (JSONException e) {
            e.printStackTrace();
            result = "&";
        }
        return result;
    }

    /**
     * 校验商户认证状态后启动模块
     */
    private void checkApply(final String moduleName, final String text) {
        // Saving first makes the merch_id read from user_config below belong to the merchant at
        // shopPos, not an older selection.
        saveCurrentShop(text);
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Posts the auth-status check to the main looper. The callback picks among the
                // auth screen, the web module, a toast or the bank dialog, depending on status and
                // bank_code.
                final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(
                        getApplicationContext(), "user_config");
                RequestParams params = new RequestParams();
                // 存放的是json 类型
                JSONObject jsObj = new JSONObject();
                try {

                    jsObj.put("merch_id", userConfigUtil
                            .loadStringSharedPreference("merch_id"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                params.add("token", userConfigUtil
                        .loadStringSharedPreference("token"));
                // 存放的是String 类型
                params.put("params", jsObj.toString());
                Log.e("params", params.toString());
                String url = GlobalConfig.CUSTSERVICE_MERCH_REAL;
                HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {

                    @Deprecated
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String content) {
                        try {
                            JSONObject jObj = new JSONObject(content);
                            Log.e("content---", content);
                            Log.e("CUSTSERVICE_MERCH_REAL", content);
                            String code = jObj.getString("code");
                            if (DataUtil.CODE_SUCCESS.equals(code)) {
                                // 查询成功
                                String result = jObj.getString("result");
                                JSONObject jRes = new JSONObject(result);

                                String status = jRes.getString("status");
                                // bank_code is read before any branch, so a response without it
                                // throws, is caught, and shows nothing to the user.
                                String bankState = jRes.getString("bank_code");
                                String message = "";
                                if (jRes.has("message")) {
                                    message = jRes.getString("message");
                                }
                                // Every returned status is stored as auth_status, even ones that
                                // match no branch below.
                                userConfigUtil.saveSharedPreferences(
                                        "auth_status", status);
                                // Incomplete information opens MerchAuthAct. "authed" is "NN" when
                                // the user has more than one merchant and "" otherwise, and the
                                // params JSON pairs the first merchant's legal-person data with
                                // the current merch_id.
                                if ("00".equals(status)
                                        || "04".equals(status)) {
                                    // 待完善信息
                                    Intent intent = new Intent(
                                            getApplicationContext(),
                                            MerchAuthAct.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("flag", "1");
                                    if (arrShops.length() > 1) {
                                        bundle.putString("authed", "NN");
                                    }
                                    else {
                                        bundle.putString("authed", "");
                                    }
                                    bundle.putString("state", status);
                                    bundle.putString("message", message);
                                    JSONObject j = new JSONObject();
                                    j.put("legal_person", arrShops
                                            .getJSONObject(0).getString(
                                                    "legal_person"));
                                    j.put("legal_person_id", arrShops
                                            .getJSONObject(0).getString(
                                                    "legal_person_id"));
                                    j.put("merch_id", userConfigUtil
                                            .loadStringSharedPreference("merch_id"));
                                    bundle.putString("params", j.toString());

                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    Toast.makeText(getApplicationContext(),
                                            "请完善用户信息！", Toast.LENGTH_LONG)
                                            .show();

                                }
                                else if ("01".equals(status)) {
                                    // These reset only the flag matching the title; shop detail
                                    // and other titles touch no flag.
                                    if ("日结通".equals(text)) {
                                        blT0 = false;
                                    }
                                    else if ("假日通".equals(text)) {
                                        blD1 = false;
                                    }
                                    else if ("及时通".equals(text)) {
                                        blD0 = false;
                                    }
                                    // 正在审核：商户信息模块
                                    if ("storeinfo".equals(moduleName)) {
                                        startWebModule(moduleName, BaseWebViewDelegate.class, text);
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(),
                                                "您的信息正在审核，请耐心等待！",
                                                Toast.LENGTH_LONG).show();
                                    }

                                }
                                else if ("03".equals(status)) {
                                    if ("日结通".equals(text)) {
                                        blT0 = false;
                                    }
                                    else if ("假日通".equals(text)) {
                                        blD1 = false;
                                    }
                                    else if ("及时通".equals(text)) {
                                        blD0 = false;
                                    }
                                    // 绑定开户行成功
                                    // 判断是否能提现
                                    if ("0000".equals(bankState)) {
                                        // 提现申请模块：web页面
                                        startWebModule(moduleName, BaseWebViewDelegate.class, text);
                                    }
                                    else {
                                        // 银行卡不支持提现
                                        Dialog.Builder builder = new SimpleDialog.Builder(
                                                R.style.SimpleDialogLight) {

                                            // build is overridden so the stock SimpleDialog gets
                                            // the picture-help content view and its ll_widget_help
                                            // background set.
                                            @Override
                                            public Dialog build(Context context) {
                                                final Dialog dialog = super
                                                        .build(context);

                                                ((LinearLayout) dialog
                                                        .findViewById(R.id.ll_widget_help))
                                                        .setBackgroundResource(R.drawable.widget_bank_support);

                                                return dialog;
                                            }
                                        };
                                        builder.contentView(R.layout.widget_pic_help_dialog);

                                        DialogFragment dialog = DialogFragment
                                                .newInstance(builder);
                                        // Shown through the fragment manager with no tag, so a
                                        // DialogFragment holds the dialog.
                                        dialog.show(getFragmentManager(), null);
                                    }

                                }
                            }
                            else {
                                // A non-success code clears the matching product flag and shows
                                // the failure toast; statuses other than 00, 01, 03 and 04 on
                                // success show nothing.
                                if ("日结通".equals(text)) {
                                    blT0 = false;
                                }
                                else if ("假日通".equals(text)) {
                                    blD1 = false;
                                }
                                else if ("及时通".equals(text)) {
                                    blD0 = false;
                                }
                                // 查询失败
                                Toast.makeText(getApplicationContext(),
                                        "获取用户信息失败，请稍后再试！", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Deprecated
                    @Override
                    public void onFailure(Throwable error, String content) {
                        // A network failure clears only the flag for this title before the toast.
                        if ("日结通".equals(text)) {
                            blT0 = false;
                        }
                        else if ("假日通".equals(text)) {
                            blD1 = false;
                        }
                        else if ("及时通".equals(text)) {
                            blD0 = false;
                        }
                        Toast.makeText(getApplicationContext(),
                                "获取用户信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 点击对应模块后,先判断，再启动模块
     */
    private void startModule(Map<String, Object> item) {
        // Dispatch is by the tile's drawable id from initGridView. Shop detail goes straight to
        // checkApply with no business-rule check, the three product tiles go through checkUse, and
        // query and application detail open their web modules without any server check.
        int resId = MapUtil.getInt(item, "resId");
        switch (resId) {
        case R.drawable.icon_shop_detail:
            // 店铺详情
            checkApply("storeinfo", "店铺详情");
            break;
        case R.drawable.icon_query:
            // 交易查询
            startWebModule("dealquery", BaseWebViewDelegate.class, "交易查询");
            // Saved with an empty title, which clears business_title but keeps the last
            // business_type.
            saveCurrentShop("");
            break;
        case R.drawable.icon_t0_apply:
            // 日结通
            checkUse("todayapply", "日结通");

            break;
        case R.drawable.icon_d0:
            // 及时通
            checkUse("todayapply", "及时通");
            break;
        case R.drawable.icon_d1:
            // 假日通
            checkUse("todayapply", "假日通");
            break;
        case R.drawable.icon_sqmx:
            // 申请明细
            saveCurrentShop("");
            startWebModule("applydetails", BaseWebViewDelegate.class, "申请明细");
            break;
        default:

            break;
        }
    }

    /**
     * 校验业务规则，对应业务请求进行中时不重复请求
     */
    private void checkUse(final String moduleName, final String text) {
        // The empty branches drop the tap while a request for that product is pending. Only a
        // title whose flag is false, or a title outside the three, reaches the request.
        if ("日结通".equals(text) && blT0 == true) {

        }
        else if ("假日通".equals(text) && blD1 == true) {

        }
        else if ("及时通".equals(text) && blD0 == true) {

        }
        else {
            // Posts the request to the main looper and sets this product's flag first. The type
            // sent is T0, D1 or D0, or "" for any other title.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    String type = "";
                    if ("日结通".equals(text)) {
                        blT0 = true;
                        type = "T0";
                    }
                    else if ("假日通".equals(text)) {
                        blD1 = true;
                        type = "D1";
                    }
                    else if ("及时通".equals(text)) {
                        blD0 = true;
                        type = "D0";
                    }
                    final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(
                            getApplicationContext(), "user_config");
                    RequestParams params = new RequestParams();
                    // 存放的是json 类型
                    JSONObject jsObj = new JSONObject();
                    try {

                        // merch_id comes from arrShops at shopPos, the drawer selection, not from
                        // user_config.
                        jsObj.put("merch_id", ((JSONObject) arrShops.get(shopPos))
                                .getString("merch_id"));
                        jsObj.put("business_type", type);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    params.add("token", userConfigUtil
                            .loadStringSharedPreference("token"));
                    // 存放的是String 类型
                    params.put("params", jsObj.toString());
                    Log.e("params", params.toString());
                    String url = GlobalConfig.APP_BUSINESS_RULE;
                    HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {

                        @Deprecated
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                String content) {
                            try {
                                JSONObject jObj = new JSONObject(content);
                                String code = jObj.getString("code");
                                if (DataUtil.CODE_SUCCESS.equals(code)) {
                                    // 查询成功
                                    String result = jObj.getString("result");
                                    JSONObject jRes = new JSONObject(result);

                                    // business_type "Y" in the result means the function is
                                    // available; any other value shows business_content, or the
                                    // default message when that key is absent.
                                    String status = jRes
                                            .getString("business_type");
                                    String message = "功能暂不可用，请联系客服！";
                                    if (jRes.has("business_content")) {
                                        message = jRes
                                                .getString("business_content");
                                    }
                                    if (status.equals("Y")) {
                                        // checkApply only saves and posts its request, so all
                                        // three flags are cleared right after, before the auth
                                        // result arrives.
                                        checkApply(moduleName, text);
                                        blT0 = false;
                                        blD0 = false;
                                        blD1 = false;
                                    }
                                    else {
                                        blT0 = false;
                                        blD0 = false;
                                        blD1 = false;
                                        mSnackBar
                                                .applyStyle(
                                                        R.style.SnackBarMultiLine)
                                                .text(message)
                                                .show(getActivity());
                                    }
                                }
                                else {
                                    // A non-success code clears only this title's flag, unlike the
                                    // success path and the catch, which clear all three.
                                    if ("日结通".equals(text)) {
                                        blT0 = false;
                                    }
                                    else if ("假日通".equals(text)) {
                                        blD1 = false;
                                    }
                                    else if ("及时通".equals(text)) {
                                        blD0 = false;
                                    }
                                    Toast.makeText(getApplicationContext(),
                                            "系统内部异常，请联系客服！",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e) {
                                // A parse error clears all three flags so that no product stays
                                // blocked.
                                e.printStackTrace();
                                blT0 = false;
                                blD0 = false;
                                blD1 = false;
                            }
                        }

                        @Deprecated
                        @Override
                        public void onFailure(Throwable error, String content) {
                            // Clears this title's flag so the user can tap again after the
                            // service-unavailable toast.
                            if ("日结通".equals(text)) {
                                blT0 = false;
                            }
                            else if ("假日通".equals(text)) {
                                blD1 = false;
                            }
                            else if ("及时通".equals(text)) {
                                blD0 = false;
                            }
                            Toast.makeText(getApplicationContext(),
                                    "当前服务不可用，请稍后再试！", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Header buttons: ib_add needs a loaded merchant list before shopAdd can index it, and
        // ib_msg marks notices as read before opening the notice module.
        switch (v.getId()) {
        case R.id.ib_add:
            // 新增绑定商户
            if (arrShops == null) {
                Toast.makeText(getApplicationContext(),
                        "获取绑定商户失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                break;
            }
            shopAdd();
            break;
        case R.id.ib_msg:
            // 系统公告
            ibMsg.setBackgroundResource(R.drawable.main_iconnomsg_background);
            startWebModule("affiche", BaseWebViewDelegate.class, "系统公告");
            break;

        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Grid items are the maps built in initGridView, so the cast matches what the adapter was
        // given.
        Map<String, Object> item = (Map<String, Object>) adapter
                .getItem(position);
        startModule(item);
    }

}
