/*
 * Shows a post's comment thread in a WebView by loading the server's disqus.php page for the post
 * URL held in the fragment arguments. newInstance stores the arguments and onCreate reads them
 * back. onCreateView depends on postUrl already being set when it builds the URL and loads it.
 */
package ru.solvetor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.solvetor.util.HttpUtil;

public class PostCommentsFragment extends Fragment {

    private static final String ARGUMENT_POST_URL = "post_url";
    private static final String ARGUMENT_POST_TITLE = "post_title";
    
    /**
     * This fragment's post, from its arguments.
     */
    private String postUrl;
    private String postTitle;

    /**
     * Use this factory instead of the constructor, so the URL and title stay in the arguments when
     * the system recreates the fragment.
     */
    static PostCommentsFragment newInstance(String postUrl, String postTitle) {
        PostCommentsFragment pageFragment = new PostCommentsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_POST_URL, postUrl);
        arguments.putString(ARGUMENT_POST_TITLE, postTitle);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postUrl = getArguments().getString(ARGUMENT_POST_URL);
        postTitle = getArguments().getString(ARGUMENT_POST_TITLE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_comments, null);
        WebView webDisqus = (WebView) view.findViewById(R.id.comments);
        WebSettings webSettings = webDisqus.getSettings();
        // JavaScript is enabled for the loaded page's scripts; built-in zoom lets the user scale
        // the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Gives the WebView focus from touch so fields in the page can take input.
        webDisqus.requestFocusFromTouch();
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to a
        // browser.
        webDisqus.setWebViewClient(new WebViewClient());
        webDisqus.setWebChromeClient(new WebChromeClient());
        // The query carries the shortname, the post URL and an empty title.
        List<NameValuePair> urlParams = new LinkedList<NameValuePair>();
        urlParams.add(new BasicNameValuePair("shortname", "DISQUS_SHORTNAME"));
        urlParams.add(new BasicNameValuePair("url", postUrl));
        urlParams.add(new BasicNameValuePair("title", ""));
        String url = HttpUtil.buildUrl(getActivity(), "/api/disqus.php", urlParams);
        webDisqus.loadUrl(url);
        return view;
    }

}
