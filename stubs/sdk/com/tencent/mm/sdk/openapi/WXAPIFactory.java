package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Stand-in for the old WeChat SDK's WXAPIFactory (package com.tencent.mm.sdk.openapi, served by no
 * registry). The WeChat app itself is not rebuilt: registration succeeds only where it is
 * installed. An intent from WeChat carries its command type in the int extra
 * {@code wx_command_type}; a response also carries {@code wx_err_code}, a request does not.
 */
public final class WXAPIFactory {

    private static final String TAG = "WXAPIFactory";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_COMMAND_TYPE = "wx_command_type";
    private static final String EXTRA_ERR_CODE = "wx_err_code";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext());
    }

    private static final class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "WeChat is not installed; " + appId + " not registered");
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_COMMAND_TYPE)) {
                return false;
            }
            final int type = intent.getIntExtra(EXTRA_COMMAND_TYPE, 0);
            if (intent.hasExtra(EXTRA_ERR_CODE)) {
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                handler.onResp(resp);
            } else {
                handler.onReq(new BaseReq() {
                    @Override
                    public int getType() {
                        return type;
                    }
                });
            }
            return true;
        }
    }
}
