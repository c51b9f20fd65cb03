package com.beltevik.fyuse;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class SettingsWebView extends Fragment {
    private final String SETTINGS_ASSETS_FOLDER="file:///android_asset/settingshtml/";
    private String title = null;
    /**
     * Read in onResume: false makes it add the open-in-browser button.
     */
    private boolean isAsset;
    String url=null;

    public SettingsWebView(){
        isAsset=true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.settings_webview, container, false);

        // Arguments are the source when there is no saved state or it has no "url", so "url" and
        // "title" come from whichever bundle is present.
        if (savedInstanceState == null || savedInstanceState.getString("url") == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            title = savedInstanceState.getString("title");
        }

        // Needs a non-null "url". The lowercase form is what every check below uses.
        String lowerUrl = url.toLowerCase();

        WebView webView = (WebView) mainView.findViewById(R.id.webview_container);

        //JavaScript is disabled by default. Turn it on
        webView.getSettings().setJavaScriptEnabled(true);

        //Disable caching
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.clearCache(true);

        //Use webclient to control the "webview" more, before loading the url
        webView.setWebViewClient(new PreventRunningWebClient());

        if(lowerUrl.contains("fyuse://")) {
            if (lowerUrl.contains("terms"))
                url="terms.html";
            if (lowerUrl.contains("privacy"))
                url="privacy.html";
            if (lowerUrl.contains("attribution"))
                url="attribution.html";
        }
        if(!url.toLowerCase().contains("http")) {
            isAsset=true;
            webView.loadUrl(url.toLowerCase().startsWith("file:") ? url : SETTINGS_ASSETS_FOLDER+url.toLowerCase());
        } else  {
            webView.loadUrl(url);
            isAsset=false;
        }

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing action bar, custom view or button throws NullPointerException, which is
        // caught, and the rest of the setup is skipped.
        try {
            getActivity().getActionBar().show();
            if (title == null || title.isEmpty()){
                ((TabActivity)getActivity()).setActionBarShowLogo();
            } else {
                ((TabActivity)getActivity()).setActionBarTitle(this.title);
                ((TabActivity)getActivity()).setActionBarHideButtons();
            }
            // The back button is set up after the title branch, so it ends visible whichever
            // branch ran.
            ImageButton l = (ImageButton) getActivity().getActionBar().getCustomView().findViewById(R.id.leftButton);
            l.setVisibility(View.VISIBLE);
            l.setImageResource(R.drawable.m_previous);
            l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click can arrive after the fragment is detached, when getActivity()
                    // returns null.
                    if(getActivity()!=null)
                        getActivity().onBackPressed();
                }
            });

            // Asset pages get no globe button.
            if(!isAsset) {
                ImageButton r = (ImageButton) ((TabActivity)getActivity()).getActionBar().getCustomView().findViewById(R.id.rightButton);
                r.setVisibility(View.VISIBLE);
                r.setImageResource(R.drawable.globe);
                r.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsWebView.this.getActivity());

                        builder.setMessage(String.format(getResources().getString(R.string.m_OPEN_LINK_BODY),url))
                                .setTitle(getResources().getString(R.string.m_OPEN_LINK_TITLE))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.m_YES),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // Uses the url field as set in onCreateView, which
                                                // for remote pages is the url that was loaded.
                                                // Afterwards it leaves this page through
                                                // onBackPressed.
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                startActivity(browserIntent);
                                                if(getActivity()!=null)
                                                    getActivity().onBackPressed();

                                            }
                                        })
                                .setNegativeButton(R.string.m_CANCEL, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }



    }

    /**
     * Stacks a new SettingsWebView over android.R.id.content and uses the url as both fragment tag
     * and back-stack name, so pressing back removes it and shows this page again. Using add rather
     * than replace keeps this page's view underneath.
     */
    private void segueToSettingsWebView(Bundle args) {
        Fragment newFragment =new SettingsWebView();
        newFragment.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        //Enter from right
        ft.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left);
        ft.add(android.R.id.content,newFragment,args.getString("url"));
        ft.show(newFragment);
        ft.addToBackStack(args.getString("url"));
        ft.commit();
    }

    /**
     * Small Client override for the webview, opening tapped links in a new settings web view
     */
    private class PreventRunningWebClient extends WebViewClient {
        /**
         * Takes the page's own title when none was set or when the page has a non-empty one, then
         * sets the action bar title either way. A null page title or a detached fragment throws
         * NullPointerException, which is ignored.
         */
        public void onPageFinished(WebView view, String url)  {
            try {
                if (title == null || title.isEmpty() || !view.getTitle().isEmpty()) {
                    title = view.getTitle();
                    ((TabActivity)getActivity()).setActionBarTitle(title);
                }

                ((TabActivity) getActivity()).setActionBarTitle(title);

            } catch (NullPointerException ex) {
                //do nothing
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final Bundle args= new Bundle();
            // A hit-test type above zero (0 is UNKNOWN_TYPE) means the navigation follows a touch
            // on page content. That link opens in a new fragment titled after the current page,
            // and returning true stops this WebView from loading it.
            if(view.getHitTestResult()!=null && view.getHitTestResult().getType()>0) {
                args.putString("title",view.getTitle());
                args.putString("url", url);
                segueToSettingsWebView(args);
                return true;
            }

            // Let the WebView load the url itself
            return false;
        }
    }


}
