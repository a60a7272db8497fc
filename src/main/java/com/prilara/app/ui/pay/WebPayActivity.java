/*
 * Runs a membership payment inside a WebView. It either loads a URL passed in the intent or asks
 * the backend, through Retrofit, to create an order for a plan and then loads the payment page the
 * backend returns. onCreate chooses the WeChat, PayPal or Alipay flow from the PROVIDER extra,
 * sets up the WebView and installs clients that hand app-scheme links to external apps. The PayPal
 * flow closes itself once the backend's return or cancel page has finished loading. Each created
 * order id is stored under last_order_id in the "pay" preferences, and onResume polls that order's
 * status in every flow except PayPal.
 */
package com.prilara.app.ui.pay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.prilara.app.R;
import com.prilara.app.network.ApiClient;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

@SuppressWarnings({"NullableProblems","deprecation"})
public class WebPayActivity extends AppCompatActivity {
    // Intent extra keys read by this activity. URL skips order creation entirely. BASE_URL is
    // stored before any request is made. TOKEN is passed to ApiClient only for the PayPal create
    // call.
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_PROVIDER = "PROVIDER";
    public static final String EXTRA_PLAN_ID = "PLAN_ID";
    public static final String EXTRA_REDIRECT_URL = "REDIRECT_URL";
    public static final String EXTRA_TOKEN = "TOKEN";
    public static final String EXTRA_BASE_URL = "BASE_URL";

