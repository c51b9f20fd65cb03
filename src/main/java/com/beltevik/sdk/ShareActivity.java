/*
 * Entry activity that reads the fyuse id and grid-view mode from its intent, then immediately
 * opens FullScreenActivity with share-screen extras and finishes. The startShare overloads fill in
 * defaults: the FYUSE service and a null token. The Weibo login path calls the full form with the
 * WEIBO service and an access token. WeChat handling is driven by onNewIntent, which lazily
 * creates a static IWXAPI. That instance is shared across instances and exposed through getIwxapi,
 * and this activity serves as its event handler. The Weibo SSO handler receives activity results
 * through onActivityResult once it exists.
 */
package com.beltevik.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.FullScreenActivity;
import com.beltevik.fyuse.ShareService;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Null until loginWithWEIBO runs; onActivityResult forwards results to it only after that.
     */
    private SsoHandler mSsoHandler;

    /**
     * True only when the MODE extra equals "GRIDVIEW"; it is forwarded as OPENED_FROM_GRID_VIEW.
     */
    private boolean isGridView = false;
    private static final String TAG = "ShareActivity";

    /**
     * Static, so it is shared across instances. It is created on the first onNewIntent and
     * returned by getIwxapi, which gives null before then.
     */
    static private IWXAPI iwxapi;

    /**
     * Static, and overwritten on every onCreate with the fyuse_id extra. The Weibo callback reads
     * it later.
     */
    static private String fyuseId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fyuseId = getIntent().getStringExtra("fyuse_id");

        isGridView = false;

        if (getIntent().hasExtra("MODE")) {
            // hasExtra is checked first; any other MODE value leaves the flag false.
            isGridView = getIntent().getStringExtra("MODE").equals("GRIDVIEW");
        }

        // The native library is loaded before the share screen is launched.
        System.loadLibrary("vislib_jni"); // Load lib
        // Forwards at once with the default service and no token.
        startShare(fyuseId);
    }

    private void startWechat() {
        /*
         * 通过WXAPIFactory工厂，获取IWXAPI的实例
		 */
        iwxapi = WXAPIFactory.createWXAPI(this, "WECHAT_SDK_APP_ID", true);
        // The intent is handled before the app id is registered.
        iwxapi.handleIntent(getIntent(), this);


		/*
         * 将应用的appId注册到微信
		 */
        iwxapi.registerApp("WECHAT_SDK_APP_ID");
    }

    private void startShare(String fyuseId) {
        // Defaults the service to FYUSE.
        startShare(fyuseId, ShareService.FYUSE);
    }

    private void startShare(String fyuseId, ShareService service) {
        // Defaults the token to null.
        startShare(fyuseId, service, null);
    }

    private void startShare(String fyuseId, ShareService service, String token) {
        Intent viewIntent = new Intent(ShareActivity.this, FullScreenActivity.class);
        viewIntent.putExtra("fyuse_id", fyuseId);
        viewIntent.putExtra("creator", "FyuseSDK");
        viewIntent.putExtra("show_sharescreen", true);
        viewIntent.putExtra("service", service);
        viewIntent.putExtra("token", token);
        viewIntent.putExtra("OPENED_FROM_GRID_VIEW", isGridView);
        viewIntent.setAction("android.intent.action.MEDIA_SHARED");
        // Request code 100; the extras carry the id, service, token and grid flag to the share
        // screen.
        startActivityForResult(viewIntent, 100);
        // Finishes right after launching, so the share screen replaces this activity.
        finish();
    }

    private void closeShareScreen() {
        Intent intent = new Intent();
        // Returns RESULT_OK with an empty intent, then finishes, moves the task to the back and
        // fades out.
        setResult(RESULT_OK, intent);
        finish();
        moveTaskToBack(true);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package; the uri parameter
            // is used as a package name.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor() {
        if (android.os.Build.VERSION.SDK_INT > 19) {
            Window window = getWindow();
            // let the window draw the system bar backgrounds:
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.g_COLOR_NAVY_SAVED));
        }
    }

    private void loginWithWEIBO() {
        // The Weibo auth info is built from the application context, an app key, a redirect URL
        // and a comma-separated scope list.
        AuthInfo mAuthInfo = new AuthInfo(AppController.getInstance().getApplicationContext(),
                "WEIBO_APP_KEY", "https://staging.api.example/api/1.2/misc/weiboauthcallback",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

        WeiboAuthListener mLoginListener = new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                Log.i("Weibo", "onComplete");

                if (bundle != null) {

                    // Only a valid session restarts the share, with the WEIBO service and the
                    // token string. A null bundle, an invalid token, an error or a cancel only
                    // log.
                    Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
                    if (mAccessToken.isSessionValid()) {

                        startShare(fyuseId, ShareService.WEIBO, mAccessToken.getToken());
                    }
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Log.i("Weibo", "onWeiboException " + e);
            }

            @Override
            public void onCancel() {
                Log.i("Weibo", "onCancel");
            }
        };

        // Stored in the field so onActivityResult can complete the SSO flow.
        mSsoHandler = new SsoHandler((Activity) this, mAuthInfo);
        mSsoHandler.authorize(mLoginListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null) {
            // Every activity result is passed on, whatever its request code.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState " + outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState " + savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because startWechat reads getIntent().
        setIntent(intent);
        // The first new intent creates and registers the API; later ones reuse it.
        if (iwxapi == null) {
            startWechat();
        } else {
            iwxapi.handleIntent(intent, this);
        }
        Log.d("WECHAT", "onNewIntent " + intent);
    }

    @Override
    public void onReq(BaseReq req) {
        // Every request type reaches the default branch, which shows a toast with the request text
        // and logs it.
        switch (req.getType()) {
            default:
                Toast.makeText(this, req.toString(), Toast.LENGTH_LONG).show();
                Log.d("WECHAT", "onReq " + req);
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        int result = 0;

        switch (resp.errCode) {
            default:
                break;
        }

        Log.d("WECHAT", "onResp " + resp);
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    /**
     * Gives other classes the shared API instance, or null before the first onNewIntent.
     */
    public static IWXAPI getIwxapi() {
        return iwxapi;
    }

}
