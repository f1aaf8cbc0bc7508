/*
 * Shows a scrolling list of deals fetched page by page from the deals endpoint, and loads the next
 * page as the user nears the end. onCreate builds the error panel and the RecyclerView, then
 * starts a DealsTask for page 1 unless the network is down. Each DealsTask fetches and parses its
 * page off the UI thread. It then appends the deals to the items list the adapter shares, or shows
 * an error. The scroll listener, currentPage and isLastPage together decide when the next task
 * runs and which page it asks for.
 */
package ru.solvetor;

import android.app.Activity;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.solvetor.model.Deal;
import ru.solvetor.model.DealResponse;
import ru.solvetor.util.General;
import ru.solvetor.util.HttpUtil;
import ru.solvetor.util.HumanTime;
import ru.solvetor.util.PriceUtils;

public class DealsActivity extends AbstractDrawerActivity {
    
    private static final String DEBUG_TAG = "DealsActivity";
    
    /**
     * Held so the inner task can pass the activity to HttpUtil.buildUrl.
     */
    private Activity activity;
    
    private LinearLayout errorContainer;
    private TextView error;
    private Button tryAgain;
    
    private RecyclerView mRecycler;
    private DealsRecyclerAdapter dRecyclerAdapter;

    /**
     * Checked for null at each use; tasks show it while a page loads and hide it afterwards.
     */
    protected View mFooterView;

    /**
     * The page the next DealsTask will request. The scroll listener moves it forward only after a
     * page has arrived, so a retry after a failure asks for the same page.
     */
    private Integer currentPage = 1;
    
    /**
     * Shared with the adapter by reference, so tasks append here and then notify the adapter.
     */
    private ArrayList<Deal> items = new ArrayList<Deal>();
    
    /**
     * Set once a fetched page number reaches the server's total page count; from then on the
     * scroll listener does nothing.
     */
    private boolean isLastPage = false;

