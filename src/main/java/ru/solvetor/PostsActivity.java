/*
 * Shows a paged list of blog posts, optionally filtered by a category chosen in a toolbar spinner.
 * On creation CategoriesTask fetches the categories, and its first success builds the spinner.
 * Selecting a spinner item resets the page and the shared post list, then asks the adapter to load
 * a page. The adapter's load-more callback starts PostsTask, which fetches one page and appends it
 * to mPosts before notifying the adapter. For the all-categories view, PostsTask stores the newest
 * post id in default preferences. onResume compares that id with the first loaded post to decide
 * whether to refetch.
 */
package ru.solvetor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.solvetor.adapter.PostRecyclerAdapter;
import ru.solvetor.model.Post;
import ru.solvetor.model.PostCategory;
import ru.solvetor.model.PostCategoryListResponse;
import ru.solvetor.model.PostListResponse;
import ru.solvetor.util.HttpUtil;

public class PostsActivity extends AbstractDrawerActivity {
    private static final String LOG_TAG = "PostsActivity";
    /**
     * Preference key for the id of the first post in the all-categories list. PostsTask writes it
     * and onResume reads it, with 0 as the default.
     */
    public static final String KEY_LAST_POST_ID = "last_post_id";
    /**
     * Адаптер для списка
     */
    private PostRecyclerAdapter mPostsAdapter;
    /**
     * Менеджер макета
     */
    private LinearLayoutManager mLayoutManager;
    /**
     * Список постов
     */
    private RecyclerView mRecycler;
    /**
     * Текущая страница
     */
    private Integer mPage = 1;
    /**
     * Загруженные посты
     */
    private ArrayList<Post> mPosts = new ArrayList<Post>();
    /**
     * Список категорий
     */
    private final List<Map<String, String>> mCategories = new ArrayList<Map<String, String>>();
    /**
     * Текущая категория
     */
    private int mCategoryId = 0;
    /**
     * Настроен ли ActionBar
     */
    private boolean mIsActionBarInit = false;

