/*
 * Shows a paged list of posts in a RecyclerView and opens a post's screen when a row is tapped.
 * The adapter works directly on the list passed to its constructor, so clearing and the progress
 * placeholder change that same list. A scroll listener added in the constructor asks the
 * OnLoadMoreListener for the next page number once the last visible row comes near the end of the
 * list. showLoading appends a null entry that is drawn as a progress row and blocks further scroll
 * loads until hideLoading removes it, and setLastPage stops scroll loading until a page-1 load
 * clears the list.
 */
package ru.solvetor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.List;

import ru.solvetor.Constants;
import ru.solvetor.PostActivity;
import ru.solvetor.R;
import ru.solvetor.model.Post;
import ru.solvetor.model.PostCategory;

public class PostRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<Post> mPosts;
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * True from showLoading until hideLoading; while it is set, scrolling never asks for another
     * page.
     */
    private boolean mIsLoading;
    private int mLastVisibleItem;
    /**
     * Rows left before the end that trigger a load; with 1, a load starts once the second-to-last
     * row is visible.
     */
    private int mVisibleThreshold = 1;
    /**
     * Number of the page last requested: it starts at 1, scrolling adds one to it and loadPage
     * overwrites it.
     */
    private int mPage =1;
    /**
     * Set only by setLastPage and cleared only by clear, so once set, only a page-1 load lets
     * scrolling fetch again.
     */
    private boolean mIsLastPage;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Class constructor
     *
     * @param context  of activity that holds the list view
     * @param posts    of the list view
     */
    public PostRecyclerAdapter(Context context, List<Post> posts, RecyclerView rv, OnLoadMoreListener onLoadMoreListener) {
        // Sets up the shared image loader with its default settings for this context before any
        // row is drawn.
        Constants.imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        mContext = context;
        mPosts = posts;
        mOnLoadMoreListener = onLoadMoreListener;
        initLoadMore(rv);
    }

    private void initLoadMore(RecyclerView rv) {
        // The RecyclerView must already have a LinearLayoutManager; the cast is done once here and
        // the result is reused on every scroll event.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!mIsLastPage) {
                    int totalItemCount = linearLayoutManager.getItemCount();
                    mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // With 20 entries and the last visible position at 19, 20 <= 19 + 1 and a load
                    // starts; the count also includes a progress row if one is showing.
                    if (!mIsLoading && totalItemCount <= (mLastVisibleItem + mVisibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            // The page number is advanced before the callback; loadPage sets it.
                            mPage++;
                            mOnLoadMoreListener.onLoadMore(mPage);
                        }
                    }
                }
            }
        });
    }

    private void clear() {
        mPosts.clear();
        mIsLastPage=false;

        notifyDataSetChanged();
    }

    public void loadPage(int page){
        // Page 1 means a fresh start: old posts are dropped and the last-page flag is lifted so
        // scrolling can load again, even when the caller has emptied the list already. Scrolling
        // then goes on from the page loaded here.
        if (page==1) {
            clear();
        }
        mPage = page;
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore(page);
        }
    }

    public void showLoading() {
        mIsLoading = true;
        // getItemViewType maps the null entry to the loading view type, so this adds a progress
        // row at the end.
        mPosts.add(null);
        notifyItemInserted(mPosts.size() - 1);
    }

    public void hideLoading() {
        mIsLoading = false;
        // Removes the last entry, so it must still be the placeholder added by showLoading;
        // notifying at the new size gives the old index, e.g. 11 entries drop to 10 and position
        // 10 is reported removed.
        mPosts.remove(mPosts.size() - 1);
        notifyItemRemoved(mPosts.size());
    }

    public void setLastPage() {
        mIsLastPage = true;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.post_list_item, parent, false);
            return new PostHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.product_progress_item, parent, false);
            return new LoaderPostHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PostHolder) {
            PostHolder postHolder = (PostHolder) holder;
            Post post = mPosts.get(position);
            postHolder.onBindHolder(post);
        } else if (holder instanceof LoaderPostHolder) {
            LoaderPostHolder loadingViewHolder = (LoaderPostHolder) holder;
            loadingViewHolder.setIntermediate();
        }
    }

    @Override
    public int getItemCount() {
        return mPosts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are the progress placeholders; every other entry is drawn as a post.
        return mPosts.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    public class PostHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private TextView excerpt;
        private TextView author;
        private TextView comments;
        private TextView category;
        private TextView date;
        private View itemView;
        private Post post;

        PostHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.post_item_title);
            excerpt = (TextView) v.findViewById(R.id.post_item_excerpt);
            author = (TextView) v.findViewById(R.id.post_item_author);
            comments = (TextView) v.findViewById(R.id.post_item_comments);
            date = (TextView) v.findViewById(R.id.post_item_date);
            category = (TextView) v.findViewById(R.id.post_item_category);

            itemView = v;
            // The listener reads the holder's post field, which onBindHolder replaces at each
            // bind, so a recycled row opens the post it currently shows.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, PostActivity.class);
            Bundle bundle = new Bundle();
            // The extras are passed in a Bundle under these keys: id, url, title and the comment
            // count.
            bundle.putInt("id", post.getId());
            bundle.putString("url", post.getUrl());
            bundle.putString("title", post.getTitle());
            bundle.putInt("count_comments", post.getComments().size());
            intent.putExtras(bundle);
            // Starting an activity from a Context that may not be an Activity requires the
            // new-task flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        void onBindHolder(Post newPost) {
            post = newPost;
            title.setText(newPost.getTitle());

            String pattern = "dd.MM.yyyy";
            // Formats as two-digit day, two-digit month and four-digit year separated by dots,
            // using the default locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            if (excerpt != null) {
                 // The excerpt's paragraph tags are removed before the rest of the HTML is turned
                 // into styled text; the null check allows the item layout to have no excerpt
                 // view.
                 excerpt.setText(Html.fromHtml(post.getExcerpt().replace("<p>","").replace("</p>","")));
            }
            author.setText(post.getAuthor().getName());
            // Shows the localized label followed by the comment count in parentheses, e.g. label
            // (3).
            comments.setText(mContext.getString(R.string.comments_title) + " ("+ post.getComments().size() + ")");
            date.setText(simpleDateFormat.format(post.getDate()));

            List<PostCategory> postCategories = post.getCategories();
            // Shows only the first category. With none, the text of a recycled view is cleared.
            if (postCategories != null && postCategories.size() > 0) category.setText(postCategories.get(0).getTitle());
            else category.setText("");
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }


    public class LoaderPostHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        LoaderPostHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.product_result_progress);
        }
        void setIntermediate() {
            // The loading row only needs its progress bar made visible; it shows no data.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
