package com.ralterex.run.main.fragment;

import android.app.Fragment;

/**
 * Right-hand tab of PersonDealActivity (title_deal_rg_rb2). The tab's button is hidden, so this
 * page is only ever constructed; it shows no content of its own.
 */
public class DealContentFragment_ensure extends Fragment {
}
