/*
 * Drives a splash overlay and an error overlay around the main WebView and starts a web task when
 * certain pages finish. Every resource load checks connectivity. A lost connection ends loading
 * and raises the error state; a working connection clears it. handle_PageFinished is reached from
 * a page finish or from a lost connection. It hides the splash and keeps or hides the error
 * overlay according to mbErrorOccured. When the activity's WebView URL is empty or is one of the
 * request kinds Common recognises, it runs a task derived from ref_task_DealWithWeb. Pop-up URLs
 * are passed to an ACTION_VIEW intent and never load in the WebView.
 */
package life.a7la.a7lasale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

class WebViewClient_Main extends WebViewClient {

    //region -- Variables ---------------------------------
    Context context;
    /**
     * The error overlay is toggled through Common.f_NoInternet_ShowHide, and the splash is hidden
     * through Common.f_Lodaing_ShowHide on every page finish.
     */
    public RelativeLayout mlLayoutRequestError = null;
    public RelativeLayout mlLayoutSplash = null;

    public  Handler mhErrorLayoutHide = null;
    /**
     * Set by handle_NoInternet and cleared by each resource load while connected.
     * handle_PageFinished reads it to decide whether the error overlay stays visible.
     */
    public  boolean mbErrorOccured = false;
    public  boolean mbReloadPressed = false;
    /**
     * Set on every resource load: 1 when Common.URL_isAuthResponse matches the resource URL,
     * otherwise 0.
     */
    public int int_URLtype_inLoad;
    /**
     * Starts true. It becomes false when a resource loads while connected, and true again when
     * handle_PageFinished runs.
     */
    public boolean bool_Finished;

    /**
     * Must be assigned before a qualifying page finishes. handle_PageFinished passes it to
     * Common.task_DealWithWeb_copy and executes whatever that returns.
     */
    public task_DealWithWeb ref_task_DealWithWeb;
    //endregion

    //region -- Constructor ---------------------------------
    public WebViewClient_Main(RelativeLayout _mlLayoutRequestError, RelativeLayout _mlLayoutSplash, Context _Context)
    {
        context = _Context;

        mlLayoutRequestError = _mlLayoutRequestError;
        mlLayoutSplash = _mlLayoutSplash;
        // Handler() binds to the Looper of the constructing thread, so this constructor must run
        // on a thread that has one, such as the UI thread.
        mhErrorLayoutHide = getErrorLayoutHideHandler();

        bool_Finished = true;

        int_URLtype_inLoad = 0;
    }
    //endregion

    //Override standard action taken when request to load section occurs
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning true stops the WebView from loading the URL, while false lets it proceed
        // normally.
        boolean booldone = false;

        if (Common.URL_isPopUp(url, context))   // Popup Page
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
            booldone = true;
        }

        return booldone;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
        if (!Common.checkConnection(context))
        {
            // Page-finish handling runs first so the splash is hidden. handle_NoInternet runs
            // after it so the error overlay ends up shown, even if handle_PageFinished had just
            // hidden it.
            handle_PageFinished();

            handle_NoInternet();
        }
        else {
            // While connected, the overlay is hidden and the error flag cleared, so the next page
            // finish keeps the overlay hidden.
            Common.f_NoInternet_ShowHide(mlLayoutRequestError, false);

            mbErrorOccured = false;
            bool_Finished = false;

            if (!Common.URL_isPopUp(url, context))
            {
                // Not Pop Up
            }

        }

        if (Common.URL_isAuthResponse(url))
            int_URLtype_inLoad = 1;
        else
            int_URLtype_inLoad = 0;

        super.onLoadResource(view, url);
    }

    //Show the WebView content when page finished loading
    @Override
    public void onPageFinished(WebView view, String url)
    {
        handle_PageFinished();

        super.onPageFinished(view, url);
    }

    //-----------------------------------------------------
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        handle_NoInternet();

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    //-----------------------------------------------------
    @Override
    public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        super.onReceivedHttpError(view, request, errorResponse);
    }
    //-----------------------------------------------------


    //-----------------------------------------------------
    private void XshowErrorLayout()
    {
        if (mlLayoutRequestError != null)
        {
            Common.f_NoInternet_ShowHide(mlLayoutRequestError, true);
        }

    }

    //-----------------------------------------------------
    private void XhideErrorLayout()
    {
        if (mlLayoutRequestError != null) {
            Common.f_NoInternet_ShowHide(mlLayoutRequestError, false);
        }
        if (mhErrorLayoutHide != null)
        {
            // Hides the overlay again after 200 ms. The handler ignores the message code 10000 and
            // only hides the layout.
            mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200);
        }
    }

    //-----------------------------------------------------
    private Handler getErrorLayoutHideHandler()
    {
        return new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (mlLayoutRequestError != null)
                    Common.f_NoInternet_ShowHide(mlLayoutRequestError, false);
                super.handleMessage(msg);
            }
        };
    }

    private void handle_NoInternet() {
        mbErrorOccured = true;
        Common.f_NoInternet_ShowHide(mlLayoutRequestError, true);
    }


    private void handle_PageFinished () {

        bool_Finished = true;

        Common.f_Lodaing_ShowHide(mlLayoutSplash, false);
        if (mbErrorOccured )
        {
            Common.f_NoInternet_ShowHide(mlLayoutRequestError, true);
        }
        else
        {
            Common.f_NoInternet_ShowHide(mlLayoutRequestError, false);

            // context must be an Activity whose layout contains webcontent_wv__content; otherwise
            // the cast or the lookup fails here.
            WebView tempWebView = (WebView) ((Activity) context).findViewById(R.id.webcontent_wv__content);
            String str_wv_URL = tempWebView.getUrl();
            // An empty URL or any of the listed request kinds starts the web task; every other URL
            // ends page handling without it.
            if (str_wv_URL == null ||
                    str_wv_URL.trim().isEmpty() ||
                    Common.URL_isAuthRequest(str_wv_URL) ||
                    Common.URL_isSyncRequest(str_wv_URL) ||
                    Common.URL_isCheckValidRequest(str_wv_URL) ||
                    Common.URL_isContinueRequest(str_wv_URL) ||
                    Common.URL_isDoneRequest(str_wv_URL)) {
                Common.task_DealWithWeb_copy(ref_task_DealWithWeb).execute(context);
            }
        }

        mbReloadPressed = false;
    }
}
