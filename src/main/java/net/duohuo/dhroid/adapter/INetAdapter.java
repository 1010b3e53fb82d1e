/*
 * Paging contract: refresh restarts, showNext loads the next page.
 */
package net.duohuo.dhroid.adapter;

public interface INetAdapter {

  void refresh();

  Boolean hasMore();

  void showNext();

  boolean isLoading();

}
