/*
 * Runs the wallet recharge screen: it loads the recharge packages from the server into a list, and
 * a buy tap opens a payment menu whose choice arrives back as an EventBus PacketType. The buy tap
 * stores productId, the menu choice sets payType, and createOrder uses both to request an order
 * whose response is kept in orderInfo and handed to Alipay, WeChat or PayPal. Each payment result
 * (Alipay and PayPal through activity-result launchers, WeChat through a PayEvent) is passed to
 * submitRecharge with orderInfo.orderNo for server confirmation. The payment codes "1" Alipay, "2"
 * WeChat and "3" PayPal are used both as payType and as the payment argument of submitRecharge.
 */
package com.zendatec.sweetalk.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.TextUtil;

import payment.CheckPaymentRequest;
import payment.CreateRechargeRecordRequest;
import payment.RechargeDataRequest;
import payment.RechargeItem;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.wallet.alipay.AliPayActivity;
import com.zendatec.sweetalk.wallet.paypal.PaypalActivity;
import com.zendatec.sweetalk.widget.MenuEntity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import app.config.ApiUrls;

import toast.ToastUtils;

import app.callback.RequestCallback;

import menu.MenuSheet;

import java.util.ArrayList;

import userprofile.PacketType;
import userprofile.PayEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 充值页 钱包-充值
 */
public class RechargeActivity extends SlideActivity {
    private ASWTextView            protocolTextView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RechargeAdapter        adapter;

    /**
     * Only a RESULT_OK result for request code 9000 reaches onPayDone; every other result only
     * goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                onPayDone();
                return;
            }
        }
    }

    private void onPayDone() {
    }

    /**
     * Started by createOrder when payType is "1"; its result goes to onAlipayResult.
     */
    private ActivityResultLauncher<Intent> alipayLauncher;

