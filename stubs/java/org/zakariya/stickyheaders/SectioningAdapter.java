// Stand-in for stickyheaders' SectioningAdapter (not on Maven Central); no sticky pinning.
package org.zakariya.stickyheaders;

import android.view.*;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {
  private static final int HEADER = 0, ITEM = 1, FOOTER = 2;
  public static class ViewHolder extends RecyclerView.ViewHolder { public ViewHolder(View v) { super(v); } }
  public static class ItemViewHolder extends ViewHolder { public ItemViewHolder(View v) { super(v); } }
  public static class HeaderViewHolder extends ViewHolder { public HeaderViewHolder(View v) { super(v); } }
  public static class FooterViewHolder extends ViewHolder { public FooterViewHolder(View v) { super(v); } }
  public static class GhostHeaderViewHolder extends ViewHolder { public GhostHeaderViewHolder(View v) { super(v); } }

  public abstract int getNumberOfSections();
  public abstract int getNumberOfItemsInSection(int s);
  public abstract boolean doesSectionHaveHeader(int s);
  public abstract boolean doesSectionHaveFooter(int s);
  public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup p, int t);
  public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup p, int t);
  public abstract FooterViewHolder onCreateFooterViewHolder(ViewGroup p, int t);
  public abstract GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup p);
  public void onBindItemViewHolder(ItemViewHolder h, int s, int i, int t) {}
  public void onBindHeaderViewHolder(HeaderViewHolder h, int s, int t) {}
  public void onBindFooterViewHolder(FooterViewHolder h, int s, int t) {}

  // row p -> {section, kind, item index}; past the end -> {row count}
  private int[] at(int p) {
    int rows = 0;
    for (int s = 0; s < getNumberOfSections(); s++) {
      int n = getNumberOfItemsInSection(s), h = doesSectionHaveHeader(s) ? 1 : 0, f = doesSectionHaveFooter(s) ? 1 : 0;
      int i = p - rows - h;
      if (i < n + f) return new int[]{s, i < 0 ? HEADER : i < n ? ITEM : FOOTER, i};
      rows += h + n + f;
    }
    return new int[]{rows};
  }

  public int getItemCount() { return at(Integer.MAX_VALUE)[0]; }
  public int getItemViewType(int p) { return at(p)[1]; }
  /**
   * Every view type handed to the subclass is 0 and no ghost header row is ever made, whereas the
   * library forwards each row's own user type and adds a ghost header row for each header.
   */
  public ViewHolder onCreateViewHolder(ViewGroup p, int type) {
    return type == HEADER ? onCreateHeaderViewHolder(p, 0) : type == FOOTER ? onCreateFooterViewHolder(p, 0) : onCreateItemViewHolder(p, 0);
  }
  public void onBindViewHolder(ViewHolder h, int p) {
    int[] a = at(p);
    if (a[1] == HEADER) onBindHeaderViewHolder((HeaderViewHolder) h, a[0], 0);
    else if (a[1] == FOOTER) onBindFooterViewHolder((FooterViewHolder) h, a[0], 0);
    else onBindItemViewHolder((ItemViewHolder) h, a[0], a[2], 0);
  }
}
