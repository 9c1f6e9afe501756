package com.bellenor.liban.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bellenor.liban.R$layout;
import com.bellenor.liban.view.CustomListView;
import com.bellenor.liban.view.LoadingView;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * List of items with a loading row after them and, optionally, one before them (type 1, both
 * showing adapter_loading_view); items are type 0. The end row loads more items as soon as it is
 * shown; the start row loads them when tapped (loadMoreItemsStart). A row whose side has no more
 * items shows the no-more text. Without a load-start text there is no start row until the start
 * has no more items. Positions are list positions without header views; indices are item indices.
 */
public abstract class BaseAdapterInfiniteStartEnd<T> extends BaseAdapter {
  private static final int VIEW_TYPE_ITEM = 0;
  private static final int VIEW_TYPE_LOADING = 1;

  private final CustomListView listView;
  private final LayoutInflater inflater;
  private final String loadStartText;
  private final String loadingStartText;
  private final String loadingEndText;
  private final String noMoreStartText;
  private final String noMoreEndText;

  private final ArrayList<T> items = new ArrayList<>();
  private boolean loadingStart;
  private boolean loadingEnd;
  private boolean noMoreStart;
  private boolean noMoreEnd;

  public BaseAdapterInfiniteStartEnd(CustomListView listView, String loadingEndText, String noMoreStartText, String noMoreEndText) {
    this(listView, null, null, loadingEndText, noMoreStartText, noMoreEndText);
  }

  public BaseAdapterInfiniteStartEnd(CustomListView listView, String loadStartText, String loadingStartText, String loadingEndText,
      String noMoreStartText, String noMoreEndText) {
    this.listView = listView;
    this.inflater = LayoutInflater.from(listView.getContext());
    this.loadStartText = loadStartText;
    this.loadingStartText = loadingStartText;
    this.loadingEndText = loadingEndText;
    this.noMoreStartText = noMoreStartText;
    this.noMoreEndText = noMoreEndText;
  }

  protected abstract View getViewItem(int position, View convertView, ViewGroup parent);

  /** Starts loading items before the first one; returns true if loading started. */
  protected abstract boolean onLoadMoreItemsStart();

  /** Starts loading items after the last one; returns true if loading started. */
  protected abstract boolean onLoadMoreItemsEnd();

  protected abstract void setupLoadingView(LoadingView loadingView, boolean isStart);

  public Context getContext() {
    return listView.getContext();
  }

  public LayoutInflater getInflater() {
    return inflater;
  }

  /**
   * Replaces all items; scrollTo 1 shows the first item at the top, 2 the last item, 0 leaves the
   * list where it is.
   */
  public void setItems(List<? extends T> items, int scrollTo) {
    this.items.clear();
    this.items.addAll(items);
    loadingStart = loadingEnd = noMoreStart = noMoreEnd = false;
    notifyDataSetChanged();
    if (scrollTo != 0 && items.size() > 0)
      listView.setSelection(listView.getHeaderViewsCount() + getItemPositionByInd(scrollTo == 1 ? 0 : items.size() - 1));
  }

  public void addItemsStart(List<? extends T> items) {
    addItemsStart(items, false);
  }

  /** With replaceFirstItem the new items take the place of the current first item. */
  public void addItemsStart(List<? extends T> items, boolean replaceFirstItem) {
    if (replaceFirstItem && items.size() > 0 && this.items.size() > 0)
      this.items.remove(0);
    this.items.addAll(0, items);
    loadingStart = false;
    notifyDataSetChanged();
  }

  public void addItemsEnd(List<? extends T> items) {
    this.items.addAll(items);
    loadingEnd = false;
    notifyDataSetChanged();
  }

  public void setNoMoreItemsStart(boolean noMoreItemsStart) {
    noMoreStart = noMoreItemsStart;
    loadingStart = false;
    notifyDataSetChanged();
  }

  public void setNoMoreItemsEnd(boolean noMoreItemsEnd) {
    noMoreEnd = noMoreItemsEnd;
    loadingEnd = false;
    notifyDataSetChanged();
  }

  /**
   * Returns true if items are being loaded at the start after the call, false when there are no
   * more of them or the subclass did not start loading.
   */
  public boolean loadMoreItemsStart() {
    if (noMoreStart)
      return false;
    if (!loadingStart) {
      loadingStart = onLoadMoreItemsStart();
      notifyDataSetChanged();
    }
    return loadingStart;
  }

  public void clear() {
    items.clear();
    loadingStart = loadingEnd = noMoreStart = noMoreEnd = false;
    notifyDataSetChanged();
  }

  public ImmutableList<T> generateItems() {
    return ImmutableList.copyOf(items);
  }

  public int getItemsCount() {
    return items.size();
  }

  public T getItemAt(int ind) {
    return items.get(ind);
  }

  public int getItemIndByPosition(int position) {
    return hasStartRow() ? position - 1 : position;
  }

  public int getItemPositionByInd(int ind) {
    return hasStartRow() ? ind + 1 : ind;
  }

  public boolean isStartItem(int position) {
    return position == 0 && hasStartRow();
  }

  private boolean hasStartRow() {
    return items.size() > 0 && (loadStartText != null || noMoreStart);
  }

  private boolean isLoadingRow(int position) {
    return isStartItem(position) || position == getCount() - 1;
  }

  @Override
  public int getCount() {
    return items.size() > 0 ? items.size() + (hasStartRow() ? 2 : 1) : 0;
  }

  @Override
  public T getItem(int position) {
    return isLoadingRow(position) ? null : items.get(getItemIndByPosition(position));
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    return isLoadingRow(position) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  /** The start row is enabled while tapping it can load; the end row never is. */
  @Override
  public boolean isEnabled(int position) {
    if (isStartItem(position))
      return !noMoreStart && !loadingStart;
    return !isLoadingRow(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (!isLoadingRow(position))
      return getViewItem(position, convertView, parent);

    final LoadingView loadingView = convertView != null ? (LoadingView)convertView
        : (LoadingView)inflater.inflate(R$layout.adapter_loading_view, parent, false);
    final boolean isStart = isStartItem(position);
    setupLoadingView(loadingView, isStart);
    if (isStart) {
      loadingView.setProgresBarVisible(!noMoreStart && loadingStart);
      loadingView.setText(noMoreStart ? noMoreStartText : loadingStart ? loadingStartText : loadStartText);
    } else {
      if (!noMoreEnd && !loadingEnd)
        loadingEnd = onLoadMoreItemsEnd();
      loadingView.setProgresBarVisible(!noMoreEnd);
      loadingView.setText(noMoreEnd ? noMoreEndText : loadingEndText);
    }
    return loadingView;
  }
}
