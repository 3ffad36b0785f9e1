/*
 * Shows or collapses a secondary WebView inside a LinearLayout by switching its visibility and its
 * layout weight. When a page finishes, a URL containing "/hide/" collapses the view and any other
 * URL shows it. A resource load without a connection also collapses it. bool_isShown records the
 * current state so that a repeated hide does nothing. Pop-up URLs open through an ACTION_VIEW
 * intent instead of loading here.
 */
package life.a7la.a7lasale;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

class WebViewClient_Temp extends WebViewClient {

    //region -- Variables ---------------------------------
    Context context;

    public  Handler mhErrorLayoutHide = null;

    /**
     * Weights passed in by the caller. They are applied through new LinearLayout.LayoutParams, so
     * the WebView's parent must be a LinearLayout.
     */
    public float flt_LayoutWeight_Hide;
    public float flt_LayoutWeight_Show;
    public boolean bool_Hide;
    /**
     * Starts false, so a hide before the first show leaves the view as it was laid out.
     */
    public boolean bool_isShown;
    //endregion

    //region -- Constructor ---------------------------------
    public WebViewClient_Temp(Context _Context, float _LayoutWeight_Hide, float _LayoutWeight_Show)
    {
        context = _Context;

        flt_LayoutWeight_Hide = _LayoutWeight_Hide;
        flt_LayoutWeight_Show = _LayoutWeight_Show;

        bool_Hide = false;
        bool_isShown = false;
    }
    //endregion

    //Override standard action taken when request to load section occurs
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean booldone = false;

        // Pop-up URLs go to whatever app handles ACTION_VIEW. Returning true keeps the WebView
        // from loading them.
        if (Common.URL_isPopUp(url, context))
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
        // Any resource requested without a connection collapses the view, through the same guarded
        // hide used at page finish.
        if (!Common.checkConnection(context))
        {
            f_Hide(view);
        }
        else {

            if (!Common.URL_isPopUp(url, context))
            {
                // Not Pop Up
            }

        }

        super.onLoadResource(view, url);
    }

    //Show or hide the WebView when page finished loading
    @Override
    public void onPageFinished(WebView view, String url)
    {
        // The match ignores case, so a path such as "/Promo/HIDE/1" hides the view. url must not
        // be null here.
        if (url.toLowerCase().indexOf("/hide/")>= 0)
        {
            bool_Hide = true;
        }
        else
            bool_Hide = false;
        f_PageFinished(view);

        super.onPageFinished(view, url);
    }


    //-----------------------------------------------------
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    //-----------------------------------------------------
    @Override
    public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    private void f_Hide(WebView _view)
    {
        // Only a shown view is hidden, so repeated lost-connection callbacks replace the layout
        // params once.
        if(bool_isShown) {
            bool_isShown = false;
            _view.setVisibility(WebView.INVISIBLE);
            _view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, flt_LayoutWeight_Hide));
        }
    }

    /**
     * Always reapplies visibility and weight, even when the view is already shown.
     */
    private void f_Show(WebView _view)
    {
        bool_isShown = true;
        _view.setVisibility(WebView.VISIBLE);
        _view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, flt_LayoutWeight_Show));
    }

    private void f_PageFinished(WebView _View) {
        if (bool_Hide) {
            f_Hide(_View);
        } else {
            f_Show(_View);
        }
    }

}
