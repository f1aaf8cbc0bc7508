/*
 * Shows a paged list of shop products in a RecyclerView, with a bookmark toggle and an on-demand
 * translation of each product name. Paging works like this: a scroll listener asks the
 * OnLoadMoreListener for the next page near the end of the list, a null entry added by showLoading
 * is drawn as a progress row, and setLastPage stops scroll loading. Each ProductHolder fills its
 * row in initProductHolder and starts two kinds of AsyncTask. TranslateAsyncTask fetches a
 * translated name for that holder and drops the result if the row has been bound to another
 * product in the meantime. BookmarkAsyncTask posts the add or remove action with the product's
 * fields to the server after the star and the product flag have already changed on screen.
 */
package ru.solvetor.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import ru.solvetor.Constants;
import ru.solvetor.R;
import ru.solvetor.model.Product;
import ru.solvetor.model.TranslateResponse;
import ru.solvetor.util.General;
import ru.solvetor.util.HttpUtil;
import ru.solvetor.util.PriceUtils;

public class ProductRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ProductRecyclerAdapter";

    /**
     * Replaced by the constructor's list, so the adapter changes the caller's list in place.
     */
    private List<Product> mProducts = new ArrayList<>();
    private Context mContext;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mIsLoading;
    private int mLastVisibleItem;
    /**
     * A load starts once the last visible position is within 5 of the item count; with 40 entries,
     * that is when position 35 becomes visible.
     */
    private int mVisibleThreshold = 5;
    /**
     * Page last requested; scrolling adds one before calling the listener and loadPage sets it
     * directly.
     */
    private int mPage = 1;
    private boolean mIsLastPage;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Class constructor
     *
     * @param context  of activity that holds the list view
     * @param products of the list view
     */
    public ProductRecyclerAdapter(Context context, List<Product> products, RecyclerView rv, OnLoadMoreListener onLoadMoreListener) {
        mContext = context;
        mProducts = products;
        mOnLoadMoreListener = onLoadMoreListener;
        initLoadMore(rv);
    }

    private void initLoadMore(RecyclerView rv) {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!mIsLastPage) {
                    int totalItemCount = linearLayoutManager.getItemCount();
                    mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Runs on every scroll event; only the mIsLoading flag set by showLoading
                    // keeps repeated events from requesting more pages before the current one
                    // arrives.
                    if (!mIsLoading && totalItemCount <= (mLastVisibleItem + mVisibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mPage++;
                            mOnLoadMoreListener.onLoadMore(mPage);
                        }
                    }
                }
            }
        });
    }

    private void clear() {
        mProducts.clear();
        mIsLastPage = false;

        notifyDataSetChanged();
    }

    public void loadPage(int page) {
        // A page 1 request clears old products and the last-page flag before loading. Scrolling
        // then goes on from the page loaded here.
        if (page == 1 && !mProducts.isEmpty()) {
            clear();
        }
        mPage = page;
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore(page);
        }
    }

    public void showLoading() {
        mIsLoading = true;
        // The null entry becomes a loading row through getItemViewType.
        mProducts.add(null);
        notifyItemInserted(mProducts.size() - 1);
    }

    public void hideLoading() {
        mIsLoading = false;
        // Removes whatever entry is last, so it must be called before new products are appended;
        // after removal the size equals the old index of that entry.
        mProducts.remove(mProducts.size() - 1);
        notifyItemRemoved(mProducts.size());
    }

    public void setLastPage() {
        mIsLastPage = true;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.product_list_item, parent, false);
            return new ProductHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.product_progress_item, parent, false);
            return new LoaderHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProductHolder) {
            ProductHolder productHolder = (ProductHolder) holder;
            Product product = mProducts.get(position);
            productHolder.initProductHolder(product);
        } else if (holder instanceof LoaderHolder) {
            LoaderHolder loadingViewHolder = (LoaderHolder) holder;
            loadingViewHolder.setIntermediate();
        }
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are the progress placeholders; every other entry is drawn as a product.
        return mProducts.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Translates the product name of a holder into the device language.
     */
    public class TranslateAsyncTask extends AsyncTask<String, Integer, TranslateResponse> {
        /**
         * The holder is read again in onPostExecute. If the view was bound to another product
         * meanwhile, the result is dropped.
         */
        ProductHolder holder;
        /**
         * The product bound when the task was created, compared by identity in onPostExecute.
         */
        Product product;

        public TranslateAsyncTask(ProductHolder holder) {
            this.holder = holder;
            this.product = holder.product;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request: it hides the translate button and shows
            // the result container with its spinner.
            holder.transNameBtn.setVisibility(View.GONE);
            holder.transNameContainer.setVisibility(View.VISIBLE);
            holder.transNameProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected TranslateResponse doInBackground(String... strings) {

            List<NameValuePair> params = new LinkedList<>();
            // The text sent is what the name view shows, which may be the highlighted name with
            // its markup already rendered, translated from English into the device language.
            params.add(new BasicNameValuePair("text", holder.name.getText().toString()));
            params.add(new BasicNameValuePair("from_lang", "en"));
            params.add(new BasicNameValuePair("to_lang", mContext.getResources().getConfiguration().locale.getLanguage()));

            String url = HttpUtil.buildUrl(mContext, "/api/translate.php", params);
            Gson gson = new Gson();
            TranslateResponse tr = null;
            // Any failure while fetching or parsing leaves tr null, which onPostExecute shows as a
            // no-response message.
            try (InputStream inputStream = HttpUtil.retrieveStream(url);
                 Reader reader = new InputStreamReader(inputStream)) {
                tr = gson.fromJson(reader, TranslateResponse.class);

            } catch (Exception e) {
            }
            return tr;
        }

        @Override
        protected void onPostExecute(TranslateResponse tResponse) {
            if (holder.product != product) {
                return;
            }
            if (tResponse == null) {
                // Both branches hide the spinner and show the result view; only the text differs.
                holder.transNameProgress.setVisibility(View.GONE);
                holder.transName.setText(holder.transName.getContext().getString(R.string.error_no_response));
                holder.transName.setVisibility(View.VISIBLE);
            } else {
                holder.transNameProgress.setVisibility(View.GONE);
                holder.transName.setText(tResponse.getTransText());
                holder.transName.setVisibility(View.VISIBLE);
            }


        }
    }
    /**
     * Posts a bookmark change for one product; the action string passed to execute is sent as the
     * action field, with the values add or remove.
     */
    public class BookmarkAsyncTask extends AsyncTask<String, Integer, Boolean> {

        private Product product;

        BookmarkAsyncTask(Product product) {
            this.product = product;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The URL is built without query parameters, since the product data goes into the POST
            // body.
            final String url = HttpUtil.buildUrl(mContext, "/api/bookmark.php", new ArrayList<NameValuePair>());

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", strings[0]));
            params.add(new BasicNameValuePair("product_id", product.getId()));
            params.add(new BasicNameValuePair("product_short_url", String.valueOf(product.getShortUrl())));
            params.add(new BasicNameValuePair("product_name", String.valueOf(product.getName())));
            // Values are turned into strings with String.valueOf, so a null field is sent as the
            // text null.
            params.add(new BasicNameValuePair("product_price", String.valueOf(product.getPrice())));
            params.add(new BasicNameValuePair("product_logo", String.valueOf(product.getLogoUrl())));
            params.add(new BasicNameValuePair("product_in_stock", String.valueOf(product.isInStock())));
            params.add(new BasicNameValuePair("parser", String.valueOf(product.getParser())));
            params.add(new BasicNameValuePair("shop", product.getShop()));

            try {
                // The form body is URL-encoded as UTF-8 so that non-ASCII product names survive.
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                httpclient.execute(httppost);
            } catch (Exception e) {
                // On any failure the URL and all parameters are written to the crash log and the
                // exception is reported before false is returned.
                FirebaseCrash.logcat(Log.ERROR, TAG, "Can not " + strings[0] + " bookmark."
                        + " Url: " + url + ". Params: " + params.toString());
                FirebaseCrash.report(e);
                return false;
            } finally {
                // Each task makes its own client, and its connections are shut down whether the
                // request succeeded or threw.
                httpclient.getConnectionManager().shutdown();
            }
            // True only means the request completed; the response is not read.
            return true;
        }
    }
    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }

    public class ProductHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView shop;
        TextView price;
        TextView stock;
        TextView shipping;
        TextView transName;
        View transNameBtn;
        View transNameProgress;
        View transNameContainer;
        ImageView listImage;
        Product product;
        View holderView;
        ImageButton addToBookmark;

        /**
         * Device language read once per holder; it decides whether the translate button is offered
         * and falls back to en if it cannot be read.
         */
        String lang;

        ProductHolder(View itemView) {
            super(itemView);

            transNameBtn  = itemView.findViewById(R.id.btn_translate_name);
            transNameContainer = itemView.findViewById(R.id.container_translated_name);
            transNameProgress = itemView.findViewById(R.id.translated_name_progress);
            transName  = (TextView)itemView.findViewById(R.id.name_translated);
            addToBookmark = (ImageButton) itemView.findViewById(R.id.addToBookmark);

            name = (TextView) itemView.findViewById(R.id.name);
            shop = (TextView) itemView.findViewById(R.id.shop);
            price = (TextView) itemView.findViewById(R.id.price);
            shipping = (TextView) itemView.findViewById(R.id.shipping);
            stock = (TextView) itemView.findViewById(R.id.stock);
            listImage = (ImageView) itemView.findViewById(R.id.list_image);

            try {
                lang = mContext.getResources().getConfiguration().locale.getLanguage();
            } catch (Exception e) {
                lang = "en";
            }

            // Image loader setup is repeated here with the default configuration for each holder
            // that is created.
            Constants.imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

            holderView = itemView;
            holderView.setTag(this);

            holderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the product field when the row is clicked, so it follows whatever
                    // product was bound last.
                    General.goToProduct(mContext, product);
                }
            });
        }

        void initProductHolder(final Product product) {
            this.product = product;
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageButton bookmarkButton = (ImageButton) view;
                    // The current state is found by comparing the button's drawable with the
                    // enabled star; a match means the product is bookmarked and this click removes
                    // it.
                    if (bookmarkButton.getDrawable().getConstantState().equals(view.getResources().getDrawable(R.drawable.favourite_star_enabled).getConstantState())) {
                        // The model flag, icon and toast change at once, before the server request
                        // runs, and the request's result does not undo them.
                        product.setBookmark(false);
                        bookmarkButton.setImageDrawable(view.getResources().getDrawable(R.drawable.favourite_star_disabled));
                        Toast.makeText(view.getContext(), R.string.bookmark_product_deleted, Toast.LENGTH_SHORT).show();
                        new BookmarkAsyncTask(product).execute("remove");
                    } else {
                        product.setBookmark(true);
                        bookmarkButton.setImageDrawable(view.getResources().getDrawable(R.drawable.favourite_star_enabled));
                        Toast.makeText(view.getContext(), R.string.bookmark_product_added, Toast.LENGTH_SHORT).show();
                        new BookmarkAsyncTask(product).execute("add");
                    }
                }
            };

            if (transNameBtn != null) {
                // Rows are recycled, so for non-English devices the button is shown again and any
                // earlier translation, spinner or container is hidden on every bind.
                if (!lang.equals("en")) {
                    transNameBtn.setVisibility(View.VISIBLE);
                    transNameContainer.setVisibility(View.GONE);
                    transNameProgress.setVisibility(View.GONE);
                    transName.setVisibility(View.GONE);

                    transNameBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each click starts a new task bound to this holder; the task checks
                            // on completion that the holder still shows the same product.
                            new TranslateAsyncTask(ProductHolder.this).execute();
                        }
                    });

                }  else {
                    transNameBtn.setVisibility(View.GONE);
                }
            }

            if (addToBookmark != null) {
                addToBookmark.setOnClickListener(listener);
            }

            holderView.setTag(this);
            if (addToBookmark != null) {
                // Stores the adapter position at bind time in the bookmark button's tag.
                addToBookmark.setTag(getAdapterPosition());
            }

            if (addToBookmark != null) {
                // The icon is set from the product's bookmark flag so a recycled button does not
                // keep the previous row's star.
                if (product.isBookmark()) {
                    addToBookmark.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favourite_star_enabled));
                } else {
                    addToBookmark.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favourite_star_disabled));
                }
            }

            if (product.getNameHighlight() != null) {
                // A highlighted name is HTML and is rendered as styled text; without it the plain
                // name is shown.
                name.setText(Html.fromHtml(product.getNameHighlight()));
            } else {
                name.setText(product.getName());
            }

            shop.setText(product.getShop());
            float priceObject = product.getPrice();
            String priceCurrency = product.getCurrency();
            String priceValue;
            // A price of exactly 0 shows the contact-for-price text instead of a formatted amount.
            if (priceObject==0) {
                priceValue =mContext.getResources().getString(R.string.contact_price);
            } else {
                priceValue = PriceUtils.format(priceObject, priceCurrency, mContext);
            }
            price.setText(priceValue);
            String shippingValue = product.getShipping();
            String descrText ="";
            if (shippingValue != null) {
                // Only the codes free, paid and free_paid map to a label; null or any other code
                // leaves the text empty, which also clears a recycled row.
                if (shippingValue.equals("free")) {
                    descrText = mContext.getResources().getString(R.string.free_shipping);
                }  else if ( shippingValue.equals("paid")) {
                    descrText = mContext.getResources().getString(R.string.paid_shipping);
                }else if (shippingValue.equals("free_paid")) {
                    descrText = mContext.getResources().getString(R.string.free_paid_shipping);
                }
            }

            shipping.setText(descrText);

            if (product.isInStock()) {
                stock.setText(mContext.getResources().getString(R.string.product_status_in_stock));
            } else {
                stock.setText(mContext.getResources().getString(R.string.product_status_out_of_stock));
            }

            if (listImage != null) {
                String listImageUrl = product.getLogoUrl();
                // With no logo URL the loader shows the no-picture image.
                Constants.imageLoader.displayImage(listImageUrl, listImage, Constants.displayImageOptions);
            }
        }
    }


    public class LoaderHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public LoaderHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.product_result_progress);
        }

        public void setIntermediate() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
