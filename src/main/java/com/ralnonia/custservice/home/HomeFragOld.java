/*
 * Shows the merchant shops bound to the signed-in account, lets the user switch between them
 * through a side drawer, and sends taps on to binding, authentication and web modules. Each
 * network call reads a token from the "user_config" preferences, posts through HttpUtil, and hands
 * parsed JSON back through the handler field. The handler's messages fill the detail views
 * (bindLast), the drawer list (initShopMenu) and the counters (setT0Count). arrShops and shopPos
 * are shared state: the fetch fills arrShops and selects the last shop, drawer taps change
 * shopPos, and saveCurrentShop copies the selected shop into preferences before checkT0Apply reads
 * its merch_id back. init runs from onCreateView, before the fetch started in onActivityCreated,
 * so the handler always finds its views in place.
 */
package com.ralnonia.custservice.home;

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
import com.ralnonia.custservice.home.adapter.PosAdapter;
import com.ralnonia.custservice.home.adapter.ShopAdapter;
import com.ralnonia.custservice.main.CustServiceFrag;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;
import com.ralnonia.custservice.utils.DataUtil;
import com.ralnonia.custservice.utils.DateUtil;
import com.ralnonia.custservice.utils.HttpUtil;
import com.ralnonia.custservice.utils.SharePreferenceUtil;
import com.ralnonia.custservice.widget.sildingdrawer.MultiDirectionSlidingDrawer;
import com.ralnonia.material.drawable.NavButtonDrawable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is also the click listener for the add button, the three action rows and the
 * drawer toggle row; onClick tells them apart by view id.
 */
public class HomeFragOld extends CustServiceFrag implements View.OnClickListener
{
    /**
     * Root inflated in onCreateView; init looks up every child view from it.
     */
    private View              view;

    private ImageButton       ibAdd;

    private ImageView         ivList;

    /**
     * arrShops is null until the merchant fetch succeeds, and onClick uses that null to refuse
     * most actions; arrPos holds the terminal list of the shop currently shown.
     */
    private JSONArray         arrShops, arrPos;

    /**
     * Declared but not assigned anywhere in this class; the drawer actually driven here is
     * drawerLayout.
     */
    private MultiDirectionSlidingDrawer mDrawer;

    private RelativeLayout    rl_list;

    /**
     * ll_sliding and rl_list stay as laid out until initShopMenu makes them visible; ll_apply is
     * shown or hidden by bindLast from the shop's white_status.
     */
    private LinearLayout      ll_sliding, ll_terminal, ll_query, ll_apply;

    private ListView          lvShops, lvPos;

    /**
     * tvMarch* and tvContact show the selected shop; tvApply* and tvCanApplyCount show the counts
     * set by setT0Count.
     */
    private TextView          tvMarchId, tvMarchName, tvContact, tvMarchBindDate, tvApplyTotal, tvApplySuccess,
                              tvCanApplyCount;

    private ShopAdapter       shopAdapter;

    private PosAdapter        posAdapter;

    /**
     * Message codes for the handler below; a code it has no case for falls through to default and
     * is ignored.
     */
    private final int         NO_BIND      = 0;

    private final int         BIND_LAST    = 1;

    private final int         GET_T0_COUNT = 2;

    private final int         INIT_MENU       = 3;

    /**
     * 左上角的菜单图标绘制
     */
    private NavButtonDrawable drawable;

    /**
     * Assigned near the end of init, after the ivList click listener that uses it; that is fine
     * because the listener reads the field only when tapped.
     */
    private DrawerLayout        drawerLayout;

    private ImageButton         ibShopList;