    /**
     * Контейнер ошибок
     */
    private LinearLayout mErrorContainer;
    /**
     * Error text and retry button inside mErrorContainer; both are looked up only once, in
     * initErrorPage.
     */
    private TextView mErrorView;
    private Button mTryAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_posts);

        initErrorPage();
        initListView();

        // Without a network nothing is fetched; the error page shows a retry button that repeats
        // this check.
        if (!isNetworkAvailable()) {
            showError(getString(R.string.error_no_internet_connection), true);
        } else {
            //Загружаем категории
            new CategoriesTask(this).execute();
        }
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume");
        super.onResume();

        // Проверяем есть ли новые посты
        int lastPostId = PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_LAST_POST_ID, 0);
        // The check needs at least one loaded post. A stored id that differs from the first post
        // starts CategoriesTask again; with the bar already built, that task reloads page 1 only
        // when "all categories" is selected.
        if (mPosts != null
                && mPosts.size() > 0
                && mPosts.get(0) != null
                && lastPostId != mPosts.get(0).getId()
        ) {
            Log.v(LOG_TAG, "onResume - update post list");
            new CategoriesTask(this).execute();
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Установка данных в список
     */
    final private void initListView() {
        // The anonymous listener below needs an outer reference to pass to PostsTask as its
        // context.
        final Activity activity = this;
        // Инициализация виджетов
        mRecycler = (RecyclerView) findViewById(R.id.posts_recycler);
        // Менеджер макета
        mLayoutManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mLayoutManager);
        // Адаптер
        mPostsAdapter = new PostRecyclerAdapter(this, mPosts, mRecycler, new PostRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                // Each load-more request runs its own PostsTask for the requested page, and its
                // constructor also records that page in mPage.
                new PostsTask(activity, page).execute();
            }
        });
        mRecycler.setAdapter(mPostsAdapter);
    }

    /**
     * Подготовка виджетов для страницы ошибки
     */
    private void initErrorPage() {
        mErrorContainer = (LinearLayout) findViewById(R.id.error_container);
        mErrorView = (TextView) findViewById(R.id.error);
        mTryAgainButton = (Button) findViewById(R.id.btn_try_again);

        // Layouts without an error container skip the retry wiring; showError then falls back to a
        // toast.
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.GONE);
            mTryAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry either shows the offline error again, refetches categories if the
                    // spinner was never built, or reloads the current page mPage.
                    if (!isNetworkAvailable()) {
                        showError(getString(R.string.error_no_internet_connection), true);
                    } else if (!mIsActionBarInit) {
                        // Categories not loaded yet: their spinner loads the first page
                        new CategoriesTask(PostsActivity.this).execute();
                    } else {
                        // Просто показываем текущую страницу
                        mPostsAdapter.loadPage(mPage);
                        mPostsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Показать виджет с ошибкой
     */
    private void showError(String error, boolean isCancel) {
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.VISIBLE);
            mErrorView.setText(error);
            if (isCancel) {
                mTryAgainButton.setVisibility(View.VISIBLE);
            } else {
                mTryAgainButton.setVisibility(View.GONE);
            }
            // The list is hidden while the error is visible; a successful PostsTask shows it
            // again.
            mRecycler.setVisibility(View.GONE);
        } else {
            showToast(this, error);
        }
    }

    /**
     * Настройка ActionBar
     *
     * @param categories категории постов
     */
    private void initActionBar(List<PostCategory> categories) {
        // Добавляем категорию "Все категории" ) (id = 0)
        HashMap<String, String> section = new HashMap<String, String>();
        // Position 0 holds the "all categories" entry with id "0", which PostsTask maps to the
        // recent-posts endpoint.
        section.put("title", getString(R.string.all_categories));
        section.put("id", "0");
        mCategories.add(section);

        // Any spinner already in the layout is hidden because a new one is inflated into the
        // toolbar below.
        if (findViewById(R.id.spinner) != null) {
            findViewById(R.id.spinner).setVisibility(View.GONE);
        }

        for (PostCategory category : categories) {
            section = new HashMap<String, String>();
            section.put("title", category.getTitle());
            section.put("id", String.valueOf(category.getId()));
            mCategories.add(section);
        }

        // Создание спинера
        Spinner spinner = (Spinner) getLayoutInflater().inflate(R.layout.post_spinner, null);
        // mToolbar comes from the base activity; the spinner fills the toolbar height and wraps
        // its width.
        mToolbar.addView(spinner, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Each entry's "title" value is bound to the item_id text view of action_bar_spinner_item.
        SpinnerAdapter adapter = new SimpleAdapter(this, mCategories, R.layout.action_bar_spinner_item,
                new String[]{"title"},
                new int[]{R.id.item_id}
        );
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The spinner position indexes mCategories directly, so the adapter rows and this
                // list keep the same order.
                Map<String, String> section = mCategories.get(position);
                mCategoryId = Integer.parseInt(section.get("id"));

                // The page, the shared list and the filter are all reset before loading, so pages
                // of the new category are not appended to posts from the old one. For example,
                // switching to id 5 loads page 1 of that category into an empty list.
                mPage = 1;
                mPosts.clear();
                mPostsAdapter.loadPage(mPage);
                mPostsAdapter.notifyDataSetChanged();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //устанавливаем цвет спрайта спинера
        spinner.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The flag is set last; CategoriesTask and the retry button both check it, so the spinner
        // and categories are added only once.
        mIsActionBarInit = true;
    }

    /**
     * Задача по загрузке категорий
     */
    private class CategoriesTask extends AsyncTask<String, Integer, PostCategoryListResponse> {
        private Context context;

        /**
         * The context is used only to build the request URL.
         */
        private CategoriesTask(Context context) {
            this.context = context;
        }

        @Override
        protected PostCategoryListResponse doInBackground(String... strings) {
            // The request carries no query parameters.
            String url = HttpUtil.buildUrl(
                    this.context,
                    "/blog/api/get_category_index/",
                    new LinkedList<NameValuePair>()
            );

            // Парсим json
            final Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
            PostCategoryListResponse response = null;
            // The reader is closed by try-with-resources. Any exception in fetching or parsing
            // leaves response null, and onPostExecute shows that as an error.
            try (Reader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
                response = gson.fromJson(reader, PostCategoryListResponse.class);
            } catch (Exception ex) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(PostCategoryListResponse postCategoryListResponse) {
            super.onPostExecute(postCategoryListResponse);

            // A missing response shows the error page with retry, and the action bar stays
            // uninitialised.
            if (postCategoryListResponse == null) {
                showError(getString(R.string.error_no_response), true);
                return;
            }

            // Настраиваем ActionBar
            if (!mIsActionBarInit) {
                // The first success builds the spinner, whose selection loads the first page.
                // Later runs only refresh the all-categories list.
                initActionBar(postCategoryListResponse.getCategories());
            } else if (mCategoryId == 0) {
                // Back with newer posts stored: the list of all posts starts over
                mPostsAdapter.loadPage(1);
            }
        }
    }

    /**
     * Задача по загрузке постов
     */
    private class PostsTask extends AsyncTask<String, Integer, PostListResponse> {
        /**
         * Контекст
         */
        private final Context context;
        /**
         * Страница
         */
        private final int page;
        /**
         * Категория, для которой загружается страница
         */
        private final int categoryId = mCategoryId;

        /**
         * The categoryId field captures mCategoryId when the task is created, so a later spinner
         * change does not alter this request. mPage is updated here, before the task runs.
         */
        PostsTask(Context context, int aPage) {
            this.context = context;
            page = aPage;
            mPage = aPage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading row appears before the network call; onPostExecute hides it unless the
            // category has changed meanwhile.
            mPostsAdapter.showLoading();
        }

        @Override
        protected PostListResponse doInBackground(String... strings) {
            // Все категории или конкретная
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("page", String.valueOf(page)));
            String url;
            // Category 0 calls the recent-posts endpoint with only page. Any other id adds an id
            // parameter; for example, page 2 of category 7 sends page=2 and id=7 to the
            // category-posts endpoint.
            if (categoryId == 0) {
                url = HttpUtil.buildUrl(this.context, "/blog/api/get_recent_posts/", params);
            } else {
                params.add(new BasicNameValuePair("id", String.valueOf(categoryId)));
                url = HttpUtil.buildUrl(this.context, "/blog/api/get_category_posts/", params);
            }
            // Парсим json
            final Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
            PostListResponse response = null;
            // Any exception returns the still-null response, which onPostExecute reports as no
            // response.
            try (Reader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
                response = gson.fromJson(reader, PostListResponse.class);
                // Gson returns null for an empty body; the task then returns null.
                if (null == response) {
                    return null;
                }
            } catch (Exception ex) {
                return response;
            }

            return response;
        }

        @Override
        protected void onPostExecute(PostListResponse posts) {
            super.onPostExecute(posts);
            // A page of a category left meanwhile is dropped; its loader row went with the list.
            if (categoryId != mCategoryId) {
                return;
            }
            // The loader is hidden only for the current category, before any outcome is handled.
            mPostsAdapter.hideLoading();

            if (posts == null) {
                showError(getString(R.string.error_no_response), true);
                return;
            }
            // For example, requesting page 3 when the response reports 3 pages marks the last
            // page, and so does any page beyond the count.
            if (page >= posts.getPages()) {
                // Страница последняя
                mPostsAdapter.setLastPage();
            }

            // An empty page shows the error page with retry instead of appending anything.
            List<Post> ps = posts.getPosts();
            if (ps.size() == 0) {
                showError(getString(R.string.error_no_response), true);
                return;
            }

            // New posts are appended after the pages already loaded, in the order the server
            // returned them.
            mPosts.addAll(ps);

            mPostsAdapter.notifyDataSetChanged();

            // A successful page undoes any earlier showError by restoring the list and hiding the
            // error container.
            if (mErrorContainer != null) {
                mErrorContainer.setVisibility(View.GONE);
                mRecycler.setVisibility(View.VISIBLE);
            }
            // Only the all-categories list records the newest id; mPosts is non-empty here because
            // a non-empty page has just been appended.
            if (mCategoryId == 0) {
                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor ed = sPref.edit();
                int lastPostId = mPosts.get(0).getId();
                Log.v(LOG_TAG, "Set last post id: " + lastPostId);
                ed.putInt(KEY_LAST_POST_ID, lastPostId);
                ed.apply();
            }
        }
    }
}
