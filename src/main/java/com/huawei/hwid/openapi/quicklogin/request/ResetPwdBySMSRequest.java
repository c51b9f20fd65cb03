/*
 * Builds the XML body of a request that resets an account password with an SMS authentication
 * code, and gives the base request its URL, XML content type and response parser. The constructor
 * picks the client type from the calling package and reads the PLMN for the given slot. Callers
 * then set the account, SMS code and new password, which buildEntity reads only when it serializes
 * them into a ResetPwdBySMSReq element.
 */
package com.huawei.hwid.openapi.quicklogin.request;

import android.content.Context;

import com.huawei.hwid.openapi.quicklogin.config.ServerConfig;
import com.huawei.hwid.openapi.quicklogin.request.parser.ResponseParser;
import com.huawei.hwid.openapi.quicklogin.request.response.Response2;
import com.huawei.hwid.openapi.quicklogin.util.CryptoUtil;
import com.huawei.hwid.openapi.quicklogin.util.DeviceUtil;
import com.huawei.hwid.openapi.quicklogin.util.XmlUtil;
import com.huawei.hwid.openapi.quicklogin.support.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

public class ResetPwdBySMSRequest
  extends BaseRequest
{
  /**
   * Resolved once per instance, so a later change to ServerConfig.baseUrl does not affect an
   * existing request.
   */
  private String url = ServerConfig.baseUrl + "/IUserPwdMng/resetPwdBySMS";
  private String smsAuthCode;
  private String accountType = "0";
  private String version = "02.01";
  private String plmn;
  private String userAccount;
  private String reqClientType = "7";
  private String newPassword = "12345678";
  private String reloginFlag = "0";
  private Context context;
  
  public ResetPwdBySMSRequest(Context context, int slotId)
  {
    // With a null context the fields keep their defaults: reqClientType stays "7", and plmn and
    // context stay null.
    if (context == null)
    {
      Logger.warn("ResetPwdBySMSRequest", "context is null");
      return;
    }
    this.context = context;
    // Callers other than the HwID app itself report a different client type
    if (!this.context.getPackageName().equalsIgnoreCase("com.huawei.hwid")) {
      this.reqClientType = "2090";
    } else {
      this.reqClientType = "7";
    }
    // setPlmn can still replace this value after construction.
    setPlmn(DeviceUtil.getPlmn(context, slotId));
  }
  
  public void setPlmn(String plmn)
  {
    this.plmn = plmn;
  }
  
  public void setSmsAuthCode(String smsAuthCode)
  {
    this.smsAuthCode = smsAuthCode;
  }
  
  public void setUserAccount(String userAccount)
  {
    this.userAccount = userAccount;
  }
  
  public void setNewPassword(String newPassword)
  {
    this.newPassword = newPassword;
  }
  
  @Override
  public HttpEntity buildEntity()
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try
    {
      XmlSerializer serializer = XmlUtil.newSerializer(outputStream);
      // The second argument makes the serializer write a standalone declaration in the XML prolog.
      serializer.startDocument("UTF-8", Boolean.valueOf(true));
      serializer.startTag(null, "ResetPwdBySMSReq");
      XmlUtil.writeTag(serializer, "version", this.version);
      XmlUtil.writeTag(serializer, "accountType", this.accountType);
      XmlUtil.writeTag(serializer, "userAccount", this.userAccount);
      // Only the encrypted form goes into the body, and it depends on the stored context.
      XmlUtil.writeTag(serializer, "newPassword", CryptoUtil.encrypt(this.context, this.newPassword));
      XmlUtil.writeTag(serializer, "smsAuthCode", this.smsAuthCode);
      XmlUtil.writeTag(serializer, "reqClientType", this.reqClientType);
      XmlUtil.writeTag(serializer, "plmn", this.plmn);
      XmlUtil.writeTag(serializer, "reloginFlag", this.reloginFlag);
      XmlUtil.writeTag(serializer, "deviceType", "0");
      XmlUtil.writeTag(serializer, "deviceID", DeviceUtil.getDeviceId(this.context));
      serializer.endTag(null, "ResetPwdBySMSReq");
      serializer.endDocument();
      // The buffer is decoded as UTF-8, matching the encoding declared in the prolog, and the
      // entity is re-encoded with that same charset.
      return new StringEntity(outputStream.toString("UTF-8"), "UTF-8");
    }
    catch (Exception exception)
    {
      // Any failure, including one from encryption or the device ID lookup, yields a null entity
      // that the caller must handle.
      Logger.error("HwID_OpenSDK_LOG_quicklogin[300110/300110]", exception.toString(), exception);
      return null;
    }
    finally
    {
      // Runs on both the success and the failure path.
      try
      {
        outputStream.close();
      }
      catch (IOException ioException)
      {
        Logger.error("HwID_OpenSDK_LOG_quicklogin[300110/300110]", ioException.toString(), ioException);
      }
    }
  }
  
  @Override
  public String getUrl()
  {
    return this.url;
  }
  
  @Override
  public ContentType getFormat()
  {
    return ContentType.XMLType;
  }
  
  @Override
  public Response2 parseResponse(String response)
  {
    return ResponseParser.parseResetPwdBySMS(response);
  }
}