    /**
     * Index into arrShops of the shop the user is working on; saveCurrentShop stores this entry,
     * so it must stay within arrShops' bounds.
     */
    private int shopPos = 0;

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that builds the
     * fragment; network callbacks post here instead of touching views themselves, and the
     * message's obj carries the JSON payload.
     */
    private Handler       handler         = new Handler()
                                          {
                                              public void handleMessage(Message msg)
                                              {
                                                  switch (msg.what)
                                                  {
                                                      case BIND_LAST:
                                                          // The cast relies on every BIND_LAST sender putting
                                                          // a JSONObject shop entry in obj.
                                                          bindLast((JSONObject)msg.obj);
                                                          break;
                                                      case GET_T0_COUNT:
                                                          setT0Count((JSONObject)msg.obj);
                                                          break;
                                                      case INIT_MENU:
                                                          // INIT_MENU ignores msg.obj and reads the arrShops
                                                          // field directly.
                                                          initShopMenu();
                                                          break;
                                                      default:
                                                          break;
                                                  }
                                              };
                                          };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The dialog is not cancellable; bindLast or one of getMerchInfo's failure paths must hide
        // it.
        showProgressDialog("正在获取店铺信息...", false);

        // Started here rather than in onCreateView so the view tree from init already exists when
        // results arrive.
        getMerchInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.home_dl_fragment, container, false);
        init();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // "isBindBack" acts as a one-shot flag: when it reads "1" it is reset to "0" and the shop
        // list is fetched again, so each setting causes one refresh on the next resume.
        SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(getApplicationContext(), "user_config");
        String flag = userConfigUtil.loadStringSharedPreference("isBindBack");
        if ("1".equals(flag))
        {
            userConfigUtil.saveSharedPreferences("isBindBack", "0");
            getMerchInfo();
        }
    }

    /**
     * Fetches the application counters for the account and passes the result object to setT0Count
     * via GET_T0_COUNT; a non-success code or bad JSON is only logged, and a transport failure
     * shows a toast.
     */
    private void getT0Info()
    {

        final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(getApplicationContext(), "user_config");
        // Posting to the main looper makes the request start on the UI thread even if this method
        // is called elsewhere.
        final Handler uiHandler = new Handler(Looper.getMainLooper());// 获取UI线程的handler
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {

                RequestParams params = new RequestParams();

                params.add("token", userConfigUtil.loadStringSharedPreference("token"));
                params.put("params", "");
                String url = GlobalConfig.CUSTSERVICE_USERINFO_COUNT;
                HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content)
                    {
                        Log.e("getMarchInfo", content);
                        JSONObject jObj;
                        try
                        {
                            jObj = new JSONObject(content);
                            String code = jObj.getString("code");
                            if (DataUtil.CODE_SUCCESS.equals(code))
                            {
                                // result arrives as a JSON string, so it is parsed a second time
                                // into its own object.
                                JSONObject result = new JSONObject(jObj.getString("result"));
                                handler.sendMessage(handler.obtainMessage(GET_T0_COUNT, result));
                            }
                        }
                        catch (JSONException e1)
                        {
                            e1.printStackTrace();
                        }

                    }

                    public void onFailure(int statusCode, Throwable error, String content)
                    {
                        Log.e("getT0Info", content);
                        Toast.makeText(getApplicationContext(), "获取T+0信息失败，请稍后再试！", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        });
    }

    /**
     * Loads the bound shops, shows the last one and builds the drawer list, or hides the progress
     * dialog with a toast on every failure path.
     */
    private void getMerchInfo()
    {

        final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(getApplicationContext(), "user_config");
        final Handler uiHandler = new Handler(Looper.getMainLooper());// 获取UI线程的handler
        uiHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                RequestParams params = new RequestParams();

                params.add("token", userConfigUtil.loadStringSharedPreference("token"));
                params.put("params", "");
                Log.e("getMerchInfo>>params", GlobalConfig.CUSTSERVICE_MERCHINFO);
                String url = GlobalConfig.CUSTSERVICE_MERCHINFO;
                HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content)
                    {
                        Log.e("getMerchInfo", "statusCode=" + statusCode);
                        JSONObject jObj;
                        try
                        {
                            jObj = new JSONObject(content);
                            String code = jObj.getString("code");
                            if (DataUtil.CODE_SUCCESS.equals(code))
                            {
                                String result = jObj.getString("result");
                                // The shop list is nested as a string under result.merchs, so two
                                // more parses are needed before arrShops is built.
                                String marchs = new JSONObject(result).getString("merchs");

                                arrShops = new JSONArray(marchs);

                                if (arrShops.length() != 0)
                                {
                                    // The last entry is treated as the default shop, so its
                                    // details are shown first.
                                    JSONObject jObjLast = arrShops.getJSONObject(arrShops.length() - 1);
                                    handler.sendMessage(handler.obtainMessage(BIND_LAST, jObjLast));// BIND_LAST
                                    // Queued after BIND_LAST on the same handler, so the details
                                    // are bound before the drawer list is built.
                                    handler.sendMessage(handler.obtainMessage(INIT_MENU, arrShops));

                                    // Example: with three shops BIND_LAST shows index 2 and
                                    // shopPos becomes 2; with one shop shopPos keeps its value,
                                    // which is 0 on first load and equals that shop's index.
                                    if (arrShops.length() > 1)
                                    {
                                        shopPos = arrShops.length() - 1;
                                    }
                                }
                                else
                                {
                                    // An empty list sends no BIND_LAST, so the dialog has to be
                                    // closed here instead.
                                    hideProgressDialog();
                                }
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "获取绑定商户失败，请稍后再试！", Toast.LENGTH_SHORT)
                                        .show();
                                hideProgressDialog();
                            }
                        }
                        catch (JSONException e1)
                        {
                            e1.printStackTrace();
                            Toast.makeText(getApplicationContext(), "获取绑定商户失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                            hideProgressDialog();
                        }

                    }

                    public void onFailure(int statusCode, Throwable error, String content)
                    {
                        Toast.makeText(getApplicationContext(), "获取绑定商户失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        hideProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * 初始化
     */
    private void init()
    {
        // The add button opens the binding flow through shopAdd.
        ibAdd = (ImageButton)view.findViewById(R.id.ib_add);
        ibAdd.setOnClickListener(this);

        tvMarchId = (TextView)view.findViewById(R.id.tv_march_id);
        tvMarchName = (TextView)view.findViewById(R.id.tv_march_name);
        tvContact = (TextView)view.findViewById(R.id.tv_contact);
        tvMarchBindDate = (TextView)view.findViewById(R.id.tv_march_binddate);

        tvApplyTotal = (TextView)view.findViewById(R.id.tv_apply_total);
        tvApplySuccess = (TextView)view.findViewById(R.id.tv_apply_success);
        tvCanApplyCount = (TextView)view.findViewById(R.id.tv_can_apply_total);
        lvShops = (ListView)view.findViewById(R.id.lv_shops);
        // Choosing a shop in the drawer makes it the current shop: shopPos is updated for
        // saveCurrentShop and its details are rebound through the handler.
        lvShops.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position is taken as an index into arrShops, because the adapter is built from
                // that same array in initShopMenu.
                shopPos = position;
                JSONObject jObj = (JSONObject)shopAdapter.getItem(position);
                handler.sendMessage(handler.obtainMessage(BIND_LAST, jObj));// BIND_LAST

                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        lvPos = (ListView)view.findViewById(R.id.lv_pos);
        ll_sliding = (LinearLayout)view.findViewById(R.id.ll_sliding);

        ll_terminal = (LinearLayout)view.findViewById(R.id.ll_terminal);
        ll_terminal.setOnClickListener(this);
        ll_query = (LinearLayout)view.findViewById(R.id.ll_query);
        ll_query.setOnClickListener(this);
        ll_apply = (LinearLayout)view.findViewById(R.id.ll_apply);
        ll_apply.setOnClickListener(this);

        rl_list = (RelativeLayout)view.findViewById(R.id.rl_list);
        rl_list.setOnClickListener(this);

        ivList = (ImageView)view.findViewById(R.id.iv_list);
        // The menu icon is a NavButtonDrawable whose shape follows the drawer's slide offset.
        Resources resources = getResources();
        drawable = new NavButtonDrawable(resources);
        drawable.setStrokeColor(resources.getColor(R.color.white));
        ivList.setImageDrawable(drawable);

        // Tapping the icon toggles the start-side drawer, the same toggle rl_list performs in
        // onClick.
        ivList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (drawerLayout.isDrawerVisible(Gravity.START))
                {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                else
                {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
        drawerLayout = (DrawerLayout)view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // The thresholds snap the flip state only near the ends of the slide, so it
                // changes once per full open or close and not while the drawer is moving mid-way.
                if (slideOffset >= .995)
                {
                    drawable.setFlip(true);
                }
                else if (slideOffset <= .005)
                {
                    drawable.setFlip(false);
                }
                // Called on every slide event, so the icon follows the drawer position
                // continuously.
                drawable.setParameter(slideOffset);
            }
        });

    }

    /**
     * Runs from INIT_MENU after arrShops is set; the list toggle row appears only when there are
     * at least two shops, since with one there is nothing to switch to.
     */
    private void initShopMenu()
    {
        ll_sliding.setVisibility(View.VISIBLE);
        if (arrShops.length() > 1)
        {
            rl_list.setVisibility(View.VISIBLE);
        }
        // A new adapter is built on each call, so a refetch replaces the old list instead of
        // adding to it.
        shopAdapter = new ShopAdapter(getApplicationContext(), arrShops);
        lvShops.setAdapter(shopAdapter);
        shopAdapter.notifyDataSetChanged();
    }

    /**
     * Dashes are removed before the value is passed to DateUtil with the "yy-MM-dd" pattern; if
     * the call throws, the placeholder "00-00 00:00" is returned, so the caller always gets text.
     */
    private String formatDate(String dateStr)
    {
        String result = "00-00 00:00";
        try
        {
            result = DateUtil.getDateToString(dateStr.replace("-", ""), "yy-MM-dd");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fills the detail views and terminal list from one shop entry and always hides the progress
     * dialog, on success or on a JSON error.
     */
    private void bindLast(JSONObject jObj)
    {
        Log.e("bindlast", jObj.optString("merch_id"));
        try
        {
            // getString throws when a key is absent, which jumps to the catch and leaves the later
            // views showing the previous shop's values.
            tvMarchId.setText(jObj.getString("merch_id"));
            tvMarchName.setText(jObj.getString("merch_name"));
            tvContact.setText(jObj.getString("contact"));
            tvMarchBindDate.setText("入网日期：" + formatDate(jObj.getString("insert_date")));

            // A new PosAdapter is set on each call, so switching shops replaces the terminal list.
            arrPos = jObj.getJSONArray("term_list");

            posAdapter = new PosAdapter(getApplicationContext(), arrPos);
            lvPos.setAdapter(posAdapter);

            String whiteStatus = jObj.getString("white_status");
            // A white_status of "02" hides the apply row; any other value, including an unexpected
            // one, shows it.
            if ("02".equals(whiteStatus))
            {
                ll_apply.setVisibility(View.GONE);
            }
            else
            {
                ll_apply.setVisibility(View.VISIBLE);
            }
            hideProgressDialog();
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
            hideProgressDialog();
        }
    }

    /**
     * Sets the three counters in order; a missing key stops at that point and leaves the remaining
     * counters unchanged.
     */
    protected void setT0Count(JSONObject jObj)
    {
        try
        {
            tvApplyTotal.setText(jObj.getString("apply_total"));
            tvApplySuccess.setText(jObj.getString("apply_success"));
            tvCanApplyCount.setText(jObj.getString("can_apply_total"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Until the shop fetch succeeds, only the drawer toggle works; every other action shows
        // the failure toast, which also keeps the handlers below from reading a null arrShops.
        if (arrShops == null && v.getId() != R.id.rl_list)
        {
            Toast.makeText(getApplicationContext(), "获取绑定商户失败，请稍后再试！", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId())
        {
            case R.id.rl_list:
                if (drawerLayout.isDrawerVisible(Gravity.START))
                {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                else
                {
                    drawerLayout.openDrawer(Gravity.START);
                }
                break;
            case R.id.ib_add:
                shopAdd();
                break;
            case R.id.ll_terminal:
                checkT0Apply("storeinfo", "店铺详情");
                break;
            case R.id.ll_query:
                // The web module opens before saveCurrentShop runs here, unlike checkT0Apply,
                // which saves first.
                startWebModule("dealquery", BaseWebViewDelegate.class, "交易查询");
                saveCurrentShop();
                break;
            case R.id.ll_apply:
                checkT0Apply("todayapply", "T+0申请");
                break;
            default:
                break;
        }
    }

    private void shopAdd()
    {
        // The limit is an exact match on three shops; below that, the last bound shop's review
        // status decides what happens next.
        if (arrShops.length() == 3)
        {
            Toast.makeText(getApplicationContext(), "已达到最大商户绑定限额！", Toast.LENGTH_SHORT).show();
        }
        else
        {
            final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(getApplicationContext(), "user_config");
            final Handler uiHandler = new Handler(Looper.getMainLooper());// 获取UI线程的handler
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    RequestParams params = new RequestParams();
                    JSONObject jsObj = new JSONObject();
                    try
                    {
                        // The status checked is that of the last shop in arrShops; with an empty
                        // array the index is -1, the lookup throws, and the request goes out with
                        // an empty params object.
                        int pos = arrShops.length() - 1;
                        String merch_id = arrShops.getJSONObject(pos).getString("merch_id");
                        jsObj.put("merch_id", merch_id);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    params.add("token", userConfigUtil.loadStringSharedPreference("token"));
                    params.put("params", jsObj.toString());
                    Log.e("params", params.toString());

                    String url = GlobalConfig.CUSTSERVICE_MERCH_REAL;
                    HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String content)
                        {
                            try
                            {
                                JSONObject jObj = new JSONObject(content);
                                Log.e("content", content);
                                Log.e("CUSTSERVICE_MERCH_REAL", content);
                                String code = jObj.getString("code");
                                if (DataUtil.CODE_SUCCESS.equals(code))
                                {
                                    String result = jObj.getString("result");
                                    String status = new JSONObject(result).getString("status");

                                    // Statuses "00" and "04" show the "information not completed"
                                    // toast, "01" shows the "under review" toast, and any other
                                    // status opens BindShopAct.
                                    if ("00".equals(status) || "04".equals(status))
                                    {
                                        String message = arrShops.getJSONObject(arrShops.length() - 1).getString("merch_name") + ":"
                                                + "尚未完善信息，请先完善！";
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                    }
                                    else if ("01".equals(status))
                                    {
                                        String message = arrShops.getJSONObject(arrShops.length() - 1).getString("merch_name") + ":"
                                                + "正在审核，请耐心等待！";
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        Intent intent = new Intent(getApplicationContext(), BindShopAct.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("flag", "1");
                                        // msg carries the first shop's legal person name and id
                                        // joined by "&", built by getNeedMsg.
                                        bundle.putString("msg", getNeedMsg());
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                }
                                else
                                {
                                    // A non-success code shows the same toast as a transport
                                    // failure.
                                    Toast.makeText(getApplicationContext(), "获取用户信息失败，请稍后再试！", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                        }

                        public void onFailure(Throwable error, String content)
                        {
                            Toast.makeText(getApplicationContext(), "获取用户信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Checks the current shop's authentication status, then either sends the user to MerchAuthAct
     * or opens the web module named by moduleName with title text.
     */
    private void checkT0Apply(final String moduleName, final String text)
    {
        // Must come first: the request below reads merch_id back from preferences, so saving makes
        // it the selected shop instead of a stale one.
        saveCurrentShop();
        final Handler uiHandler = new Handler(Looper.getMainLooper());// 获取UI线程的handler
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(getApplicationContext(), "user_config");
                RequestParams params = new RequestParams();
                JSONObject jsObj = new JSONObject();
                try
                {
                    jsObj.put("merch_id", userConfigUtil.loadStringSharedPreference("merch_id"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                params.add("token", userConfigUtil.loadStringSharedPreference("token"));
                params.put("params", jsObj.toString());
                Log.e("params", params.toString());

                String url = GlobalConfig.CUSTSERVICE_MERCH_REAL;
                HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content)
                    {
                        try
                        {
                            JSONObject jObj = new JSONObject(content);
                            Log.e("content", content);
                            Log.e("CUSTSERVICE_MERCH_REAL", content);
                            String code = jObj.getString("code");
                            if (DataUtil.CODE_SUCCESS.equals(code))
                            {
                                String result = jObj.getString("result");
                                String status = new JSONObject(result).getString("status");

                                // "00" and "04" go to authentication; any other status is saved as
                                // auth_status and the requested module opens.
                                if ("00".equals(status) || "04".equals(status))
                                {
                                    Intent intent = new Intent(getApplicationContext(), MerchAuthAct.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("flag", "1");
                                    // authed is "NN" when more than one shop is bound and an empty
                                    // string otherwise.
                                    if (arrShops.length() > 1)
                                    {
                                        bundle.putString("authed", "NN");
                                    }
                                    else
                                    {
                                        bundle.putString("authed", "");
                                    }
                                    bundle.putString("state", status);
                                    JSONObject j = new JSONObject();
                                    // Legal person fields always come from the first shop, while
                                    // merch_id is the currently selected one saved by
                                    // saveCurrentShop.
                                    j.put("legal_person", arrShops.getJSONObject(0).getString("legal_person"));
                                    j.put("legal_person_id", arrShops.getJSONObject(0).getString("legal_person_id"));
                                    j.put("merch_id", userConfigUtil.loadStringSharedPreference("merch_id"));
                                    bundle.putString("params", j.toString());
                                    intent.putExtras(bundle);
                                    startActivity(intent);

                                    // The toast is shown after startActivity, so it appears over
                                    // the authentication screen.
                                    Toast.makeText(getApplicationContext(), "请完善用户信息！", Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    // Saved before startWebModule so the module can read the
                                    // latest status from preferences.
                                    userConfigUtil.saveSharedPreferences("auth_status", status);
                                    startWebModule(moduleName, BaseWebViewDelegate.class, text);
                                }
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "获取用户信息失败，请稍后再试！", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                    }

                    public void onFailure(Throwable error, String content)
                    {
                        Toast.makeText(getApplicationContext(), "获取用户信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Example: a first shop with legal_person "A" and legal_person_id "B" gives "A&B"; if either
     * key is missing the fallback "&" is returned, so the separator is always present.
     */
    private String getNeedMsg()
    {

        String result = "&";
        try
        {
            JSONObject jObj = arrShops.getJSONObject(0);
            result = jObj.getString("legal_person") + "&" + jObj.getString("legal_person_id");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the shop at shopPos into preferences, both as its full JSON text under "shop" and as
     * its merch_id, for the modules opened afterwards.
     */
    private void saveCurrentShop()
    {
        SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(getApplicationContext(), "user_config");
        try
        {
            // get throws JSONException for an index out of range, so nothing is saved; if only
            // merch_id is missing, "shop" is already written but merch_id keeps its old value.
            userConfigUtil.saveSharedPreferences("shop", arrShops.get(shopPos).toString());
            userConfigUtil.saveSharedPreferences("merch_id", ((JSONObject)arrShops.get(shopPos)).getString("merch_id"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
