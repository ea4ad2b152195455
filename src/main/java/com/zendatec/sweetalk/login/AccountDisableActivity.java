/*
 * Shows the screen for a disabled account: it lists activation products, takes payment by Alipay,
 * WeChat or PayPal, has the server check the order and then activates the account. onCreate loads
 * the products, and the buy button opens the pay-type dialog, whose "pay now" calls
 * requestPayment. That creates an order record and hands off to a result launcher or the WeChat
 * SDK. Each payment result ends in submitOrder, whose ActivationCallback calls finishActivation
 * and then activate(0). selectedProductId, payType and orderNo are shared fields, filled in that
 * order before the check runs.
 */
package com.zendatec.sweetalk.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.api.request.ActivateAccountRequest;
import app.api.request.CreateActivateAccountRecordRequest;
import app.api.request.GetActivateAccountDataRequest;
import app.chat.ResultListener;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.popup.DialogBuilder;
import app.util.ScreenUtils;

import app.callback.RequestCallback;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.wallet.alipay.AliPayActivity;
import com.zendatec.sweetalk.wallet.paypal.PaypalActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import payment.CheckPaymentRequest;

import toast.ToastUtils;

import userprofile.PacketType;
import userprofile.PayEvent;

public class AccountDisableActivity extends BaseActivity {

    /**
     * The four view fields are bound in onCreate from activity_account_disable, so they are null
     * before setContentView runs.
     */
    public ASWButton logoutBtn;
    public ASWButton buyBtn;
    public ASWTextView contentText;
    public LinearLayout productLayout;

    /**
     * Id of the highlighted product, sent by requestPayment. It is set to the first item's id when
     * the list loads and replaced on each tap. It stays 0 if the list comes back empty.
     */
    public int selectedProductId;
    // 购买记录id
    public String orderNo;

    // 支付方式
    public int payType = 1;
    // 微信
    public ASWImageView weChatIcon;
    // 支付宝
    public ASWImageView aliPayIcon;
    // PayPal
    public ASWImageView payPalIcon;
    // 选中的图标
    public ASWImageView selectedPayIcon;

    /**
     * Created on the first showPayTypeDialog call and reused after that, so the icon chosen
     * earlier is still marked when the dialog opens again; onDestroy dismisses it.
     */
    public Dialog payTypeDialog;
    /**
     * "Pay now" label inside the dialog; its click starts requestPayment.
     */
    public ASWTextView payNowText;

    /**
     * Both launchers are assigned in registerResultLaunchers from onCreate. The Activity Result
     * API requires registration before the activity is started, so they cannot be created lazily.
     */
    public ActivityResultLauncher<Intent> aliPayLauncher;
    public ActivityResultLauncher<Intent> payPalLauncher;