    /**
     * Started by createOrder when payType is "3"; its result goes to onPaypalResult.
     */
    private ActivityResultLauncher<Intent> paypalLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        View mainView = findViewById(R.id.mainView);
        // Pads the root view by the system bar insets so the content sits clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // initView registers the result launchers, and registerForActivityResult must be called
        // before the activity reaches STARTED, so this call has to stay inside onCreate.
        initView();
        // The isRegistered check prevents a second register call on the same instance, which
        // EventBus rejects; onDestroy pairs with this by unregistering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        registerResultLaunchers();
        ASWTextView titleTextView = (ASWTextView) findViewById(R.id.middleTextView);
        titleTextView.setText(R.string.recharge);
        findViewById(R.id.backImageView).setOnClickListener(new   View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RechargeActivity.this.finish();
            }
        });
        initWidgets();
        setProtocolClickListener();
        // The loading overlay stays up until loadRechargeList gets a response with code 2000.
        showLoading(getString(R.string.loading));
        loadRechargeList();
    }

    protected void registerResultLaunchers() {
        alipayLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onAlipayResult(result));
        paypalLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPaypalResult(result));
    }

    /**
     * Needs orderInfo from a prior createOrder; without it there is no order number to confirm, so
     * the result is dropped.
     */
    private void onAlipayResult(ActivityResult result) {
        if (orderInfo == null) {
            return;
        }

        // -1 is the value of Activity.RESULT_OK, so this is the same success check onPaypalResult
        // makes.
        if (result.getResultCode() == -1) {
            if (result.getData() == null) {
                return;
            }
            // The "data" extra returned by the payment screen is sent as the orderId argument of
            // submitRecharge, with payment code "1".
            String data = result.getData().getStringExtra("data");
            if (TextUtils.isEmpty(data)) {
                return;
            }
            submitRecharge(data, orderInfo.orderNo, "1");
        }
    }

    /**
     * Same steps as onAlipayResult, but confirms with payment code "3".
     */
    private void onPaypalResult(ActivityResult result) {
        if (orderInfo == null) {
            return;
        }
        if (result.getResultCode() == RESULT_OK) {
            if (result.getData() == null) {
                return;
            }
            String data = result.getData().getStringExtra("data");
            if (TextUtils.isEmpty(data)) {
                return;
            }
            submitRecharge(data, orderInfo.orderNo, "3");
        }
    }

    private void initWidgets() {
        protocolTextView = (ASWTextView) findViewById(R.id.tv_recharge_protocal);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
    }

    /**
     * The adapter and layout manager are created only once a response with code 2000 arrives. A
     * non-2000 response and a network failure both issue the same request again, so the call
     * repeats until a 2000 response comes or the activity is destroyed.
     */
    private void loadRechargeList() {
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, new RechargeDataRequest()).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object context, ApiResponse apiResponse, boolean loadFromCache, String usedUrl) {
                // The callback gets the activity as context, and the destroyed check stops view
                // updates after the screen has closed.
                if (context instanceof RechargeActivity) {
                    RechargeActivity activity = ((RechargeActivity) context);
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    RechargeDataRequest response = (RechargeDataRequest) apiResponse;
                    if (null != response && 2000 == response.code) {
                        layoutManager =new LinearLayoutManager(RechargeActivity.this);
                        layoutManager.setOrientation(RecyclerView.VERTICAL);
                        recyclerView.setLayoutManager(layoutManager);
                        adapter = new RechargeAdapter(RechargeActivity.this);
                        recyclerView.setAdapter(adapter);
                        adapter.setItems(response.rechargeItems);
            activity.hideLoading();
                    }
                    else {
                        // 加载失败时重新请求
                        loadRechargeList();
                    }
                }
            }

            @Override
            public void onProgress(Object context, long current, long total, String usedUrl) {
            }

            @Override
            public void onFailure(Object context, boolean isTimeout, String safeMsg, String usedUrl) {
                if (context instanceof RechargeActivity) {
                    RechargeActivity activity = ((RechargeActivity) context);
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                        // On failure the overlay stays shown while the request is sent again.
                        loadRechargeList();
                }
            }
        });
    }

    // 充值套餐列表
    protected class RechargeAdapter extends RecyclerView.Adapter {
        /**
         * Starts empty so getItemCount returns 0 before the first setItems call.
         */
        private ArrayList<RechargeItem>
                items     = new ArrayList<>();
        private LayoutInflater inflater;
        private Context        context;
        /**
         * getItemViewType always returns this 0, so onBindViewHolder's case 0 applies to every row
         * and every holder is a RechargeViewHolder.
         */
        private final int viewType = 0;

        public RechargeAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public int getItemCount() {
            return items.size();
        }

        public int getItemViewType(int position) {
            return this.viewType;
        }

        public RechargeItem getItem(int position) {
            return items.get(position);
        }

        /**
         * Keeps the given list itself rather than a copy and redraws every row.
         */
        public void setItems(ArrayList<RechargeItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 0:
                    RechargeViewHolder rechargeViewHolder = (RechargeViewHolder) holder;
                    rechargeViewHolder.bindItem(this.getItem(position));
                    break;
            }
        }

        /**
         * Each row is inflated from item_recharge and the holder is also stored as the view's tag.
         */
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = this.inflater.inflate(R.layout.item_recharge,
                    parent, false);
            RechargeViewHolder holder = new RechargeViewHolder(convertView);
            convertView.setTag(holder);
            return holder;
        }

        public class RechargeViewHolder extends RecyclerView.ViewHolder {
            private RechargeItem item;
            private ASWButton buyButton;
            private ASWTextView constantTextView;
            private ASWTextView discountTextView;

            public RechargeViewHolder(View itemView) {
                super(itemView);
                this.constantTextView = (ASWTextView) itemView.findViewById(R.id.nameTV);
                this.discountTextView = (ASWTextView) itemView.findViewById(R.id.discountTV);
                this.buyButton = (ASWButton) itemView.findViewById(R.id.buyBtn);
                // The listener reads item when clicked, so after recycling it uses the item last
                // bound through bindItem, and the chosen itemId becomes the productId that
                // createOrder sends.
                this.buyButton.setOnClickListener(new   View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        productId = item.itemId;
                        showPayMenu();
                    }
                });
            }

            /**
             * For an item with count 100 and discount 20, the name shows " X 100" and the discount
             * line shows "(", the give string, " 20)". A discount of 0 or less uses INVISIBLE,
             * which keeps the row height the same.
             */
            public void bindItem(RechargeItem item) {
                this.item = item;
                this.buyButton.setText(item.money);
                this.constantTextView.setText(" X " + item.count);
                if (item.discount > 0) {
                    this.discountTextView.setVisibility(View.VISIBLE);
                    this.discountTextView.setText("(" + getResources().getString(R.string.give) + " " + item.discount + ")");
                }
                else {
                    this.discountTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }




    /** ================================ 【充值】============================================*/
    private void setProtocolClickListener() {
        // Opens the recharge rules page from ApiUrls in WebViewActivity.
        protocolTextView.setOnClickListener(new   View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RechargeActivity.this, WebViewActivity.class);
                intent.putExtra("url", ApiUrls.getMoneyRulesUrl());
                startActivity(intent);
            }
        });
    }

    // 选择的支付方式
    private String           payType  = "1";

    // 选择的商品的id
    private int              productId = 0;

    // 手机支付订单信息
    private CreateRechargeRecordRequest orderInfo;

    /**
     * Receives the payment menu choice. Only packets with minor 234, the id passed to
     * MenuSheet.show, are handled, and major 0, 1 and 2 match the order of the Alipay, WeChat and
     * PayPal entries in showPayMenu. Each sets payType before createOrder so the order request
     * carries that payment code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType packet) {
        if (packet == null)
            return;
        if (isActivityDestroyed())
            return;
        if (packet.minor == 234) {
            if (packet.major == 0) {
                payType = "1";
                //支付宝充值
                createOrder();
            }
            else if (packet.major == 1) {
                payType = "2";
                //微信充值
                createOrder();
            }
            else if (packet.major == 2) {
                payType = "3";
                //通用支付充值
                createOrder();
            }
            return;
        }
    }

    /**
     * WeChat reports its outcome through a PayEvent of type 2 rather than an activity result. Its
     * data, along with the order number from orderInfo, is confirmed with payment code "2".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payEventBus(PayEvent payEvent) {
        if (payEvent == null) {
            return;
        }
        if (payEvent.type == 2) {
            if (TextUtils.isEmpty(payEvent.data) || orderInfo == null) {
                return;
            }
            submitRecharge(payEvent.data, orderInfo.orderNo, "2");
        }
    }

    /**
     * Asks the server to check a payment by order number, payment code and the payment-side id. On
     * code 2000 it posts PacketType(29, amount) carrying the confirmed money, converted by
     * TextUtil.toIntOrZero, and shows a success toast; any other response shows its dialog text if
     * present. A failed request only hides the overlay.
     */
    private void submitRecharge(String orderId, String orderNo, final String payment) {
        showLoading(getString(R.string.loading));
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, new CheckPaymentRequest(orderNo, payment, orderId)).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object context, ApiResponse apiResponse, boolean loadFromCache, String usedUrl) {
                if (context instanceof RechargeActivity) {
                    RechargeActivity activity = ((RechargeActivity) context);
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    CheckPaymentRequest response = (CheckPaymentRequest) apiResponse;
                    if (null != response && 2000 == response.code) {
                        EventBus.getDefault().post(new PacketType(29, TextUtil.toIntOrZero(response.money)));
                        ToastUtils.showSuccess(activity, R.string.recharge_success);
                    }
                    else if (response != null) {
                        String msg = response.dialog;
                        if (msg != null) {
                            ToastUtils.show(activity, msg);
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object context, long current, long total, String usedUrl) {
            }

            @Override
            public void onFailure(Object context, boolean isTimeout, String safeMsg, String usedUrl) {
                if (context instanceof RechargeActivity) {
                    RechargeActivity activity = ((RechargeActivity) context);
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                }
            }
        });
    }

    private static final int PAY_REQUEST_CODE = 9000;

    /**
     * If APP.channelName equals "GooglePlay" ignoring case, payType becomes "6" and the menu is
     * not shown. Otherwise a three-entry menu is shown under id 234.
     */
    private void showPayMenu() {
        if (APP.channelName != null) {
            if (APP.channelName.equalsIgnoreCase("GooglePlay")) {
                payType = "6";
                //google-IAP
                this.onPayDone();
                return;
            }
        }
        ArrayList<MenuEntity> ms = new ArrayList<>();
        {
            MenuEntity mt = new MenuEntity();
            mt.textColor = ContextCompat.getColor(this, R.color.TextColor);
            mt.text = getString(R.string.alipay);
            ms.add(mt);
        }
        {
            MenuEntity mt = new MenuEntity();
            mt.textColor = ContextCompat.getColor(this, R.color.TextColor);
            mt.text = getString(R.string.wechat);
            ms.add(mt);
        }
        {
            MenuEntity mt = new MenuEntity();
            mt.textColor = ContextCompat.getColor(this, R.color.TextColor);
            mt.text = getString(R.string.paypal) + "/" + getString(R.string.credit_card);
            ms.add(mt);
        }
        MenuSheet.show(this, 234, ms);
    }

    /** * 【充值】调用创建订单接口 (2000 success)*/
    private void createOrder() {
        showLoading(getString(R.string.loading));

        // productId is sent as a decimal string, e.g. 12 becomes "12".
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, new CreateRechargeRecordRequest(payType, productId + "")).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object context, ApiResponse apiResponse, boolean loadFromCache, String usedUrl) {
                if (context instanceof RechargeActivity) {
                    RechargeActivity activity = ((RechargeActivity) context);
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    // orderInfo keeps the latest response whatever its code, so later result
                    // handlers use the order number from the most recent createOrder call.
                    orderInfo = (CreateRechargeRecordRequest) apiResponse;
                    if (null != orderInfo && 2000 == orderInfo.code) {
                        if ("2".equals(payType)) {
                            // 微信支付
                            IWXAPI api = APP.createWeChatApi(activity, orderInfo.seller);
                            // A null api is handled as WeChat not being installed, and no payment
                            // request is sent.
                            if (api == null) {
                                ToastUtils.showError(RechargeActivity.this, R.string.weixin_app_not_install);
                                return;
                            }
                            // The server's seller value serves as the WeChat app id for
                            // registerApp, for APP.weChatAppId and for PayReq.appId.
                            api.registerApp(orderInfo.seller);
                            APP.weChatAppId = orderInfo.seller;
                            // Every PayReq field is filled from the order response except
                            // packageValue, which is the fixed "Sign=WXPay".
                            PayReq payRequeust = new PayReq();
                            payRequeust.appId = orderInfo.seller;
                            payRequeust.partnerId = orderInfo.partner;
                            payRequeust.prepayId = orderInfo.prepayId;
                            payRequeust.packageValue = "Sign=WXPay";
                            payRequeust.nonceStr = orderInfo.random;
                            // Appending "" turns timestamp2 into the string that PayReq.timeStamp
                            // holds.
                            payRequeust.timeStamp = orderInfo.timestamp2 + "";// 微信特殊处理
                            payRequeust.sign = orderInfo.sign;
                            api.sendReq(payRequeust);
                        }
                        else
                            if ("1".equals(payType)) {
                                //alipay
                                Intent intent = new Intent(activity, AliPayActivity.class);
                                // The Alipay screen gets the order string from the response and
                                // returns its own "data" extra to onAlipayResult.
                                intent.putExtra("data", orderInfo.data);
                                alipayLauncher.launch(intent);
                            }
                            else
                                if ("3".equals(payType)) {
                                    // 通用支付
                                    Intent intent = new Intent(activity, PaypalActivity.class);
                                    // The PayPal screen gets the signature, order number and
                                    // prepay id from the same order response.
                                    intent.putExtra("sign", orderInfo.sign);
                                    intent.putExtra("order_no", orderInfo.orderNo);
                                    intent.putExtra("prepay_id", orderInfo.prepayId);
                                    paypalLauncher.launch(intent);
                                    // UPSIDE_DOWN_CAKE is API 34, so the transition override is
                                    // only called on older releases.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                        RechargeActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                                        //去掉默认出现的Activity切换动画
                                    }
                                }
                                else {
                                    if("6".equals(payType)){
                                        //IAP-google支付

                                    }
                                }
                    }
                    else
                        if (null != orderInfo && null != orderInfo.dialog) {
                            ToastUtils.show(activity, orderInfo.dialog);
                        }
                }
            }

            @Override
            public void onProgress(Object context, long current, long total, String usedUrl) {

            }

            // Failure only hides the overlay; orderInfo keeps its earlier value.
            @Override
            public void onFailure(Object context, boolean isTimeout, String safeMsg, String usedUrl) {
                if (context instanceof RechargeActivity) {
                    RechargeActivity activity = ((RechargeActivity) context);
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                }
            }
        });

    }

}
