package com.ralterex.run.widget;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 放在 HeaderViewPagerLayout 的 ViewPager 里的页面：
 * 头部收起之后，由 getScrollableView() 返回的列表继续滚动
 */
public abstract class HeaderViewPagerFragment extends Fragment {

    /**
     * 本页可滚动的列表（页面尚未创建时可为 null）
     */
    public abstract View getScrollableView();
}