    /**
     * The error views and the recycler must exist before showError can touch them. When offline,
     * the error panel with its retry button appears instead of a first request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_deals);
        activity = this;
        initErrorPage();
        initRecyclerView();
        if (!isNetworkAvailable()) {
            showError(getString(R.string.error_no_internet_connection), true);
        } else {
            new DealsTask().execute();
        }
    }
    
    private void initRecyclerView() {
        // The shared image loader must be initialized before any row binds its logo.
        Constants.imageLoader.init(ImageLoaderConfiguration.createDefault(getBaseContext()));
        mRecycler = (RecyclerView) findViewById(R.id.deals_recycler);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext(),LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(linearLayoutManager);
        dRecyclerAdapter = new DealsRecyclerAdapter(this.items);
        mRecycler.setAdapter(dRecyclerAdapter);
        // Loads the next page when the end of the list comes within visibleThreshold items
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            
            // Item count seen when the last page landed; a larger count means that page has
            // arrived. The loader row alone counts 1 before the first page.
            private int previousTotal = 1; 
            // Starts true because onCreate has already sent the request for page 1, so scrolling
            // must not start another before it arrives.
            private boolean loading = true;      
            
            // How many rows may remain below the visible ones before the next page is requested.
            private int visibleThreshold = 5;      
            int firstVisibleItem;
            int visibleItemCount;
            int totalItemCount;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = mRecycler.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                // Example: page 1 brings 20 deals, so the count is 21 with the loader row. The
                // first scroll sees 21 > 1, clears loading, stores 21 and moves currentPage to 2.
                // With 8 rows on screen starting at row 9, 21 - 8 = 13 is at most 9 + 5 = 14, so
                // page 2 is requested and loading stays set until the count grows past 21.
                if (!isLastPage) {
                    // If a page adds no deals, the count never grows, loading stays true and no
                    // further page is requested.
                    if (loading && (totalItemCount > previousTotal)) {
                        loading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                    if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                        new DealsTask().execute();
                        loading = true;
                    }
                }
            }
        });
    }
    
    /**
     * The error views are optional in the layout; without the container, showError falls back to a
     * toast. The retry button fetches currentPage, which is still the page that failed or was
     * never loaded.
     */
    private void initErrorPage() {
        errorContainer = (LinearLayout)findViewById(R.id.error_container);
        error = (TextView)findViewById(R.id.error);
        tryAgain = (Button)findViewById(R.id.btn_try_again);
        if (errorContainer != null) {
            errorContainer.setVisibility(View.GONE);
            tryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DealsTask().execute();
                }
            });
        }
    }
    
    /**
     * Hides the list while the message is shown; a later successful page reveals it again.
     */
    private void showError(String message, boolean displayTryAgain) {
        if (errorContainer != null) {
            errorContainer.setVisibility(View.VISIBLE);
            error.setText(message);
            if (displayTryAgain) {
                tryAgain.setVisibility(View.VISIBLE);
            } else {
                tryAgain.setVisibility(View.GONE);
            }
            mRecycler.setVisibility(View.GONE);
        } else {
            showToast(this, message);
        }
    }
    
    private class DealsTask extends AsyncTask<String, Integer, DealResponse> {
        // The page is taken on the UI thread when the task is made.
        private final int page = currentPage;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mFooterView != null) {
                mFooterView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected DealResponse doInBackground(String... params) {
            List<NameValuePair> urlParams = new LinkedList<NameValuePair>();
            urlParams.add(new BasicNameValuePair("page", String.valueOf(page)));
            String url = HttpUtil.buildUrl(activity, "/api/deals.php", urlParams);
            Gson gson = new Gson();
            DealResponse response = null;
            // Both streams close when the block ends. An exception returns whatever was parsed so
            // far: null unless the failure came after parsing, such as while closing the reader.
            try (InputStream is = HttpUtil.retrieveStream(url);
                 Reader reader = new InputStreamReader(is)) {
                response = gson.fromJson(reader, DealResponse.class);
                if (response == null) return null;
            } catch (Exception e) {
                return response;
            }
            return response;
        }

        @Override
        protected void onPostExecute(DealResponse response) {
            super.onPostExecute(response);
            if (mFooterView != null) {
                mFooterView.setVisibility(View.GONE);
            }
            // A null response means the request, the parse or the JSON body itself failed, so a
            // retry is offered.
            if (response == null) {
                showError(getString(R.string.error_no_response), true);
            } else {
                // For example, with 3 total pages, the task for page 3 marks the list complete.
                if (page >= response.getTotalPages()) isLastPage = true;
                String errorMessage = response.getErrorMessage();
                // Shown without a retry button; if the same response also carries deals, the block
                // below hides the panel again.
                if (errorMessage != null && errorMessage.trim().length() > 0) {
                    showError(errorMessage, false);
                }
                List<Deal> deals = response.getDeals();
                // An empty first page shows "not found"; an empty later page, such as one past the
                // end, leaves the listed deals.
                if (deals != null && deals.size() != 0) {
                    for (Deal dealitem: deals) {
                        items.add(dealitem);
                    }
                    dRecyclerAdapter.notifyDataSetChanged();
                    if (errorContainer != null) {                
                        errorContainer.setVisibility(View.GONE);
                        mRecycler.setVisibility(View.VISIBLE); 
                    }
                } else if (items.isEmpty()) {
                    showError(getString(R.string.products_not_found), true);
                }
            }
        }
    }
    
    
    /**
     * Reports one row more than there are deals, and that extra last row holds the loading
     * spinner. With 20 deals, positions 0 to 19 are deals and position 20 is the loader.
     */
    private class DealsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        
        private List<Deal> itemList;
        
        public DealsRecyclerAdapter(List<Deal> listitem) {
            this.itemList = listitem;
        }

        /**
         * Builds a view for each of the two types getItemViewType returns; any other type would
         * yield null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder retHolder = null;
            if (viewType == VIEW_TYPE_ITEM) {
                retHolder = new DealsHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.deal_list_item, parent, false));
            } else if (viewType == VIEW_TYPE_LOADING) {
                retHolder = new LoaderDealsHolder(LayoutInflater.from(getBaseContext()).inflate(R.layout.product_progress_item, parent, false));
            }
            return retHolder;
        }

        /**
         * Rows are recycled, so each bind sets the deal first and then replaces the listener and
         * every field the previous deal left.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DealsHolder) {
                ((DealsHolder)holder).setDeal(itemList.get(position));
                ((DealsHolder)holder).setOnViewClickListener();
                ((DealsHolder)holder).bindHolderbyDeal();
            } else if (holder instanceof LoaderDealsHolder) {
                ((LoaderDealsHolder)holder).setIntermediate();
            }
        }

        @Override
        public int getItemCount() {
            return itemList.size() + 1;
        }
        
        @Override
        public int getItemViewType(int position) {
            return (position == itemList.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }
        
    }

    
    private class DealsHolder extends RecyclerView.ViewHolder {
        private View holder;
        private TextView name;
        private TextView shop;
        private TextView type;
        private TextView timeleft;
        private TextView bought;
        private TextView discount;
        private TextView price;
        private TextView realprice; 
        private TextView boughtcount;
        private ImageView image;
        
        private Deal deal;
        
        public DealsHolder(View itemView) {
            super(itemView);
            holder = itemView;
            name = (TextView) itemView.findViewById(R.id.deal_item_textview_name);
            shop = (TextView) itemView.findViewById(R.id.deal_item_textview_shop);
            discount = (TextView) itemView.findViewById(R.id.deal_item_textview_discount);
            type = (TextView) itemView.findViewById(R.id.deal_item_textview_type);
            timeleft = (TextView) itemView.findViewById(R.id.deal_item_textview_time_left);
            bought = (TextView) itemView.findViewById(R.id.deal_item_textview_bought);
            price = (TextView) itemView.findViewById(R.id.deal_item_textview_price);
            realprice = (TextView) itemView.findViewById(R.id.deal_item_textview_real_price);
            boughtcount = (TextView) itemView.findViewById(R.id.deal_item_textview_boughtcount);
            image = (ImageView) itemView.findViewById(R.id.deal_item_image);
        }
        
        public void setDeal(Deal deal) { 
            this.deal = deal;
        }
        
        /**
         * The listener reads the deal field at click time, so a recycled row opens whatever deal
         * it shows then.
         */
        public void setOnViewClickListener() {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    General.goToDeal(view.getContext(), deal);
                }
            });
        }
        
        public void bindHolderbyDeal() {
            name.setText(deal.getName());
            shop.setText(deal.getShop());
            type.setText(deal.getType());
            // Each optional field is shown or hidden on every bind, since a recycled row may still
            // carry the previous deal's state. The time left is multiplied by 1000 before
            // HumanTime formats it.
            if (deal.getTimeLeft() != 0) {
                timeleft.setVisibility(View.VISIBLE);
                timeleft.setText(getResources().getString(R.string.lebel_time_left) + ": " + HumanTime.exactly(deal.getTimeLeft()*1000, getBaseContext()));
            } else {
                timeleft.setVisibility(View.GONE);
            }
            if (deal.getBought() != 0) {
                bought.setVisibility(View.VISIBLE);
                bought.setText(getResources().getString(R.string.lebel_bought) + " ");
                boughtcount.setVisibility(View.VISIBLE);
                boughtcount.setText(String.format("%d", deal.getBought()));
            } else {
                // The count goes with its label.
                bought.setVisibility(View.GONE);
                boughtcount.setVisibility(View.GONE);
            }
            // %.0f rounds half up to a whole number, so a discount of 37.5 shows as 38%.
            discount.setText(getResources().getString(R.string.lebel_discount) + ": " + String.format("%.0f%%", deal.getDiscount()));
            price.setText(PriceUtils.format(deal.getPrice(), deal.getCurrency(), getBaseContext()));
            realprice.setText(PriceUtils.format(deal.getRealPrice(), deal.getCurrency(), getBaseContext()));
            // ORing sets the strike-through flag without clearing other paint flags, and repeating
            // it on rebind changes nothing.
            realprice.setPaintFlags(realprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // With no logo URL the loader shows the no-picture image on the recycled row.
            if (image != null) {
                Constants.imageLoader.displayImage(deal.getLogoUrl(), image, Constants.displayImageOptions);
            }
        }
        
    }
    
    public class LoaderDealsHolder extends RecyclerView.ViewHolder {
        
        private ProgressBar progressBar;
        
        public LoaderDealsHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.product_result_progress);
        }
        
        /**
         * Makes the spinner visible each time the loader row is bound.
         */
        public void setIntermediate() {
            progressBar.setVisibility(View.VISIBLE);
        }
        
    }
}
