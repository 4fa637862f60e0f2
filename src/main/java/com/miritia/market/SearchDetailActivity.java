/*
 * Shows search results for one keyword: launch stores the keyword in the intent, and onCreate sets
 * the title and back action, then calls requestSearch. That method URL-encodes the trimmed
 * keyword, puts it into UrlNewGet.URL_DATA_SEARCH and shows a HotFragment for that URL in the
 * fragment container.
 */
package com.miritia.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.UrlNewGet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchDetailActivity extends BaseActivity {
    private static final String EXTRA_KEY = "DETAILSEARCHKEY";
    String mSearchString;

    public static void launch(Context context, String key) {
        Intent intent = new Intent();
        intent.setClass(context, SearchDetailActivity.class);
        intent.putExtra(EXTRA_KEY, key);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_detail);
        String key = getIntent().getStringExtra(EXTRA_KEY);

        initTitle(key);
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                finish();
            }
        });

        requestSearch(key);
    }

    void requestSearch(String key) {

        String searchKey = key.trim();
        // A blank keyword shows a toast and no fragment, so the screen stays empty.
        if (TextUtils.isEmpty(searchKey)) {
            Toast.makeText(getApplicationContext(), "请输入搜索关键字", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Encodes for a query string, so a space becomes "+", for example "red shoe"
                // becomes "red+shoe"; if encoding fails, the trimmed keyword is used as is.
                searchKey = URLEncoder.encode(searchKey, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mSearchString = searchKey;
            String url = String.format(UrlNewGet.URL_DATA_SEARCH, mSearchString);
            HotFragment hotFragment = HotFragment.newInstance(url, false, false);
            openFragment(hotFragment);
        }

    }

    private void openFragment(BaseFragment hotFragment) {
        if (hotFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // replace rather than add, so each call leaves one result fragment in the container.
            transaction.replace(R.id.searchDetailActivity_fragment_game, hotFragment);
            transaction.commit();
        }
    }
}
