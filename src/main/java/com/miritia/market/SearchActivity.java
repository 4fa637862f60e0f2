/*
 * Runs the search screen: a keyword box, a grid of hot keywords downloaded from the server, a
 * search history kept in MyACache, a three-page pager of suggested apps, and a badge counting the
 * apps in the local database. onCreate registers the refresh receiver, binds the views in initUI,
 * then runs initData (which needs those views) and the two network loads. Typed searches and
 * hot-key taps append the word to the colon-delimited HOT_KEY string; the history tab parses that
 * string back into hashSet. Typed, hot-key and history searches all end in PostSearchKey followed
 * by SearchDetailActivity.launch, and onDestroy unregisters the receiver.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.UrlNewGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.util.Md5Factory;
import com.miritia.market.util.MyACache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_KEY = "EXTRA_KEY";
    /**
     * Cache key for the history, stored as one string where each keyword is followed by ':', for
     * example "shoes:bags:".
     */
    public static final String HOT_KEY = "hotkeyhistroy";
    private MyHistoryListAdapter historyListAdapter;
    private AutoCompleteTextView searchact_key_edit;
    private ImageView searchact_key_btn;
    private TextView search_number;
    private ListView search_history_listview;
    private TextView search_clearhistroy;
    private GridView searcht_addhotkey_gridView;
    private View search_pager_ind1;
    private View search_pager_ind2;
    private View search_pager_ind3;
    private TextView search_transh;
    private TextView searchact_subline0;
    private TextView searchact_subline1;
    private MyGridAdapter myGridAdapter;
    private HotKeyClick hotKeyClick;
    private View search_titlelayout;
    private View search_gonelayout2;
    /**
     * Parsed history entries; being a set, a word searched twice appears once, and the display
     * order follows set iteration rather than search order.
     */
    private HashSet<String> hashSet;
    private ArrayList<String> keys;
    /**
     * Hot keyword titles shown by MyGridAdapter; refreshData's callback clears and refills this
     * list.
     */
    private ArrayList<String> mTitles;
    private ArrayList<Integer> colos;
    /**
     * Loading dialog currently on screen, kept so showLoadingDialog can dismiss it before showing
     * another or when loading ends.
     */
    ProgressDialogFragment mDialogFragment;
    private MyACache aCache;
    private ViewPager search_pager;

    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchact);
        // The receiver is registered here so the unregister in onDestroy has a receiver to remove;
        // initUI must precede initData because initData sets listeners on the views initUI finds.
        registerProgressReceiver();
        initUI();
        initData();
        getData();
        // Sets the badge at once instead of waiting for the first refresh broadcast.
        RefreshDownloadNum();

    }

    private void initData() {

        hashSet = new HashSet<String>();
        aCache = MyACache.get(mActivity);
        hotKeyClick = new HotKeyClick();

        keys = new ArrayList<String>();
        colos = new ArrayList<>();

        // Asynchronous, so the grid stays empty until the callback runs; no dialog is shown here,
        // and the callback's showLoadingDialog(false) then finds none to dismiss.
        refreshData();

        search_transh.setOnClickListener(this);
        searchact_key_btn.setOnClickListener(this);
        search_clearhistroy.setOnClickListener(this);

        // A history tap re-runs a past search without appending it to HOT_KEY again.
        search_history_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's own list, which is what getView displays, so
                // the tapped row and the searched word match.
                String string = historyListAdapter.getData().get(position);
                new PostSearchKey().execute(string);

                SearchDetailActivity.launch(mActivity, string);
            }
        });
    }

    private void initUI() {
        mTitles = new ArrayList<>();
        search_gonelayout2 = findViewById(R.id.search_gonelayout2);

        searcht_addhotkey_gridView = (GridView) findViewById(R.id.searcht_addhotkey_gridView);
        myGridAdapter = new MyGridAdapter();
        searcht_addhotkey_gridView.setAdapter(myGridAdapter);

        //输入框
        searchact_key_edit = (AutoCompleteTextView) findViewById(R.id.searchact_key_edit);
        // The keyboard's done action triggers the same search as the search button.
        searchact_key_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchKeyword();
                    return true;
                }
                // Returning false for other actions lets the system handle them as usual.
                return false;    // 注意此处，默认返回的是false
            }
        });

        search_titlelayout = findViewById(R.id.search_titlelayout);
        searchact_key_btn = (ImageView) findViewById(R.id.searchact_key_btn);

        //管理按钮
        search_number = (TextView) findViewById(R.id.search_number);
        ImageView search_back = (ImageView) findViewById(R.id.search_back);
        View search_manage = findViewById(R.id.search_manage);

        search_history_listview = (ListView) findViewById(R.id.search_history_listview);
        search_clearhistroy = (TextView) findViewById(R.id.search_clearhistroy);

        //界面指示器
        search_pager_ind1 = findViewById(R.id.search_pager_ind1);
        search_pager_ind2 = findViewById(R.id.search_pager_ind2);
        search_pager_ind3 = findViewById(R.id.search_pager_ind3);

        search_transh = (TextView) findViewById(R.id.search_transh);

        searchact_subline0 = (TextView) findViewById(R.id.searchact_subline0);
        searchact_subline1 = (TextView) findViewById(R.id.searchact_subline1);


        search_pager = (ViewPager) findViewById(R.id.search_pager);
        search_pager.setOnPageChangeListener(new MyOnPageChangeListener());

        ////设置监听
        search_manage.setOnClickListener(this);
        search_back.setOnClickListener(this);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.searcht_addview_layout);
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.searchct_radiogroup);
        // Switches between the hot keyword layout and the history layout; the history is re-read
        // from the cache each time its tab is chosen, so searches made since the last visit
        // appear.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                  @Override
                                                  public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                      final RadioButton radio_history = (RadioButton) group.findViewById(R.id.tab_history);
                                                      RadioButton radio_hotkey = (RadioButton) group.findViewById(R.id.tab_hotkey);

                                                      switch (checkedId) {
                                                          case R.id.tab_hotkey:
                                                              layout.setVisibility(View.VISIBLE);
                                                              search_gonelayout2.setVisibility(View.GONE);
                                                              //设置颜色
                                                              searchact_subline0.setBackgroundColor(0xff58aa0c);
                                                              // The chosen tab's underline is opaque green; the
                                                              // other gets the same color with alpha byte 00,
                                                              // which makes it fully transparent.
                                                              searchact_subline1.setBackgroundColor(0x0043a200);
                                                              break;
                                                          case R.id.tab_history:

                                                              layout.setVisibility(View.GONE);
                                                              search_gonelayout2.setVisibility(View.VISIBLE);
                                                              //设置颜色
                                                              searchact_subline1.setBackgroundColor(0xff58aa0c);
                                                              searchact_subline0.setBackgroundColor(0x0043a200);

                                                              String asString = aCache.getAsString(HOT_KEY);
                                                              // Null means no history was ever saved or it has
                                                              // been cleared, so the clear button is hidden.
                                                              if (asString != null) {
                                                                  // split drops trailing empty strings, so
                                                                  // "shoes:bags:" yields exactly ["shoes", "bags"].
                                                                  String[] split = asString.split(":");
                                                                  hashSet.clear();
                                                                  for (int i = 0; i < split.length; i++) {
                                                                      hashSet.add(split[i]);
                                                                  }
                                                                  // The history adapter is built lazily on the first
                                                                  // visit to this tab, so historyListAdapter stays
                                                                  // null until then.
                                                                  if (historyListAdapter == null) {
                                                                      historyListAdapter = new MyHistoryListAdapter(hashSet);
                                                                      search_history_listview.setAdapter(historyListAdapter);
                                                                  } else {
                                                                      historyListAdapter.setData(hashSet);
                                                                  }
                                                                  search_clearhistroy.setVisibility(View.VISIBLE);
                                                              } else {
                                                                  search_clearhistroy.setVisibility(View.GONE);
                                                              }

                                                              break;
                                                      }
                                                  }
                                              }

        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_back:
                finish();
                break;
            case R.id.searchact_key_btn:
                searchKeyword();
                break;
            case R.id.search_manage:
                ManageActivity.launch(mActivity, "OTHER_MSG");

                break;
            case R.id.search_clearhistroy:
                // The cache is read again after removal, and the in-memory list is cleared only if
                // the key is really gone; otherwise the screen is left as it was.
                aCache.remove(HOT_KEY);
                String aString = aCache.getAsString(HOT_KEY);
                if (aString == null) {
                    hashSet.clear();
                    historyListAdapter.setData(hashSet);
                    search_clearhistroy.setVisibility(View.GONE);
                }
                break;
            case R.id.search_transh:
                // The trash button re-downloads the hot keywords with the dialog showing;
                // refreshData's callback dismisses it whether or not the request succeeded.
                showLoadingDialog(true);
                refreshData();
                break;
        }
    }

    /**
     * Trims the box text; empty input only shows a toast and stores nothing, otherwise the word is
     * appended to the history ("shoes:" plus "bags" gives "shoes:bags:") before dosearch runs.
     */
    private void searchKeyword() {
        String trim = searchact_key_edit.getText().toString().trim();

        if (trim.equals("")) {
            Toast.makeText(mActivity, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
        } else {
            String string = aCache.getAsString(HOT_KEY);
            if (string != null) {
                aCache.put(HOT_KEY, string + trim + ":");
            } else {
                aCache.put(HOT_KEY, trim + ":");
            }
            // dosearch repeats the emptiness check, which always passes here because trim is
            // already non-empty.
            dosearch(trim);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    ProgressBroadcastReceiver mBroadcastReceiver;

    /**
     * Listens for the refresh action so the badge follows database changes while this screen is
     * open; must be paired with the unregister in onDestroy.
     */
    void registerProgressReceiver() {
        mBroadcastReceiver = new ProgressBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ANWAN_ACTION_REFRESH");
        registerReceiver(mBroadcastReceiver, filter);
    }

    public class ProgressBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String actionString = intent.getAction();
                if (!TextUtils.isEmpty(actionString) && actionString.equals("ANWAN_ACTION_REFRESH")) {
                    // Recounts the stored apps exactly as RefreshDownloadNum does.
                    ArrayList<AppInfo> allAppInfos = DbFun.instance(mActivity).getAllAppInfos();
                    int size = allAppInfos.size();
                    if (size > 0) {
                        search_number.setVisibility(View.VISIBLE);
                        search_number.setText(size + "");
                    } else {
                        search_number.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Counts the AppInfo rows in the database: zero hides the badge, and for example 3 shows "3".
     */
    private void RefreshDownloadNum() {
        ArrayList<AppInfo> allAppInfos = DbFun.instance(mActivity).getAllAppInfos();
        int size = allAppInfos.size();
        if (size > 0) {
            search_number.setVisibility(View.VISIBLE);
            search_number.setText(size + "");
        } else {
            search_number.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the text of the tapped view, so it must be attached only to TextViews, as
     * MyGridAdapter does; the word is appended to the history, posted, and its results screen is
     * opened.
     */
    class HotKeyClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TextView textView = (TextView) v;
            String trim = textView.getText().toString().trim();
            String string = aCache.getAsString(HOT_KEY);
            if (string != null) {
                aCache.put(HOT_KEY, string + trim + ":");
            } else {
                aCache.put(HOT_KEY, trim + ":");
            }
            new PostSearchKey().execute(trim);
            SearchDetailActivity.launch(mActivity, trim);
        }
    }

    /**
     * GridView only uses getCount and getView here; getItem and getItemId return fixed
     * placeholders.
     */
    class MyGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled cell keeps its ViewHolder in the tag, so the TextView lookup happens only
            // when a cell is first inflated.
            if (convertView == null) {

                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.search_addhot_gridview, null);
                viewHolder.addhot = (TextView) convertView.findViewById(R.id.addhot);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.addhot.setText(mTitles.get(position));
            // The listener is set again on every bind, since a recycled cell now shows another
            // title and HotKeyClick reads the text at tap time.
            viewHolder.addhot.setOnClickListener(new HotKeyClick());

            return convertView;
        }

        class ViewHolder {
            TextView addhot;
        }
    }

    /**
     * Downloads hot keywords with a 15 s timeout and no caching; on success mTitles is replaced by
     * each object's "title" from the "data" array and the grid is refreshed, while on error the
     * old titles stay.
     */
    void refreshData() {
        final ArrayList<String> strings = new ArrayList<String>();
        Ion.with(mActivity)
                .load(UrlNewGet.URL_HOT_KEY)
                .setTimeout(15000)
                .noCache()
                        // have the ion response parsed for us automatically
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // this is called back onto the ui thread, no Activity.runOnUiThread or Handler.post necessary.
                        if (e == null) {
                            JsonArray asJsonArray = result.getAsJsonArray("data");

                            mTitles.clear();

                            for (int i = 0; i < asJsonArray.size(); i++) {
                                Random random = new Random();
                                int r = random.nextInt(256);
                                int g = random.nextInt(256);
                                int b = random.nextInt(256);
                                int color = Color.rgb(r, g, b);

                                JsonObject asJsonObject = (JsonObject) asJsonArray.get(i);
                                String asString = asJsonObject.get("title").getAsString();
                                mTitles.add(asString);
                            }
                            // Shuffling makes the grid order change on every load.
                            Collections.shuffle(mTitles);
                            myGridAdapter.notifyDataSetChanged();
                        }
                        // Runs on success and failure alike, so the dialog never outlives the
                        // request.
                        showLoadingDialog(false);
                    }
                });

    }

    /**
     * Appends a fixed suffix to today's date formatted as yyyy-MM-dd and returns
     * Md5Factory.encryption of that text, so the value changes once per day; PostSearchKey is its
     * only caller.
     */
    private String getMd5Psw() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String format = formatter.format(curDate);
        format += "tyzswordtotal";
        String makeMD5 = Md5Factory.encryption(format);
        return makeMD5;
    }

    /**
     * Any existing dialog is dismissed first, and exceptions from that dismiss are ignored;
     * passing false only dismisses, while true then shows a new dialog under the tag "dialog".
     */
    void showLoadingDialog(boolean bShow) {
        if (mDialogFragment != null) {
            try {
                mDialogFragment.dismiss();
            } catch (Exception e) {
            }
        }
        if (bShow) {
            mDialogFragment = ProgressDialogFragment.newInstance("努力加载中...");
            mDialogFragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    private void getData() {
        // UrlGet.getMd5() is sent as the apimd query parameter of the suggestion request.
        String md5 = UrlGet.getMd5();
        String url = "http://www.appmarket.example/index.php?m=catlist&c=port&a=guess&apimd=" + md5;

        Ion.with(mActivity).load(url)
                .setTimeout(15000)
                .noCache()
                        // have the ion response parsed for us automatically
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // this is called back onto the ui thread, no Activity.runOnUiThread or Handler.post necessary.
                if (e == null) {
                    JsonArray datas = result.getAsJsonArray("data");

                    ArrayList<AppInfo> appInfosByJsonArray = getAppInfosByJsonArray(datas);

                    ArrayList<AppInfo> list1 = new ArrayList<AppInfo>();
                    ArrayList<AppInfo> list2 = new ArrayList<AppInfo>();
                    ArrayList<AppInfo> list3 = new ArrayList<AppInfo>();
                    // count advances with i, so it always equals the current index.
                    int count = 0;
                    for (int i = 0; i < appInfosByJsonArray.size(); i++) {
                        // n/3 uses integer division, and n/3*2 is (n/3)*2. For n=12 the pages get
                        // indices 0–3, 4–7 and 8–11 (4 apps each); the last page takes any
                        // remainder.
                        if (count < appInfosByJsonArray.size() / 3) {
                            list1.add(appInfosByJsonArray.get(i));
                        }
                        if (count >= appInfosByJsonArray.size() / 3 && count < appInfosByJsonArray.size() / 3 * 2) {
                            list2.add(appInfosByJsonArray.get(i));
                        }
                        // count <= size always holds inside the loop, so the third page takes
                        // every index from (n/3)*2 on; for n=10, n/3=3, giving 0–2, 3–5 and 6–9,
                        // and for n below 3 the first two pages are empty and the third holds
                        // every app.
                        if (count >= appInfosByJsonArray.size() / 3 * 2 && count <= appInfosByJsonArray.size()) {
                            list3.add(appInfosByJsonArray.get(i));
                        }

                        count++;
                    }

                    ArrayList<com.miritia.market.BaseFragment> arrayList = new ArrayList<>();
                    arrayList.add(SearchPagerFragment.newInstance(list1));
                    arrayList.add(SearchPagerFragment.newInstance(list2));
                    arrayList.add(SearchPagerFragment.newInstance(list3));

                    // A new adapter replaces the pager's content; MyOnPageChangeListener colors
                    // the dots for positions 0–2, matching these three fragments.
                    search_pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), arrayList));

                }
            }
        });
    }


    /**
     * Converts each element in order with AppInfo.getAppInfoByJsonObject; getAsJsonObject throws
     * for an element that is not a JSON object.
     */
    public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray jsonArray) {
        int size = jsonArray.size();
        ArrayList<AppInfo> infos = new ArrayList<AppInfo>();
        for (int i = 0; i < size; i++) {
            JsonElement jsonElement = jsonArray.get(i);
            JsonObject asJsonObject = jsonElement.getAsJsonObject();
            AppInfo appInfoByJsonObject = AppInfo.getAppInfoByJsonObject(asJsonObject);
            infos.add(appInfoByJsonObject);
        }
        return infos;
    }

    /**
     * Empty text only shows a toast; otherwise the keyword is posted and the results screen opens
     * without waiting for the post.
     */
    private void dosearch(final String trim) {
        if (TextUtils.isEmpty(trim)) {
            Toast.makeText(mActivity, "请输入关键字", Toast.LENGTH_SHORT).show();
        } else {

            new PostSearchKey().execute(trim);
            SearchDetailActivity.launch(mActivity, trim);
        }
    }

    /**
     * Copies the set into a list so that getView and the item click see the same positions;
     * setData replaces the copy and tells the list view to redraw.
     */
    class MyHistoryListAdapter extends BaseAdapter {

        ArrayList<String> strings = new ArrayList<String>();

        public MyHistoryListAdapter(HashSet<String> hashSet) {
            Iterator<String> iterator = hashSet.iterator();
            while (iterator.hasNext()) {
                strings.add(iterator.next());
            }
        }

        public void setData(HashSet<String> hashSet) {
            strings.clear();
            Iterator<String> iterator = hashSet.iterator();
            while (iterator.hasNext()) {
                strings.add(iterator.next());
            }
            notifyDataSetChanged();
        }

        public ArrayList<String> getData() {
            return strings;
        }

        @Override
        public int getCount() {
            return strings.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, with no reuse of convertView.
            View inflate = getLayoutInflater().inflate(R.layout.search_key_item, null);
            TextView textView = (TextView) inflate.findViewById(R.id.search_item_title);
            textView.setText(strings.get(position));
            return inflate;
        }
    }

    /**
     * Only onPageSelected acts: it marks the dot of the selected page and greys the other two, and
     * any position beyond 2 is ignored.
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    search_pager_ind1.setBackgroundResource(R.drawable.small_circle);
                    search_pager_ind2.setBackgroundResource(R.drawable.small_circle_grey);
                    search_pager_ind3.setBackgroundResource(R.drawable.small_circle_grey);
                    break;
                case 1:

                    search_pager_ind1.setBackgroundResource(R.drawable.small_circle_grey);
                    search_pager_ind2.setBackgroundResource(R.drawable.small_circle);
                    search_pager_ind3.setBackgroundResource(R.drawable.small_circle_grey);
                    break;
                case 2:

                    search_pager_ind1.setBackgroundResource(R.drawable.small_circle_grey);
                    search_pager_ind2.setBackgroundResource(R.drawable.small_circle_grey);
                    search_pager_ind3.setBackgroundResource(R.drawable.small_circle);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * doInBackground only passes the keyword through, so the request is started in onPostExecute
     * on the UI thread.
     */
    class PostSearchKey extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            return strings[0];
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            String md5Psw = getMd5Psw();
            // POST方式
            FinalHttp fh = new FinalHttp();
            // 设置超时时间
            fh.configTimeout(1500);

            AjaxParams params = new AjaxParams();

            params.put("m", "catlist");
            params.put("c", "index");
            params.put("a", "searchwords");
            params.put("word", "1");
            params.put("md", s);

            fh.post("http://www.searchwords.example/shouji/index.php", params, new AjaxCallBack<Object>() {
                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                }

                @Override
                public void onSuccess(Object t) {
                    // The response is only logged and failures are passed on unhandled; navigation
                    // to the results screen has already happened, so the outcome never affects the
                    // search.
                    Log.e("", t.toString());

                    super.onSuccess(t);
                }
            });
        }
    }

    /**
     * Holds the three prebuilt fragments and returns the same instance for a position whenever the
     * pager asks for it again.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<BaseFragment> views;

        public MyPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> list) {
            super(fm);
            views = list;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment baseFragment = views.get(position);
            return baseFragment;
        }

    }
}
