/*
 * Builds and enqueues Volley POST requests for the account endpoints of the auth API: a two-step
 * signup, login, logout, email and username validation, and password reset. Each public method
 * builds a URL with the client parameter and a key from RestApi, then wraps it in an anonymous
 * StringRequest whose getParams supplies the form fields. The request goes onto the shared
 * AppController queue, and the result comes back later through the caller's listener or errlsn.
 * Emails pass through fixEmail before sending. Volley calls getParams when it builds the body, so
 * AppController values such as the Android id are read at send time, not at call time.
 */
package com.beltevik.fyuse.service;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.feed.RestApi;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class UserAccountService {

  private static final String FYUSE_APP_SEGMENT = "fyuseapp";
  private static final String APP_SEGMENT       = "app";
  private static final String FYUSE_SEGMENT     = "fyuse";

  /**
   * Starts with '&', so the URL it is appended to must already have a '?' query. Each request URL
   * built here includes it.
   */
  private static final String CLIENT = "&client=hw";

  /**
   * Registers new user
   */
  public static void registerAccount( final String email,
                                      final String password,
                                      final String displayName, final String userName,
                                      final String key,
                                      Response.Listener<String> listener,
                                      Response.ErrorListener errlsn ) {
    // This URL carries both x=hw and client=hw. The query key comes from the app segment, while
    // key2 in the body comes from the caller's key through RestApi.keyForSignup.
    StringRequest postReq = new StringRequest( Request.Method.POST,
                                               "https://www.service.example/api/1.4/auth/signup?x=hw" + CLIENT +
                                               "&o=0&key=" + RestApi.keyForWeb2( FYUSE_APP_SEGMENT ),
                                               listener, errlsn ) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        map.put( "email", fixEmail( email ) );
        map.put( "password", password );
        map.put( "name", displayName );
        map.put( "username", userName );
        map.put( "os", "android" );

        // The id field is sent only when AppController reports a non-null, non-empty Android id.
        // Otherwise the field is left out rather than sent blank.
        if ( AppController.getInstance().getAndroidId() != null &&
             ! AppController.getInstance().getAndroidId().isEmpty() )
          map.put( "id", AppController.getInstance().getAndroidId() );

        map.put( "key2", RestApi.keyForSignup( key ) );
        return map;
      }
    };
    // Enqueueing returns at once, and the server's answer is delivered later to listener or
    // errlsn.
    AppController.getInstance().addToRequestQueue( postReq );
  }

  public static void registerAccountPhase1( final String email,
                                            Response.Listener<String> listener,
                                            Response.ErrorListener errlsn ) {
    // The first signup step posts only the email and uses the same app-segment key as the full
    // signup.
    String requestUrl = "https://www.service.example/api/1.4/auth/signup/key?key=" +
                        RestApi.keyForWeb2( FYUSE_APP_SEGMENT ) + CLIENT;
    StringRequest postReq = new StringRequest( Request.Method.POST, requestUrl, listener, errlsn ) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        map.put( "email", fixEmail( email ) );
        return map;
      }
    };
    AppController.getInstance().addToRequestQueue( postReq );
  }

  /**
   * Performs the user login
   *
   * @param email    - user's email
   * @param password - user's password
   * @param listener - response listener
   * @param errlsn   - error listener
   */
  public static void logIn( final String email, final String password,
                            Response.Listener<String> listener, Response.ErrorListener errlsn ) {

    // Login posts the password under 'pass', while signup posts it under 'password'.
    StringRequest postReq = new StringRequest( Request.Method.POST,
                                               "https://www.service.example/api/1.4/auth/?o=0" + CLIENT +
                                               "&key=" + RestApi.keyForWeb2( FYUSE_APP_SEGMENT ),
                                               listener, errlsn ) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        map.put( "email", fixEmail( email ) );
        map.put( "pass", password );
        map.put( "os", "android" );
        if ( AppController.getInstance().getAndroidId() != null &&
             ! AppController.getInstance().getAndroidId().isEmpty() )
          map.put( "id", AppController.getInstance().getAndroidId() );
        return map;
      }
    };
    AppController.getInstance().addToRequestQueue( postReq );
  }

  public static void logOutServer( final String token, Response.Listener<String> listener,
                                   Response.ErrorListener errlsn ) {
    // The key is derived from the access token itself rather than from the app segment, and the
    // token is placed into the query exactly as given.
    String requestUrl = "https://www.service.example/api/1.4/auth/logout?access_token=" + token + CLIENT + "&key=" +
                        RestApi.keyForWeb2( token );

    StringRequest postReq = new StringRequest( Request.Method.POST, requestUrl, listener, errlsn ) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();

        if ( AppController.getInstance().getAndroidId() != null &&
             ! AppController.getInstance().getAndroidId().isEmpty() )
          map.put( "id", AppController.getInstance().getAndroidId() );

        return map;
      }
    };
    AppController.getInstance().addToRequestQueue( postReq );
  }

  public static void validateEmailAndUsername( final String email,
                                               final String password, final String username,
                                               Response.Listener<String> listener,
                                               Response.ErrorListener errlsn ) {
    // Validation gets its own token from RestApi instead of taking one from the caller. That token
    // is used both as access_token and as the input to keyForWeb2.
    String token = RestApi.keyForValidation();
    String requestUrl = "https://www.service.example/api/1.4/auth/validate?access_token=" + token + CLIENT + "&key=" +
                        RestApi.keyForWeb2( token );
    StringRequest postReq = new StringRequest( Request.Method.POST, requestUrl, listener, errlsn ) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        // Only the email and the username are posted.
        map.put( "email", fixEmail( email ) );
        map.put( "username", username );
        return map;
      }
    };
    AppController.getInstance().addToRequestQueue( postReq );
  }


  public static void forgotPassword( final String email, Response.Listener<String> listener,
                                     Response.ErrorListener errlsn ) {
    String requestUrl = "https://www.service.example/api/1.4/auth/forgot?o=0" + CLIENT + "&key=" +
                        RestApi.keyForWeb2( FYUSE_APP_SEGMENT );
    StringRequest postReq = new StringRequest( Request.Method.POST, requestUrl, listener, errlsn ) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        map.put( "email", fixEmail( email ) );
        return map;
      }
    };
    AppController.getInstance().addToRequestQueue( postReq );
  }


  /**
   * Generates a user name based on the display name
   *
   * @param displayName The display name
   * @return the user name
   */
  private static String generateUserName( String displayName ) {
    // A null display name returns null without drawing a random number.
    if ( displayName == null ) {
      return null;
    }
    else {
      // split into name parts
      String[] name = displayName.split( " " );
      String userName;
      // nextInt(9999) yields 0..9998, so the suffix is 1000..10998, which is four or five digits.
      String random = String.valueOf( new Random().nextInt( 9999 ) + 1000 );
      // With two or more space-separated parts, the result is the first initial plus the last part
      // plus the suffix, so 'Ann Lee' with 4821 gives 'ALee4821' and middle parts are dropped. A
      // leading space makes the first part empty, so no initial is added. A single part is used
      // whole, so 'Ann' gives 'Ann4821'.
      if ( name.length > 1 ) {
        userName = ( name[ 0 ].length() > 0 ? name[ 0 ].charAt( 0 ) : "" ) + name[ name.length - 1 ] + random;
      }
      else {
        userName = name[ 0 ] + random;
      }

      return userName;
    }
  }

  /**
   * Replaces character '+' with %2B
   */
  private static String fixEmail( String email ) {
    return email.replace( "+", "%2B" );
  }
}
