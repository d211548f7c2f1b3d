package br.org.fenmetor.oabconvenio;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when the last row comes into view. page counts the times the list has grown,
 * so with full pages it is totalItemsCount / page size. A list that shrank (a refresh) starts
 * counting again.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    LinearLayoutManager layoutManager;

    /**
     * True while a page is on its way, so the loading row neither counts nor asks again.
     */
    boolean waitLoad = false;
    int currentPage = 0;
    int previousTotalItemCount = 0;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setWaitLoad(boolean waitLoad) {
        this.waitLoad = waitLoad;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (waitLoad)
            return;

        int totalItemCount = layoutManager.getItemCount();

        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = 0;
        }

        if (totalItemCount > previousTotalItemCount) {
            currentPage++;
            previousTotalItemCount = totalItemCount;
        }

        if (totalItemCount > 0 && layoutManager.findLastVisibleItemPosition() >= totalItemCount - 1)
            onLoadMore(currentPage, totalItemCount);
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
