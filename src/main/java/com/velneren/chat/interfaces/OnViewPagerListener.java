/*
 * Callbacks a paged list reports: setup finished, a page released, a page selected.
 */
package com.velneren.chat.interfaces;

public interface OnViewPagerListener {
    //初始化数据
    void onInitComplete();

    //释放
    void onPageRelease(boolean isNext, int position);

    //选中，是否滑动到底部
    void onPageSelected(int position, boolean isBottom);

}