    /**
     * 获取商品信息
     */
    private void loadProductList() {
        // The loading indicator is hidden only on the success branch. Failures and non-success
        // codes reload without hiding it.
        showLoading(getString(R.string.loading));

        GetActivateAccountDataRequest getUserInfoRequest = new GetActivateAccountDataRequest();
        final TextRequestBuilder builder = new TextRequestBuilder(AccountDisableActivity.this, getUserInfoRequest);
        // Callbacks receive the activity as caller and return early if it was destroyed, so no
        // view is touched after onDestroy.
        RequestManager.getInstance().submitUrl(builder.setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object caller, ApiResponse object, boolean isContinue, String reqId) {
                if (caller instanceof AccountDisableActivity) {
                    AccountDisableActivity activity = (AccountDisableActivity) caller;
                    if (activity.isActivityDestroyed()) return;

                    GetActivateAccountDataRequest tempObject = (GetActivateAccountDataRequest) object;

                    // 2000 is the code the callbacks treat as success. Any other code, or a null
                    // response, falls to the else branch, which reloads.
                    if (tempObject != null && 2000 == tempObject.code) {
                        activity.hideLoading();

                        // onCreate disables the buy button until this point, so a purchase cannot
                        // start before a product id is known.
                        activity.buyBtn.setEnabled(true);

                        int productSize = tempObject.accountDataList.size();
                        int margin = ScreenUtils.dpToPx(16);

                        // With no products the buy button is hidden and no cells are built,
                        // because the loop below runs zero times.
                        if (productSize == 0) {
                            activity.buyBtn.setVisibility(View.GONE);
                        } else {
                            activity.buyBtn.setVisibility(View.VISIBLE);
                        }

                        // Each product becomes a cell with width 0 and weight 1, so N products
                        // share the row equally. For example, three products get a third of the
                        // width each, minus the 16dp left margin given to every cell after the
                        // first.
                        for (int i = 0; i < productSize; i++) {
                            LinearLayout productItem = new LinearLayout(AccountDisableActivity.this);
                            productItem.setBackgroundResource(R.drawable.bg_vip_product);
                            productItem.setOrientation(LinearLayout.VERTICAL);
                            // The tag holds the product id. The click handler reads it back into
                            // selectedProductId and compares it to tell the tapped cell from the
                            // others.
                            productItem.setTag(tempObject.accountDataList.get(i).id);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    1f
                            );

                            // The first cell starts selected and its id becomes the default
                            // choice. Its text is created white (see the i == 0 colour checks
                            // below) so it matches the selected state.
                            if (i == 0) {
                                productItem.setSelected(true);
                                selectedProductId = tempObject.accountDataList.get(i).id;
                            } else {
                                layoutParams.setMargins(margin, 0, 0, 0);
                            }

                            productItem.setLayoutParams(layoutParams);
                            productItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag check guards the cast; a cell without an Integer tag
                                    // leaves the previous selection in place.
                                    if (v.getTag() instanceof Integer) {
                                        selectedProductId = (Integer) v.getTag();
                                    }

                                    // Clears the selected state and resets the text colour on
                                    // every other cell in productLayout, so only one cell looks
                                    // chosen.
                                    for (int j = 0; j < productLayout.getChildCount(); j++) {
                                        if (productLayout.getChildAt(j) instanceof LinearLayout) {
                                            LinearLayout tempLayout = (LinearLayout) productLayout.getChildAt(j);

                                            if (tempLayout.getTag() != productItem.getTag()) {
                                                tempLayout.setSelected(false);

                                                for (int k = 0; k < tempLayout.getChildCount(); k++) {
                                                    if (tempLayout.getChildAt(k) instanceof ASWTextView) {
                                                        ((ASWTextView) tempLayout.getChildAt(k))
                                                                .setTextColor(ContextCompat.getColor(AccountDisableActivity.this, R.color.TextColor));
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The tapped cell is marked selected and its text turned
                                    // white, the reverse of what the loop above did to the rest.
                                    v.setSelected(true);

                                    if (v instanceof LinearLayout) {
                                        for (int j = 0; j < ((LinearLayout) v).getChildCount(); j++) {
                                            if (((LinearLayout) v).getChildAt(j) instanceof ASWTextView) {
                                                ((ASWTextView) ((LinearLayout) v).getChildAt(j))
                                                        .setTextColor(ContextCompat.getColor(AccountDisableActivity.this, R.color.WhiteColor));
                                            }
                                        }
                                    }
                                }
                            });
                            // The cell is attached before its two text children are added; the
                            // title and price views are appended to it below.
                            productLayout.addView(productItem);

                            // 添加标题
                            ASWTextView titleText = new ASWTextView(AccountDisableActivity.this);
                            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            titleText.setLayoutParams(nameParams);
                            titleText.setPadding(0, ScreenUtils.dpToPx(16), 0, 0);
                            titleText.setGravity(Gravity.CENTER);
                            titleText.setTextSize(14f);

                            // Colour follows the initial selection: white for the pre-selected
                            // first cell, normal text colour for the others.
                            if (i == 0) {
                                titleText.setTextColor(ContextCompat.getColor(AccountDisableActivity.this, R.color.WhiteColor));
                            } else {
                                titleText.setTextColor(ContextCompat.getColor(AccountDisableActivity.this, R.color.TextColor));
                            }
                            titleText.setText(tempObject.accountDataList.get(i).name);
                            productItem.addView(titleText);

                            // 添加价格
                            ASWTextView priceText = new ASWTextView(AccountDisableActivity.this);
                            priceText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            priceText.setLayoutParams(priceParams);
                            priceText.setPadding(0, ScreenUtils.dpToPx(32), 0, ScreenUtils.dpToPx(16));
                            priceText.setGravity(Gravity.CENTER);
                            priceText.setTextSize(20f);

                            if (i == 0) {
                                priceText.setTextColor(ContextCompat.getColor(AccountDisableActivity.this, R.color.WhiteColor));
                            } else {
                                priceText.setTextColor(ContextCompat.getColor(AccountDisableActivity.this, R.color.TextColor));
                            }
                            priceText.setText(tempObject.accountDataList.get(i).price);
                            productItem.addView(priceText);
                        }
                    } else {
                        // A null response or non-success code calls loadProductList again at once,
                        // with no delay and no attempt counter.
                        activity.loadProductList();
                    }
                }
            }

            @Override
            public void onProgress(Object caller, long total, long current, String reqId) {
            }

            @Override
            public void onFailure(Object caller, boolean isContinue, String reqId, String message) {
                if (caller instanceof AccountDisableActivity) {
                    AccountDisableActivity activity = (AccountDisableActivity) caller;
                    if (activity.isActivityDestroyed()) return;

                    // A transport failure also reloads straight away, keeping the loading
                    // indicator up.
                    activity.loadProductList();
                }
            }
        });
    }

    /**
     * 购买
     */
    private void requestPayment() {
        showLoading(getString(R.string.loading));

        // Sends the currently highlighted product and the pay type chosen in the dialog.
        CreateActivateAccountRecordRequest createActivateAccountRecordRequest =
                new CreateActivateAccountRecordRequest(selectedProductId, payType);
        final TextRequestBuilder builder =
                new TextRequestBuilder(AccountDisableActivity.this, createActivateAccountRecordRequest);

        RequestManager.getInstance().submitUrl(builder.setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object caller, ApiResponse object, boolean isContinue, String reqId) {
                if (caller instanceof AccountDisableActivity) {
                    AccountDisableActivity activity = (AccountDisableActivity) caller;
                    if (activity.isActivityDestroyed()) return;

                    CreateActivateAccountRecordRequest tempObject =
                            (CreateActivateAccountRecordRequest) object;
                    // Loading is hidden before the branch so every outcome, including the
                    // WeChat-not-installed return, clears it.
                    activity.hideLoading();

                    if (tempObject != null && 2000 == tempObject.code) {
                        String orderNo = tempObject.orderNo;
                        // Kept on the activity because submitOrder later sends it with the payment
                        // check.
                        AccountDisableActivity.this.orderNo = orderNo;
                        // The server's pay type replaces the local choice and decides the branch
                        // below. It is also the value submitOrder later sends.
                        payType = tempObject.payType;

                        // PayPal (3): order and signing data from the server go to PaypalActivity
                        // as extras, and its result comes back through onPayPalResult.
                        if (payType == 3) { // paypal
                            // 进入支付环节
                            Intent intent = new Intent(AccountDisableActivity.this, PaypalActivity.class);
                            intent.putExtra("is_card", tempObject.isCard);
                            intent.putExtra("order_no", orderNo);
                            intent.putExtra("prepay_id", tempObject.prepayId);
                            intent.putExtra("sign", tempObject.sign);
                            payPalLauncher.launch(intent);

                            // Below API 34 the fade is set here with overridePendingTransition; on
                            // API 34 and above onCreate already set it with
                            // overrideActivityTransition.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                            }

                            // The buy button is re-enabled as soon as the payment screen is
                            // launched. The result handlers disable it again while the order is
                            // checked.
                            activity.buyBtn.setEnabled(true);
                        } else if (payType == 1) { // alipay
                            // 进入支付环节
                            Intent intent = new Intent(AccountDisableActivity.this, AliPayActivity.class);
                            // Alipay (1): only the server payload is passed, and the result comes
                            // back through onAliPayResult.
                            intent.putExtra("data", tempObject.payload);
                            aliPayLauncher.launch(intent);
                            activity.buyBtn.setEnabled(true);
                        } else if (payType == 2) { // wechat
                            // WeChat (2): a null API object is treated as the app not being
                            // installed, so a toast is shown and nothing is sent.
                            IWXAPI wxApi = APP.createWeChatApi(AccountDisableActivity.this, tempObject.seller);

                            if (wxApi == null) {
                                ToastUtils.show(AccountDisableActivity.this, R.string.weixin_app_not_install);

                                return;
                            }

                            // The app id from the response is registered with the SDK and stored
                            // globally in APP.weChatAppId.
                            wxApi.registerApp(tempObject.seller);
                            APP.weChatAppId = tempObject.seller;

                            // Every PayReq field except packageValue comes from the order
                            // response. The numeric timestamp is turned into a string by
                            // concatenating it with an empty string.
                            PayReq request = new PayReq();
                            request.appId = tempObject.seller;
                            request.partnerId = tempObject.partnerId;
                            request.prepayId = tempObject.prepayId;
                            request.packageValue = "Sign=WXPay";
                            request.nonceStr = tempObject.random;
                            request.timeStamp = tempObject.timestamp3 + "";
                            request.sign = tempObject.sign;

                            // The WeChat result does not return here; it arrives later as a
                            // PayEvent handled by payEventBus.
                            wxApi.sendReq(request);
                            activity.buyBtn.setEnabled(true);
                        }
                    } else {
                        // On a non-success code no order number is kept from this response, and
                        // the user can press buy again.
                        activity.buyBtn.setEnabled(true);
                        ToastUtils.showError(activity, getString(R.string.activation_failed_retry));
                    }
                }
            }

            @Override
            public void onProgress(Object caller, long total, long current, String reqId) {
            }

            @Override
            public void onFailure(Object caller, boolean isContinue, String reqId, String message) {
                if (caller instanceof AccountDisableActivity) {
                    AccountDisableActivity activity = (AccountDisableActivity) caller;
                    if (activity.isActivityDestroyed()) return;

                    // Transport failure: clear loading, re-enable the buy button and show the same
                    // error toast as a non-success code.
                    activity.hideLoading();
                    activity.buyBtn.setEnabled(true);
                    ToastUtils.showError(activity, getString(R.string.activation_failed_retry));
                }
            }
        });
    }

    /**
     * 弹出支付对话框
     */
    private void showPayTypeDialog() {
        // Views are looked up and listeners attached only when the dialog is first built; later
        // calls just show it again.
        if (payTypeDialog == null) {
            payTypeDialog = new Dialog(this, R.style.PopupDialog);
            payTypeDialog.setContentView(R.layout.pop_pay_type_view);
            payTypeDialog.setCanceledOnTouchOutside(true);

            Window window = payTypeDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.dialogFadeWindowAnim);

            // Full screen width with height fitted to the content, centred by the gravity set
            // above.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            ASWTextView paypalText = payTypeDialog.findViewById(R.id.paypalTV);
            paypalText.setText("PayPal/" + getString(R.string.credit_card));
            aliPayIcon = payTypeDialog.findViewById(R.id.iv_pop_select_paytype_ali);
            weChatIcon = payTypeDialog.findViewById(R.id.iv_pop_select_paytype_wx);
            payPalIcon = payTypeDialog.findViewById(R.id.iv_pop_select_paytype_paypal);

            LinearLayout llWX = payTypeDialog.findViewById(R.id.ll_pop_select_paytype_wx);
            LinearLayout llAli = payTypeDialog.findViewById(R.id.ll_pop_select_paytype_ali);
            LinearLayout llPayPal = payTypeDialog.findViewById(R.id.ll_pop_select_paytype_paypal);
            payNowText = payTypeDialog.findViewById(R.id.tv_pop_pay_now);

            // Alipay starts marked, matching payType's initial value 1. This also gives
            // updatePayTypeIcon the non-null selectedPayIcon it dereferences.
            selectedPayIcon = aliPayIcon;
            llWX.setVisibility(View.VISIBLE);
            // Each row swaps the check icon and sets the pay-type code: WeChat 2, Alipay 1, PayPal
            // 3. These are the codes requestPayment sends and then branches on.
            llWX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updatePayTypeIcon(weChatIcon);
                    payType = 2;
                }
            });
            llAli.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updatePayTypeIcon(aliPayIcon);
                    payType = 1;
                }
            });
            llPayPal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updatePayTypeIcon(payPalIcon);
                    payType = 3;
                }
            });
            payNowText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buy button is disabled before the request to block a second order; the
                    // requestPayment handlers re-enable it.
                    dismissPayDialog();
                    buyBtn.setEnabled(false);
                    requestPayment();
                }
            });
        }
        payTypeDialog.show();
    }

    /**
     * 更新支付方式图标
     *
     * @param imageView {@link ASWImageView}
     */
    public final void updatePayTypeIcon(ASWImageView imageView) {
        // Tapping the row that is already selected is a no-op. Otherwise the old icon is unmarked
        // and the new one marked; for example, Alipay to WeChat swaps the two drawables and stores
        // the WeChat icon.
        if (selectedPayIcon == imageView) return;

        selectedPayIcon.setImageResource(R.drawable.ic_unselect);
        selectedPayIcon = imageView;
        imageView.setImageResource(R.drawable.ic_select);
    }

    /**
     * Called once from onCreate, before the activity starts, as the Activity Result API requires.
     */
    public void registerResultLaunchers() {
        aliPayLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onAliPayResult(result));

        payPalLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPayPalResult(result));
    }

    /**
     * 处理支付宝返回结果
     */
    private void onAliPayResult(ActivityResult result) {
        // A result with no intent, for example when the payment screen closes without returning
        // data, is treated as cancelled: the buy button comes back and loading is cleared.
        if (result.getData() == null) {
            buyBtn.setEnabled(true);
            hideLoading();
            return;
        }

        String data = result.getData().getStringExtra("data");

        if (TextUtils.isEmpty(data)) {
            buyBtn.setEnabled(true);
            hideLoading();
            return;
        }

        // The Alipay path checks the order with an empty transaction id; the check relies on
        // orderNo and payType.
        buyBtn.setEnabled(false);
        submitOrder(0, "");
    }

    /**
     * 处理PayPal返回结果
     */
    private void onPayPalResult(ActivityResult result) {
        // Same cancel handling as the Alipay result: no intent or empty data gives the buy button
        // back.
        if (result.getData() == null) {
            buyBtn.setEnabled(true);
            hideLoading();
            return;
        }

        String data = result.getData().getStringExtra("data");

        if (TextUtils.isEmpty(data)) {
            buyBtn.setEnabled(true);
            hideLoading();
            return;
        }

        buyBtn.setEnabled(false);
        // Unlike the Alipay path, the string PayPal returns is passed on as the transaction id for
        // the check.
        submitOrder(0, data);
    }

    /**
     * 校验订单
     */
    public final void submitOrder(final int reCount, String transactionId) {
        // Loading is shown only when reCount is above 2. Attempts 0 to 2 are sent without it; a
        // retry from the failure dialog passes 3, so it shows loading. The attempt count then
        // keeps rising by one per dialog press.
        if (reCount > 2)
            showLoading(getString(R.string.loading));

        // Sends the orderNo stored by requestPayment and the pay type as a decimal string, for
        // example 1 becomes "1".
        CheckPaymentRequest subscribeRequest = new CheckPaymentRequest(orderNo, payType + "", transactionId);
        final TextRequestBuilder builder = new TextRequestBuilder(AccountDisableActivity.this, subscribeRequest);

        // ActivationCallback holds reCount and transactionId, so each retry re-sends the same id
        // with the count increased by one.
        RequestManager.getInstance().submitUrl(builder.setMaxLength(0), new ActivationCallback(this, reCount, transactionId));
    }

    /**
     * 支付校验成功后更新本地状态并发送通知
     */
    public final void finishActivation() {
        // Sets the global pending state and pushes the expire and refresh times 600 seconds past
        // now; for example, a current time of 1000 gives 1600.
        APP.pendingState = 1;
        APP.getCurrentActivity.setExpireTime(ScreenUtils.getCurrentTimeSeconds() + 10 * 60);
        APP.getCurrentActivity.setRefreshTime(ScreenUtils.getCurrentTimeSeconds() + 10 * 60);
        // The state change is announced through EventBus for any registered subscriber.
        EventBus.getDefault().post(new PacketType(184, 1));
    }

    public final void dismissPayDialog() {
        if (payTypeDialog != null) {
            payTypeDialog.dismiss();
        }
    }

    /**
     * 帐号激活
     *
     * @param reCount 重复请求次数
     */
    public final void activate(final int reCount) {
        // Same counting as submitOrder: loading is shown only from attempt 3 on, which is the
        // first retry started from the dialog.
        if (reCount > 2)
            showLoading(getString(R.string.loading));

        ActivateAccountRequest activateAccountRequest = new ActivateAccountRequest();
        final TextRequestBuilder builder = new TextRequestBuilder(AccountDisableActivity.this, activateAccountRequest);

        RequestManager.getInstance().submitUrl(builder.setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object caller, ApiResponse object, boolean isContinue, String reqId) {
                if (caller instanceof AccountDisableActivity) {
                    final AccountDisableActivity activity = (AccountDisableActivity) caller;
                    if (activity.isActivityDestroyed()) return;

                    ActivateAccountRequest tempObject = (ActivateAccountRequest) object;

                    if (tempObject != null && 2000 == tempObject.code) {
                        // On success the buy button and loading are reset before the success
                        // toast.
                        activity.buyBtn.setEnabled(true);
                        activity.hideLoading();
                        ToastUtils.showSuccess(activity, getString(R.string.activation_successful));

                        // The restart is delayed 2000 ms so the success toast can be seen first.
                        // It runs on the main looper, as this callback does.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.resetAppState();
                            }
                        }, 2000);
                    } else {
                        // A non-success code retries automatically at counts 0 and 1, so there are
                        // three tries (0, 1, 2) before the dialog appears. A dialog retry
                        // continues at 3, and any later failure shows the dialog again directly.
                        if (reCount < 2) {
                            activity.activate(reCount + 1);
                        } else {
                            activity.hideLoading();
                            DialogBuilder.getInstance().show(activity, null, getString(R.string.activation_failed_retry), null, 0, getString(R.string.click_retry), 0
                                    , new DialogBuilder.DialogListener() {
                                        @Override
                                        public void onClick(int bid) {
                                            if (bid == 1) {
                                                // Only bid 1 starts another attempt; any other
                                                // button just closes the dialog.
                                                activity.activate(reCount + 1);
                                            }
                                        }
                                    });
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object caller, long total, long current, String reqId) {
            }

            @Override
            public void onFailure(Object caller, boolean isContinue, String reqId, String message) {
                if (caller instanceof AccountDisableActivity) {
                    final AccountDisableActivity activity = (AccountDisableActivity) caller;
                    if (activity.isActivityDestroyed()) return;

                    // Transport failures follow the same count and dialog rules as non-success
                    // responses above.
                    if (reCount < 2) {
                        activity.activate(reCount + 1);
                    } else {
                        activity.hideLoading();

                        DialogBuilder.getInstance().show(activity, null, getString(R.string.activation_failed_retry), null, 0, getString(R.string.click_retry), 0
                                , new DialogBuilder.DialogListener() {
                                    @Override
                                    public void onClick(int bid) {
                                        if (bid == 1) {
                                            activity.activate(reCount + 1);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    public void logout() {
        showLoading(getString(R.string.loading));
        // On error only the loading is hidden and the user stays on this screen. On success the
        // login data and session are cleared before the app is restarted.
        APP.getInstance().logout(6, new ResultListener(){
            @Override
            public void onError() {
                hideLoading();
            }
            @Override
            public void onSuccess() {
                hideLoading();
                APP.getInstance().clearLoginData();
                APP.getInstance().clearSession();
                APP.getInstance().restartApp();
            }
        });
    }

    private void resetAppState() {
        // Restarts the app, then clears the pending-update flag, which onDestroy also clears.
        APP.getInstance().restartApp();
        APP.isPendingUpdate = false;
    }

        public void onBaseReady() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 34 and above the open and close fades are set once here. Older versions get the
        // open fade from overridePendingTransition in requestPayment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }

        setContentView(R.layout.activity_account_disable);

        // Pads the root view by the system-bar insets so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView),
                (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                });

        // Must run during onCreate, before the activity is started, or registering the launchers
        // fails.
        registerResultLaunchers();

        logoutBtn = (ASWButton) findViewById(R.id.logoutBtn);
        buyBtn = (ASWButton) findViewById(R.id.buyBtn);
        contentText = (ASWTextView) findViewById(R.id.contentTV);
        productLayout = (LinearLayout) findViewById(R.id.productLL);

        // Optional extras: "title" becomes the buy button label and "content" the body text; a
        // missing extra shows an empty string.
        final String title = getIntent().getStringExtra("title");
        final String content = getIntent().getStringExtra("content");

        contentText.setText(content == null ? "" : content);
        buyBtn.setText(title == null ? "" : title);
        // Stays disabled until loadProductList succeeds, so a purchase cannot begin without a
        // selected product.
        buyBtn.setEnabled(false);

        loadProductList();

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayTypeDialog();
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out needs confirmation; only bid 1, the sign-out button, calls logout.
                DialogBuilder.getInstance().show(AccountDisableActivity.this, null,
                        getString(R.string.exit_app_dialog),
                        getString(R.string.cancel),0,
                        getString(R.string.sign_out),
                        ContextCompat.getColor(AccountDisableActivity.this, R.color.RedColor),
                        new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int bid) {
                                if (bid == 1) {
                                    logout();
                                }
                            }
                        });
            }
        });

        // The isRegistered check stops EventBus from rejecting a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // The pay dialog is dismissed before the window goes away so it is not leaked. The pending
        // flag is cleared and the EventBus subscription ended before super.onDestroy.
        dismissPayDialog();
        APP.isPendingUpdate = false;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so it may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payEventBus(PayEvent request) {
        if (request == null) return;

        // Only type 2, the same code as the WeChat pay type, is handled; other types are ignored.
        if (request.type == 2) {
            String code = request.data;

            // Empty data is treated like a cancelled payment, so the buy button is re-enabled
            // without checking the order.
            if (TextUtils.isEmpty(code)) {
                buyBtn.setEnabled(true);
                hideLoading();
                return;
            }

            buyBtn.setEnabled(false);
            // As on the Alipay path, the order is checked with an empty transaction id.
            submitOrder(0, "");
        }
    }

}
