/*
 * Stand-in for the admobadapter library's AdmobExpressRecyclerAdapterWrapper (not served here): wraps
 * a RecyclerView adapter and puts one ad row at the first ad index once the wrapped list reaches
 * past it; every other row goes to the wrapped adapter with its index shifted past the ad.
 */
package admobadapter.expressads;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.android.gms.ads.NativeExpressAdView;

public abstract class AdmobExpressRecyclerAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_AD = Integer.MIN_VALUE;

    private final Context context;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private int firstAdIndex;

    /**
     * testDevicesIds is ignored and no ad is ever requested here, unlike the admobadapter library,
     * which loads an ad into the ad views it creates.
     */
    public AdmobExpressRecyclerAdapterWrapper(Context context, String[] testDevicesIds) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public void setFirstAdIndex(int firstAdIndex) {
        this.firstAdIndex = firstAdIndex;
    }

    protected abstract ViewGroup wrapAdView(NativeExpressAdViewHolder adViewHolder, ViewGroup parent, int viewType);

    private boolean hasAd() {
        return adapter.getItemCount() > firstAdIndex;
    }

    private int wrappedPosition(int position) {
        return hasAd() && position > firstAdIndex ? position - 1 : position;
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount() + (hasAd() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasAd() && position == firstAdIndex) {
            return VIEW_TYPE_AD;
        }
        return adapter.getItemViewType(wrappedPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_AD) {
            NativeExpressAdViewHolder adViewHolder = new NativeExpressAdViewHolder(new NativeExpressAdView(context));
            return new RecyclerView.ViewHolder(wrapAdView(adViewHolder, parent, viewType)) {
            };
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != VIEW_TYPE_AD) {
            adapter.onBindViewHolder(holder, wrappedPosition(position));
        }
    }
}
