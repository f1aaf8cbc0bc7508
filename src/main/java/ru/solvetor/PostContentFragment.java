/*
 * Loads one blog post by id and shows its title and HTML body. onCreateView inflates the layout
 * and starts a PostTask with the id read in onCreate. The task downloads JSON through its own
 * retrieveStream, parses it with Gson, then fills the title TextView and the content WebView on
 * the UI thread. Both task steps check isAdded, so a fragment no longer attached skips the work.
 */
package ru.solvetor;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.solvetor.model.Post;
import ru.solvetor.model.PostResponse;
import ru.solvetor.util.HttpUtil;

public class PostContentFragment extends Fragment {

    private static final String ARGUMENT_POST_ID = "post_id";
    
    /**
     * Kept so the task can find the title and content views after the download finishes.
     */
    private View view;
    
    /**
     * This fragment's post; each PostTask copies the id when it is created.
     */
    private int postId;

    static PostContentFragment newInstance(int postId) {
        PostContentFragment pageFragment = new PostContentFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_POST_ID, postId);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postId = getArguments().getInt(ARGUMENT_POST_ID);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_post_content, null);
        new PostTask(postId).execute();
        return view;
    }

    private class PostTask extends AsyncTask<String, Integer, PostResponse> {
        
        private final int postId;
        
        public PostTask(int postId) {
            this.postId = postId;
        }
        
        @Override
        protected PostResponse doInBackground(String... params) {
            if (!isAdded()) return null;
            List<NameValuePair> urlParams = new LinkedList<NameValuePair>();
            urlParams.add(new BasicNameValuePair("post_id", String.valueOf(postId)));
            String url = HttpUtil.buildUrl(getActivity(), "/blog/api/get_post/", urlParams);
            // Date fields are parsed with the pattern yyyy-MM-dd HH:mm:ss; text in another shape
            // makes fromJson throw, which leaves the response null.
            Gson gson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            PostResponse response = null;
            // Failures leave the response null; onPostExecute then shows an error as the title.
            try (InputStream is = retrieveStream(url);
                 Reader reader = new InputStreamReader(is)) {
                response = gson.fromJson(reader, PostResponse.class);
            } catch (Exception e) {
            }
            return response;
        }
        
        @Override
        protected void onPostExecute(PostResponse response) {
            super.onPostExecute(response);
            // Views are touched only while the fragment is still attached after the download.
            if (!isAdded()) return;
            if (response == null) {
                ((TextView) view.findViewById(R.id.title)).setText(R.string.error_no_response);
                return;
            }
            Post post = response.getPost();
            // A response without a post leaves the title as the layout set it.
            if (post != null) {
                TextView title = (TextView) view.findViewById(R.id.title);
                // Html.fromHtml turns tags and entities in the title into styled text.
                title.setText(Html.fromHtml(post.getTitle()));
                // Wraps the body in a minimal document whose meta tag declares UTF-8, matching the
                // encoding passed to loadDataWithBaseURL.
                String data = "<html><meta http-equiv=\"content-type\" content=\"application/xhtml+xml; charset=utf-8\" /><body>" + post.getContent() +"</body></html>";
                WebView content = (WebView) view.findViewById(R.id.content);
                // SINGLE_COLUMN narrows the content to fit the screen width.
                content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                // Loads the string directly rather than fetching a URL.
                content.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                // Transparent so the fragment's background shows behind the post.
                content.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        
        /**
         * Opens a GET connection and returns its body stream, which the caller closes through
         * try-with-resources. Connecting may wait up to 15 seconds and each read up to 10. A
         * timeout or an error status throws IOException, which doInBackground catches.
         */
        protected InputStream retrieveStream(String url) throws IOException {
            URL requestUrl;
            InputStream inputStream = null;
            HttpURLConnection conn;
            boolean closeConnection = false;
            try {
                requestUrl = new URL(url);
                conn = (HttpURLConnection) requestUrl
                        .openConnection();
                int timeoutRead = 10000;
                conn.setReadTimeout(timeoutRead);
                int timeoutConnection = 15000;
                conn.setConnectTimeout(timeoutConnection);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.connect();
                inputStream = conn.getInputStream();
                return inputStream;
            } finally {
                if (closeConnection) {
                    inputStream.close();
                }
            }
        }
    }
    
}