    private ProgressBar progress;
    private TextView titleView;
    private WebView webView;
    // Holds a single Referer header, which is sent with WeChat-flow loads through loadUrl(url,
    // headers).
    private Map<String,String> refererHeaders;
    // Ensures the Referer reload in shouldOverrideUrlLoading happens at most once. Without it,
    // every reload would be intercepted and reloaded again in a loop. It is also set to true
    // wherever a load already carries the header.
    private boolean refererAppliedOnce = false;
    // The default is overwritten in onCreate. A missing or blank provider counts as WeChat, so
    // WeChat is the fallback flow.
    private boolean isWeChatFlow = true;
    private boolean isPayPalFlow = false; // PayPal 分支

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_pay);

        // 如果是从支付返回 deep link 回到 App（prilara://），直接关闭此页面
        Uri data = getIntent().getData();
        // Handles the activity being opened with a prilara-scheme URI as its data. It shows a
        // toast and returns before any WebView setup or order creation.
        if (data != null && "prilara".equalsIgnoreCase(data.getScheme())) {
            Toast.makeText(this, "已从支付页返回应用，请在会员页查看状态", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 如果外部传入了后端 BASE_URL，立即写入 SP
        String baseUrl = getIntent().getStringExtra(EXTRA_BASE_URL);
        // The trimmed value is written before ApiClient.reset and before every ApiClient.get in
        // this class, so all of those calls run after the new base is stored.
        if (baseUrl != null && !baseUrl.trim().isEmpty()) {
            getSharedPreferences("backend_settings", MODE_PRIVATE).edit().putString("backend_api_base", baseUrl.trim()).apply();
            ApiClient.reset();
        }

        progress = findViewById(R.id.progress);
        titleView = findViewById(R.id.title);
        webView = findViewById(R.id.webview);
        ImageButton back = findViewById(R.id.btn_back);
        back.setOnClickListener(v -> onBackPressed());

        String p = getIntent().getStringExtra(EXTRA_PROVIDER);
        if (p != null) p = p.trim().toLowerCase();
        // The provider is trimmed and lowercased first. For example, " PayPal" becomes "paypal"
        // and sets only the PayPal flag, null or "" sets only WeChat, and "alipay" leaves both
        // false, which later selects the Alipay path.
        isWeChatFlow = (p == null || p.isEmpty() || p.equals("wechat"));
        isPayPalFlow = ("paypal".equals(p));

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) titleView.setText(title);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setOffscreenPreRaster(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with the line above, this makes the WebView route new-window requests to
        // onCreateWindow below instead of ignoring them.
        settings.setSupportMultipleWindows(true);
        // CookieManager calls are wrapped so that a failure here doesn't stop the rest of setup.
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(webView, true);
        } catch (Throwable ignored) {}
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        refererHeaders = new HashMap<>();
        refererHeaders.put("Referer", "https://merchant.example/");

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String pageTitle){
                if (titleView != null && pageTitle != null && !pageTitle.trim().isEmpty()) {
                    titleView.setText(pageTitle);
                }
            }
            @Override public void onProgressChanged(WebView view, int newProgress){
                String u = view != null ? view.getUrl() : null;
                if (u != null) {
                    // On WeChat pay hosts, which are matched by a lowercase host substring,
                    // progress updates are skipped entirely. onPageStarted hides the bar for the
                    // same hosts.
                    try { String host = new URI(u).getHost(); if (host != null) { String h = host.toLowerCase(); if (h.contains("pay.weixin.qq.com") || h.contains("wx.tenpay.com")) { return; } } } catch (Exception ignored) {}
                }
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                progress.setProgress(newProgress);
            }
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Hands back a throwaway WebView through the transport. When that view starts
                // loading, its URL is loaded in the main webView and the throwaway is destroyed,
                // so pop-ups open in place. It returns true only after the transport message is
                // sent, and false if obj isn't a transport or anything throws.
                try { Object transport = resultMsg.obj; if (transport instanceof WebView.WebViewTransport) { WebView sub = new WebView(view.getContext()); sub.setWebViewClient(new WebViewClient(){ @Override public void onPageStarted(WebView w, String url, Bitmap favicon) { if (url != null) { webView.loadUrl(url); } w.destroy(); } }); ((WebView.WebViewTransport) transport).setWebView(sub); resultMsg.sendToTarget(); return true; } } catch (Throwable ignored) {}
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            // This is the older string-only overload. It mirrors the request overload but cannot
            // check main frame or gesture, so here a prilara link is always swallowed and the
            // activity is never finished.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url){
                if (url != null) {
                    // External wallet schemes are sent to another app. It returns true even when
                    // no app handles them, so the WebView never tries to load them itself.
                    if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
                        try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); startActivity(i); } catch (ActivityNotFoundException ignored) {}
                        return true;
                    }
                    if (isPayPalFlow && (url.startsWith("https://") || url.startsWith("http://"))) {
                        try {
                            URI u = new URI(url);
                            String host = u.getHost();
                            String path = u.getPath();
                            // PayPal return and cancel pages on the backend host must actually
                            // load, because onPageFinished is what schedules the close.
                            if (host != null && host.toLowerCase().contains("backend.example") && path != null && (path.contains("/api/paypal/return") || path.contains("/api/paypal/cancel"))) {
                                return false; // allow navigation then rely on onPageFinished
                            }
                        } catch (Exception ignored) {}
                    }
                    if (url.startsWith("prilara://")) {
                        // 不在此 finish，吞掉协议即可。
                        return true;
                    }
                }
                // In the WeChat flow, the first http(s) navigation is cancelled and reissued with
                // the Referer header. After that the flag makes later navigations fall through to
                // default handling.
                if (isWeChatFlow && !refererAppliedOnce && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    refererAppliedOnce = true; view.loadUrl(url, refererHeaders); return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                String url = request.getUrl().toString();
                if (url != null) {
                    if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
                        try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); startActivity(i); } catch (ActivityNotFoundException ignored) {}
                        return true;
                    }
                }
                if (isPayPalFlow && url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                    try {
                        URI u = new URI(url);
                        String host = u.getHost();
                        String path = u.getPath();
                        // If isForMainFrame throws, isMain stays false, so the return or cancel
                        // URL falls through to the checks below instead of being allowed
                        // explicitly.
                        boolean isMain = false; try { isMain = request.isForMainFrame(); } catch (Throwable ignored) {}
                        if (isMain && host != null && host.toLowerCase().contains("backend.example") && path != null && (path.contains("/api/paypal/return") || path.contains("/api/paypal/cancel"))) {
                            return false; // allow load then rely on onPageFinished for auto close
                        }
                    } catch (Exception ignored) {}
                }
                if (url != null && url.startsWith("prilara://")) {
                    // 仅在主框架且由用户手势触发时关闭页面，否则吞掉协议
                    boolean isMain=false; try{ isMain=request.isForMainFrame(); }catch (Throwable ignored){}
                    boolean hasGesture=false; try{ hasGesture=request.hasGesture(); }catch (Throwable ignored){}
                    // The page closes only for a main-frame, user-gesture prilara link. Any other
                    // prilara navigation, such as a script redirect, is swallowed and the page
                    // stays open.
                    if (isMain && hasGesture) { finish(); }
                    return true;
                }
                if (isWeChatFlow && !refererAppliedOnce && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    refererAppliedOnce = true; view.loadUrl(url, refererHeaders); return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url != null) {
                    // Hides the progress bar when a WeChat pay host starts loading, because
                    // onProgressChanged stops updating it for those hosts.
                    try { String host = new URI(url).getHost(); if (host != null) { String h = host.toLowerCase(); if (h.contains("pay.weixin.qq.com") || h.contains("wx.tenpay.com")) { progress.setVisibility(View.GONE); } } } catch (Exception ignored) {}
                }
                super.onPageStarted(view, url, favicon);
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (isPayPalFlow && url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                    try {
                        URI u = new URI(url);
                        String host = u.getHost();
                        String path = u.getPath();
                        if (host != null && host.toLowerCase().contains("backend.example") && path != null && (path.contains("/api/paypal/return") || path.contains("/api/paypal/cancel"))) {
                            // Finishing 600 ms later, through webView's handler, lets the return
                            // or cancel page show briefly. Any exception from finish is ignored.
                            webView.postDelayed(() -> { try { finish(); } catch (Throwable ignored) {} }, 600);
                        }
                    } catch (Exception ignored) {}
                }
                super.onPageFinished(view, url);
            }
            // Launches wallet schemes and returns true, returns true for prilara links, and
            // returns false for null, for other URLs, or when no activity can handle the wallet
            // scheme.
            private boolean handleScheme(String url){
                if (url == null) return false;
                try {
                    if (url.startsWith("weixin://") || url.startsWith("alipays://")) { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); startActivity(i); return true; }
                    if (url.startsWith("prilara://")) { return true; }
                } catch (ActivityNotFoundException ignored) {}
                return false;
            }
        });

        // 初始加载：优先 extra_url；否则根据 PLAN_ID 创建订单或 PayPal
        String initialUrl = getIntent().getStringExtra(EXTRA_URL);
        // A supplied URL wins over PLAN_ID and returns early. In the WeChat flow it is loaded with
        // the header and the flag is set, so the override won't reload it.
        if (initialUrl != null) {
            if (isWeChatFlow) { refererAppliedOnce = true; webView.loadUrl(initialUrl, refererHeaders); }
            else webView.loadUrl(initialUrl);
            return;
        }
        String planId = getIntent().getStringExtra(EXTRA_PLAN_ID);
        if (planId != null && !planId.trim().isEmpty()) {
            // A new order replaces the stored one, so onResume does not report an earlier order's status.
            getSharedPreferences("pay", MODE_PRIVATE).edit().remove("last_order_id").apply();
            String redirectUrl = getIntent().getStringExtra(EXTRA_REDIRECT_URL);
            // WeChat is checked before PayPal. Since the two flags never both hold, exactly one
            // creation method runs.
            if (isWeChatFlow) createWechatH5AndOpen(planId, redirectUrl);
            else if (isPayPalFlow) createPayPalAndOpen(planId);
            else createAlipayH5AndOpen(planId);
        } else {
            // Without a URL or a plan there is nothing to load, so the activity closes.
            Toast.makeText(this, "未选择套餐，无法创建支付订单", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // Back steps through the WebView history first and only leaves the activity when there is no
    // page to go back to.
    @Override public void onBackPressed() { if (webView != null && webView.canGoBack()) webView.goBack(); else super.onBackPressed(); }

    private void createWechatH5AndOpen(String planId, String redirectUrl){
        Retrofit raw = ApiClient.get(this, null);
        H5Api api = raw.create(H5Api.class);
        setProgressVisible(true);
        // The default redirect uses the prilara scheme. The WebView clients intercept it rather
        // than load it, and onCreate treats it as a return when it arrives as intent data.
        String finalRedirect = (redirectUrl == null || redirectUrl.trim().isEmpty()) ? "prilara://pay/finish" : redirectUrl;
        api.create(new CreateReq(planId, finalRedirect)).enqueue(new Callback<CreateResp>(){
            @Override public void onResponse(Call<CreateResp> call, Response<CreateResp> response) {
                setProgressVisible(false);
                CreateResp r = response.body();
                // Success requires a 2xx status, a body and a non-blank mwebUrl. The order id is
                // stored only when present, so a response without one leaves last_order_id
                // removed.
                if (response.isSuccessful() && r != null && r.mwebUrl != null && !r.mwebUrl.trim().isEmpty()){
                    if (r.orderId != null && !r.orderId.trim().isEmpty()) {
                        getSharedPreferences("pay", MODE_PRIVATE).edit().putString("last_order_id", r.orderId).apply();
                    }
                    refererAppliedOnce = true;
                    webView.loadUrl(r.mwebUrl, refererHeaders);
                } else {
                    String msg;
                    // A non-2xx error body longer than 180 characters is cut to 180 characters
                    // plus "..."; for example, a 300-character body shows its first 180. If
                    // reading the body fails, only the status code is shown.
                    if (!response.isSuccessful()) { String body = null; try { if (response.errorBody() != null) body = response.errorBody().string(); } catch (Exception ignored) {} if (body != null && body.length() > 180) body = body.substring(0, 180) + "..."; msg = "创建H5订单失败(" + response.code() + ")" + (body != null ? ": "+body : ""); }
                    else { msg = (r != null && r.error != null) ? ("创建H5订单失败: " + r.error) : "创建H5订单失败：返回为空"; }
                    Toast.makeText(WebPayActivity.this, msg, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            @Override public void onFailure(Call<CreateResp> call, Throwable t) { setProgressVisible(false); Toast.makeText(WebPayActivity.this, "网络错误：" + (t.getMessage()==null?"未知错误":t.getMessage()), Toast.LENGTH_SHORT).show(); finish(); }
        });
    }

    private void createPayPalAndOpen(String planId){
        Retrofit raw = ApiClient.get(this, getIntent().getStringExtra(EXTRA_TOKEN));
        PayPalApi api = raw.create(PayPalApi.class);
        setProgressVisible(true);
        api.create(new PayPalCreateReq(planId)).enqueue(new Callback<PayPalCreateResp>() {
            @Override public void onResponse(Call<PayPalCreateResp> call, Response<PayPalCreateResp> response) {
                setProgressVisible(false);
                // Only a non-null approvalUrl is required here, unlike the blank checks in the
                // other flows.
                if (response.isSuccessful() && response.body() != null && response.body().approvalUrl != null) {
                    PayPalCreateResp res = response.body();
                    if (res.orderId != null && !res.orderId.trim().isEmpty()) {
                        getSharedPreferences("pay", MODE_PRIVATE).edit().putString("last_order_id", res.orderId).apply();
                    }
                    // Cookies, web storage and cache are cleared, and no-cache mode is set, before
                    // loading. The approval page therefore starts with no state from earlier
                    // sessions in this WebView.
                    clearCookiesAndStorageThen(() -> {
                        try { webView.clearCache(true); } catch (Throwable ignored) {}
                        try { webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); } catch (Throwable ignored) {}
                        webView.loadUrl(res.approvalUrl);
                    });
                } else {
                    String msg = "创建 PayPal 订单失败";
                    // The error body is limited to 160 characters. If reading it throws, the
                    // generic message is kept.
                    try { if (!response.isSuccessful()) { String body = response.errorBody()!=null ? response.errorBody().string() : null; if (body!=null && body.length()>160) body = body.substring(0,160)+"..."; msg = "创建 PayPal 订单失败(" + response.code() + ") " + (body==null?"":body); } } catch (Exception ignored) {}
                    Toast.makeText(WebPayActivity.this, msg, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            @Override public void onFailure(Call<PayPalCreateResp> call, Throwable t) {
                setProgressVisible(false);
                Toast.makeText(WebPayActivity.this, "网络错误：" + (t.getMessage()==null?"未知错误":t.getMessage()), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    // 清除 Cookie 与 Web 存储后再执行回调
    private void clearCookiesAndStorageThen(Runnable r){
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.removeAllCookies(success -> {
                try { cm.flush(); } catch (Throwable ignored) {}
                try { WebStorage.getInstance().deleteAllData(); } catch (Throwable ignored) {}
                webView.postDelayed(() -> { if(r != null) r.run(); }, 120);
            });
        } catch (Throwable t) { if(r != null) r.run(); }
    }

    // The endpoint path is relative, so it resolves against the base URL of the Retrofit instance
    // from ApiClient.
    interface PayPalApi { @POST("api/paypal/create") Call<PayPalCreateResp> create(@Body PayPalCreateReq body); }
    static class PayPalCreateReq { public String planId; public PayPalCreateReq(String p){ planId=p; } }
    // Of these fields, only orderId and approvalUrl are read.
    static class PayPalCreateResp { public String orderId; public String orderNo; public String planName; public Double amount; public String currency; public String approvalUrl; public String error; }

    interface H5Api { @POST("api/wechat/h5/create") Call<CreateResp> create(@Body CreateReq body); }
    static class CreateReq { public String planId; public String redirectUrl; CreateReq(String p, String r){ planId=p; redirectUrl=r; } }
    // Of these fields, only orderId, mwebUrl and error are read.
    static class CreateResp { public String orderId; public String orderNo; public String planName; public Double amount; public String mwebUrl; public String error; }

    private void createAlipayH5AndOpen(String planId){
        Retrofit raw = ApiClient.get(this, null);
        AliH5Api api = raw.create(AliH5Api.class); setProgressVisible(true);
        // The Alipay request always sends a null redirect URL.
        api.create(new AliCreateReq(planId, null)).enqueue(new Callback<AliCreateResp>(){
            @Override public void onResponse(Call<AliCreateResp> call, Response<AliCreateResp> response) {
                // The progress bar is hidden on success. On a failed H5 response it stays visible
                // until the fallback request answers.
                if (response.isSuccessful() && response.body()!=null && response.body().wapUrl!=null && !response.body().wapUrl.trim().isEmpty()) {
                    AliCreateResp r = response.body();
                    if (r.orderId!=null && !r.orderId.trim().isEmpty()) { getSharedPreferences("pay", MODE_PRIVATE).edit().putString("last_order_id", r.orderId).apply(); }
                    setProgressVisible(false); webView.loadUrl(r.wapUrl);
                } else {
                    // Falls back to the precreate endpoint on the same Retrofit instance. A
                    // returned codeUrl is opened outside the app and the activity then finishes.
                    // Every other outcome shows a failure toast and finishes.
                    AliPreApi pre = raw.create(AliPreApi.class);
                    pre.create(new AliPreReq(planId)).enqueue(new Callback<AliPreResp>(){
                        @Override public void onResponse(Call<AliPreResp> call2, Response<AliPreResp> response2) {
                            setProgressVisible(false);
                            if (response2.isSuccessful() && response2.body()!=null && response2.body().codeUrl!=null) { Toast.makeText(WebPayActivity.this, "服务器未开通支付宝H5支付，请先使用微信支付或PC扫码", Toast.LENGTH_LONG).show(); openExternal(response2.body().codeUrl); finish(); }
                            else { Toast.makeText(WebPayActivity.this, "创建支付宝订单失败", Toast.LENGTH_SHORT).show(); finish(); }
                        }
                        @Override public void onFailure(Call<AliPreResp> call2, Throwable t2) { setProgressVisible(false); Toast.makeText(WebPayActivity.this, "网络错误："+(t2.getMessage()==null?"未知错误":t2.getMessage()), Toast.LENGTH_SHORT).show(); finish(); }
                    });
                }
            }
            @Override public void onFailure(Call<AliCreateResp> call, Throwable t) { setProgressVisible(false); Toast.makeText(WebPayActivity.this, "网络错误："+(t.getMessage()==null?"未知错误":t.getMessage()), Toast.LENGTH_SHORT).show(); finish(); }
        });
    }

    interface AliH5Api { @POST("api/alipay/h5/create") Call<AliCreateResp> create(@Body AliCreateReq body); }
    interface AliPreApi { @POST("api/alipay/precreate") Call<AliPreResp> create(@Body AliPreReq body); }
    static class AliCreateReq { public String planId; public String redirectUrl; AliCreateReq(String p, String r){ planId=p; redirectUrl=r; } }
    static class AliCreateResp { public String orderId; public String orderNo; public String planName; public Double amount; public String wapUrl; public String error; }
    static class AliPreReq { public String planId; AliPreReq(String p){ planId=p; } }
    // Only codeUrl is read from this response.
    static class AliPreResp { public String orderId; public String orderNo; public String planName; public Double amount; public String codeUrl; public String error; }

    // This also runs right after onCreate. In plan flows last_order_id was removed just before, so
    // nothing is polled until a create response stores a new id, while the URL-extra flow polls
    // whatever id is already stored. Only status 1 clears the id, shows success and finishes.
    // Other statuses and network failures are ignored.
    @Override protected void onResume(){ super.onResume(); if (isPayPalFlow) return; if (isFinishing()) return; String last = getSharedPreferences("pay", MODE_PRIVATE).getString("last_order_id", null); if (last==null || last.trim().isEmpty()) return; Retrofit raw = ApiClient.get(this, null); raw.create(OrderApi.class).status(last).enqueue(new Callback<OrderStatus>(){ @Override public void onResponse(Call<OrderStatus> call, Response<OrderStatus> response) { if (response.isSuccessful() && response.body()!=null && response.body().status==1) { getSharedPreferences("pay", MODE_PRIVATE).edit().remove("last_order_id").apply(); Toast.makeText(WebPayActivity.this, "支付成功，会员已生效", Toast.LENGTH_SHORT).show(); finish(); } } @Override public void onFailure(Call<OrderStatus> call, Throwable t) { } }); }
    interface OrderApi { @GET("api/order/status/{orderId}") Call<OrderStatus> status(@Path("orderId") String orderId); }
    // status is a primitive int, so it is never null, and only the value 1 ends the activity.
    static class OrderStatus { public String orderId; public String orderNo; public int status; public Object membership; }

    // The null check covers calls made before progress is assigned in onCreate.
    private void setProgressVisible(boolean v){ if(progress!=null) progress.setVisibility(v? View.VISIBLE : View.GONE);}    

    // Tries a Custom Tab first. Any Throwable from it falls back to a plain ACTION_VIEW intent,
    // and if no app can handle that either, nothing happens.
    private void openExternal(String url){ try { CustomTabsIntent intent = new CustomTabsIntent.Builder().build(); intent.launchUrl(this, Uri.parse(url)); } catch (Throwable e) { try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); startActivity(i); } catch (ActivityNotFoundException ignored) {} } }

}
