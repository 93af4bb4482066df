/*
 * Shows the signed-in user's loans in four swipeable tabs, each filled page by page from a server
 * through signed Volley POST requests. onCreate stores the activity in a static context, sets up
 * the toolbar, then binds a PageAdapter to the ViewPager and TabLayout, and the adapter creates
 * one PageFragment per tab index. Each fragment uses its index to pick one of four list sections,
 * builds that section's views once, fetches page 1, and appends each later page when the user
 * pulls up at the list end. The fragments build adapters and toasts from the static context, so it
 * must be set before any fragment view is created.
 */
package com.seldevo.weloan;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.weloan.util.HttpUtil;
import com.seldevo.weloan.util.MyApplication;
import com.seldevo.weloan.util.RequestSecurity;
import com.seldevo.weloan.util.RequestURL;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLoanActivity extends AppCompatActivity {
    /**
     * Set in onCreate and shared by every PageFragment for its SimpleAdapter and toasts; it stays
     * null until an activity has run onCreate and afterwards refers to the most recently created
     * one.
     */
    private static Context context;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The array length gives the pager its page count (4), and each position is also the fragment
     * index: 0 under review, 1 awaiting verification, 2 awaiting disbursement, 3 awaiting
     * repayment.
     */
    private String[] tabTitles={"等待审核","等待认证","等待放款","等待还款"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myloan);
        // Assigned before the pager is wired, because fragment views created later read this field
        // when they build their adapters.
        context=this;
        // initView must run before tabSelected, which dereferences the tabLayout and viewPager
        // fields it fills.
        initToolbar();
        initView();
        tabSelected();
        HttpUtil.checkNetState(this);
    }
    private void initToolbar(){
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the action bar's own title so that the centered toolbar_title TextView is the only
        // title shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title=(TextView)findViewById(R.id.toolbar_title);
        title.setText("我的借款");
        //设置导航按钮图标
        toolbar.setNavigationIcon(R.drawable.left_selector);

    }
    private void initView(){
        tabLayout=(TabLayout)findViewById(R.id.myloan_tab);
        viewPager=(ViewPager)findViewById(R.id.myloan_viewpager);
    }

    private void tabSelected(){

        // Fixed mode spreads all four tabs across the width instead of scrolling them.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        PageAdapter pageAdapter=new PageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        // Builds the tabs from the adapter's getPageTitle and keeps the selected tab and the
        // visible page in sync in both directions.
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * One fragment class serves all four tabs; myPage decides which of the four field groups below
     * is used, so in any instance the other three groups stay null. It is static so the framework
     * can recreate it without an enclosing activity instance.
     */
    public static class PageFragment extends Fragment{
        public static final String ARG_PAGE="ARG_PAGE";

        /**
         * Copied from the arguments in onCreate; 0, 1 and 2 pick their own sections, and any other
         * value falls through to the repayment section.
         */
        private int myPage;


        //分页
        int pendingPage=1;
        int ideningPage=1;
        int pendingLoanPage=1;
        int loanedDetailPage=1;

        //待审核模块
        private ListView pendingListView;
        /**
         * Every data list is the list its adapter was built on; rows are only added to it in place
         * followed by notifyDataSetChanged, so replacing the list object would disconnect it from
         * the adapter.
         */
        ArrayList<HashMap<String ,String>> pendingData;
        SimpleAdapter pendingAdapter;
        RefreshLayout pendingRefresh;

        //待认证模块
        private ListView ideningListView;
        ArrayList<HashMap<String ,String>> ideningData;
        PendingAdapter ideningAdapter;
        RefreshLayout ideningRefresh;

        //待放款模块
        private ListView pendingLoanListView;
        ArrayList<HashMap<String ,String>> pendingLoanData;
        SimpleAdapter pendingLoanAdapter;
        RefreshLayout pendingLoanRefresh;

        //待还款模块
        private ListView loanedDetailListView;
        ArrayList<HashMap<String ,String>> loanedDetailData;
        SimpleAdapter loanedDetailAdapter;
        RefreshLayout loanedDetailRefresh;

        /**
         * The page index travels in the arguments Bundle so it survives when the framework
         * recreates the fragment with its no-argument constructor.
         */
        public static PageFragment getInstance(int page){
            Bundle args=new Bundle();
            args.putInt(ARG_PAGE,page);
            PageFragment fragment=new PageFragment();
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getArguments is only non-null for fragments made through getInstance or restored
            // from one.
            myPage=getArguments().getInt(ARG_PAGE);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Each branch builds its views and starts its first fetch only when its data list is
            // still null. When the pager destroys a page's view and later asks for it again, the
            // fragment object is kept, so for example returning to tab 0 finds pendingData already
            // set and returns the same pendingRefresh with its loaded rows and page counter, with
            // no new request.
            if(myPage==0){
                if(pendingData==null){
                    pendingData=new ArrayList<>();
                    View view=inflater.inflate(R.layout.listview_template, container,false);
                    pendingListView=(ListView)view.findViewById(R.id.loan_list_template);
                    // The key array and id array are matched by position: applyTime goes to
                    // loanTime, serviceNumber to orderCode, status to pendingStatus.
                    pendingAdapter=new SimpleAdapter(context,pendingData,R.layout.myloan_pending_temp
                                ,new String[]{"applyTime","serviceNumber","status"},
                                new int[]{R.id.loanTime,R.id.orderCode,R.id.pendingStatus});
                    // The RefreshLayout, not the inflated root, is what this method returns, so it
                    // is detached from its current parent below.
                    pendingRefresh=(RefreshLayout)view.findViewById(R.id.refreshLayout);
                    pendingRefresh.setListView(pendingListView,pendingAdapter);
                    initPendingRefresh();
                    getPendingData();
                }
                // A view can have only one parent: on the first call the RefreshLayout still sits
                // inside the inflated template, and on later calls it may still sit in the old
                // container, so it is removed before being handed back to the pager.
                ViewGroup parent=(ViewGroup)pendingRefresh.getParent();
                if(parent!=null){
                    parent.removeView(pendingRefresh);
                }
                return pendingRefresh;
            }else if(myPage==1){
                if (ideningData==null){
                    ideningData=new ArrayList<>();
                    View view=inflater.inflate(R.layout.listview_template,container,false);
                    ideningListView=(ListView)view.findViewById(R.id.loan_list_template);
                    // Constructed with the same argument shape as the SimpleAdapters, mapping
                    // applyTime, serviceNumber and money to loanTime, orderCode and canLoanNum.
                    ideningAdapter=new PendingAdapter(context,ideningData,R.layout.myloan_idening_temp
                                    ,new String[]{"applyTime","serviceNumber","money"},
                                    new int[]{R.id.loanTime,R.id.orderCode,R.id.canLoanNum});
                    ideningRefresh=(RefreshLayout)view.findViewById(R.id.refreshLayout);
                    ideningRefresh.setListView(ideningListView,ideningAdapter);
                    initIdeningRefresh();
                    getIdeningData();
                }
                ViewGroup parent=(ViewGroup)ideningRefresh.getParent();
                if(parent!=null){
                    parent.removeView(ideningRefresh);
                }
                return ideningRefresh;
            }else if(myPage==2){
                if(pendingLoanData==null) {
                    pendingLoanData = new ArrayList<>();
                    View view = inflater.inflate(R.layout.listview_template, container, false);
                    pendingLoanListView = (ListView) view.findViewById(R.id.loan_list_template);
                    // Four columns here: the status text goes into pendingLoanStatus alongside the
                    // amount in canLoanNum.
                    pendingLoanAdapter = new SimpleAdapter(context, pendingLoanData, R.layout.myloan_pending_loan_temp
                            , new String[]{"applyTime", "serviceNumber", "money","status"},
                            new int[]{R.id.loanTime, R.id.orderCode, R.id.canLoanNum,R.id.pendingLoanStatus});
                    pendingLoanRefresh = (RefreshLayout) view.findViewById(R.id.refreshLayout);
                    pendingLoanRefresh.setListView(pendingLoanListView, pendingLoanAdapter);
                    initPendingLoanRefresh();
                    getPendingLoanData();
                }
                ViewGroup parent=(ViewGroup)pendingLoanRefresh.getParent();
                if(parent!=null){
                    parent.removeView(pendingLoanRefresh);
                }
                return pendingLoanRefresh;
            }else{
                if(loanedDetailData==null){
                    loanedDetailData=new ArrayList<>();
                    View view=inflater.inflate(R.layout.listview_template,container,false);
                    loanedDetailListView=(ListView)view.findViewById(R.id.loan_list_template);
                    // Reuses the pending-review row layout, binding the money text to the
                    // pendingStatus view.
                    loanedDetailAdapter=new SimpleAdapter(context,loanedDetailData,R.layout.myloan_pending_temp
                            ,new String[]{"applyTime","serviceNumber","money"},
                            new int[]{R.id.loanTime,R.id.orderCode,R.id.pendingStatus});
                    loanedDetailRefresh=(RefreshLayout)view.findViewById(R.id.refreshLayout);
                    loanedDetailRefresh.setListView(loanedDetailListView,loanedDetailAdapter);
                    initLoanedDetailRefresh();
                    getLoanedDetailData();
                }
                ViewGroup parent=(ViewGroup)loanedDetailRefresh.getParent();
                if(parent!=null){
                    parent.removeView(loanedDetailRefresh);
                }
                return loanedDetailRefresh;

            }
        }

        //待审核部分
        /**
         * 待审核请求
         */
        final void getPendingData(){

            // Marks the list as loading before the request is queued; every response path below
            // except an unmatched result value sets it back to false.
            pendingRefresh.setLoading(true);
            // Posts to the pending-review URL; the listener turns the JSON reply into rows, and
            // the error listener only clears the loading state.
            final StringRequest request=new StringRequest(Request.Method.POST, RequestURL.getPendingURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try{
                        JSONObject jsonObject=new JSONObject(response);
                        String statusCode=jsonObject.optString("statusCode");
                        // statusCode is compared as a string; a missing field reads as an empty
                        // string and so takes the permission-check-failed branch.
                        if("200".equals(statusCode)){
                            // optInt gives 0 for a missing or non-numeric result, and 0 matches
                            // none of the branches, so the loading state is left unchanged in that
                            // case.
                            int result=jsonObject.optInt("result");
                            if(result==1){
                                // The counter advances before the records are read, so if reading
                                // "record" throws, the page is still counted as fetched and the
                                // catch block only shows a toast.
                                pendingPage++;
                                // getJSONArray throws JSONException when "record" is absent or not
                                // an array; that is handled by the catch below.
                                JSONArray jsonArray=jsonObject.getJSONArray("record");
                                for(int i =0;i<jsonArray.length();i++){
                                    JSONObject dataInfo=jsonArray.optJSONObject(i);
                                    String applyTime=dataInfo.optString("applyTime");
                                    String serviceNumber=dataInfo.optString("serviceNumber");
                                    int status=dataInfo.optInt("status");
                                    HashMap<String,String> item=new HashMap<>();
                                    // Values are stored with their display prefixes, such as
                                    // application time and loan number, because the SimpleAdapter
                                    // shows the map values as given.
                                    item.put("applyTime","申请时间:"+applyTime);
                                    item.put("serviceNumber","借款编号:"+serviceNumber);
                                    // A status of 0, which is also what optInt returns when the
                                    // field is missing, shows as under review; every other value
                                    // shows as not passed.
                                    if(status==0){
                                        item.put("status","待审核");
                                    }else{
                                        item.put("status","未通过");
                                    }
                                    pendingData.add(item);
                                }
                                // Notified once after the whole page is appended, so the list
                                // redraws a single time per page.
                                pendingAdapter.notifyDataSetChanged();
                                pendingRefresh.setLoading(false);
                            }else if(result==-1){
                                //异常
                                pendingRefresh.setLoading(false);
                                makeToast("出错了");
                            }else if(result==2){
                                pendingRefresh.setLoading(false);
                            }
                        }else{
                            pendingRefresh.setLoading(false);
                            makeToast("权限校验失败");
                        }
                    }catch (JSONException e){
                        pendingRefresh.setLoading(false);
                        makeToast("json出错");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures end the loading state without a toast and without
                    // changing the page counter.
                    pendingRefresh.setLoading(false);
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String ,String>params=new HashMap<>();
                    String timestamp=String.valueOf(System.currentTimeMillis());
                    String signedMsg=RequestSecurity.getInstance()
                            .md532Request(new String[]{"userId="+MyApplication.getInstance().getUserId(),"page="+pendingPage}, timestamp);
                    params.put("timestamp",timestamp);
                    params.put("sign",signedMsg);
                    params.put("userId",String.valueOf(MyApplication.getInstance().getUserId()));
                    params.put("page",String.valueOf(pendingPage));
                    return params;
                }
            };
            // Queued through the application singleton; the call returns at once and the listeners
            // above run when the reply arrives.
            MyApplication.getInstance().addToRequestQueue(request);
        }
        /**
         * 待审核刷新
         */
        private void initPendingRefresh(){
            //上拉
            pendingRefresh.setOnLoadingListener(new RefreshLayout.OnLoadListener() {
                @Override
                public void onload() {
                    // Waits 1000 ms on the layout's own handler, so the next-page fetch runs on
                    // the main thread one second after the pull-up.
                    pendingRefresh.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    getPendingData();
                                }
                            }
                            ,1000);

                }
            });
            //下拉
            pendingRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-down only hides the refresh spinner; it does not refetch, reset the
                    // counter or clear the rows.
                    pendingRefresh.setRefreshing(false);
                }
            });

        }

        //待认证部分

        /**
         * 待认证请求
         */
        final void getIdeningData(){
            // Same request, signature and result handling as the pending-review fetch, against the
            // verification URL and with a money column; this method does not set the loading flag
            // before sending.
            final StringRequest request=new StringRequest(Request.Method.POST, RequestURL.getNeedIdenLoanURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try{
                        JSONObject jsonObject=new JSONObject(response);
                        String statusCode=jsonObject.optString("statusCode");
                        if("200".equals(statusCode)){
                            int result=jsonObject.optInt("result");
                            if(result==1){
                                ideningPage++;
                                JSONArray jsonArray=jsonObject.getJSONArray("record");
                                for(int i =0;i<jsonArray.length();i++){
                                    JSONObject dataInfo=jsonArray.optJSONObject(i);
                                    String applyTime=dataInfo.optString("applyTime");
                                    String serviceNumber=dataInfo.optString("serviceNumber");
                                    String money=dataInfo.optString("money");
                                    HashMap<String,String> item=new HashMap<>();
                                    item.put("applyTime","申请时间:"+applyTime);
                                    item.put("serviceNumber","借款编号:"+serviceNumber);
                                    // The amount is shown with an available-to-borrow prefix.
                                    item.put("money","可借款:"+money);
                                    ideningData.add(item);
                                }
                                ideningAdapter.notifyDataSetChanged();
                                ideningRefresh.setLoading(false);
                            }else if(result==-1){
                                //异常
                                ideningRefresh.setLoading(false);
                                makeToast("出错了");
                            }else if(result==2){
                                ideningRefresh.setLoading(false);
                            }
                        }else{
                            ideningRefresh.setLoading(false);
                            makeToast("权限校验失败");
                        }
                    }catch (JSONException e){
                        ideningRefresh.setLoading(false);
                        makeToast("json出错");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ideningRefresh.setLoading(false);
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String ,String>params=new HashMap<>();
                    String timestamp=String.valueOf(System.currentTimeMillis());
                    String signedMsg=RequestSecurity.getInstance()
                            .md532Request(new String[]{"userId="+MyApplication.getInstance().getUserId(),"page="+ideningPage}, timestamp);
                    params.put("timestamp",timestamp);
                    params.put("sign",signedMsg);
                    params.put("userId",String.valueOf(MyApplication.getInstance().getUserId()));
                    params.put("page",String.valueOf(ideningPage));
                    return params;
                }
            };
            MyApplication.getInstance().addToRequestQueue(request);

        }

        /**
         * 待认证刷新
         */
        private void initIdeningRefresh(){
            //下拉
            ideningRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // As in the other sections, a pull-down only ends the spinner and leaves the
                    // loaded pages as they are.
                    ideningRefresh.setRefreshing(false);
                }
            });

            //上拉
            ideningRefresh.setOnLoadingListener(new RefreshLayout.OnLoadListener() {
                @Override
                public void onload() {
                    // The next verification page is requested one second after the pull-up, using
                    // the ideningPage value current at send time.
                    ideningRefresh.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    getIdeningData();
                                }
                            }
                            ,1000);
                }
            });

        }

        //待放款部分
        /**
         * 待放款请求
         */
        final void getPendingLoanData(){
            // Same protocol as the other fetches, against the pending-disbursement URL, adding a
            // status column to each row.
            final StringRequest request=new StringRequest(Request.Method.POST, RequestURL.getPendingLoanURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try{
                        JSONObject jsonObject=new JSONObject(response);
                        String statusCode=jsonObject.optString("statusCode");
                        if("200".equals(statusCode)){
                            int result=jsonObject.optInt("result");
                            if(result==1){
                                pendingLoanPage++;
                                JSONArray jsonArray=jsonObject.getJSONArray("record");
                                for(int i =0;i<jsonArray.length();i++){
                                    JSONObject dataInfo=jsonArray.optJSONObject(i);
                                    String applyTime=dataInfo.optString("applyTime");
                                    String serviceNumber=dataInfo.optString("serviceNumber");
                                    String money=dataInfo.optString("money");
                                    int status=dataInfo.optInt("status");
                                    HashMap<String,String> item=new HashMap<>();
                                    item.put("applyTime","申请时间:"+applyTime);
                                    item.put("serviceNumber","借款编号:"+serviceNumber);
                                    item.put("money","可借款:"+money);
                                    // Status 3 shows as awaiting disbursement; any other value,
                                    // including a missing one read as 0, shows as rejected.
                                    if(status==3){
                                        item.put("status","待放款");
                                    }else{
                                        item.put("status","被拒绝");
                                    }

                                    pendingLoanData.add(item);
                                }
                                pendingLoanAdapter.notifyDataSetChanged();
                                pendingLoanRefresh.setLoading(false);
                            }else if(result==-1){
                                //异常
                                pendingLoanRefresh.setLoading(false);
                                makeToast("出错了");
                            }else if(result==2){
                                pendingLoanRefresh.setLoading(false);
                            }
                        }else{
                            pendingLoanRefresh.setLoading(false);
                            makeToast("权限校验失败");
                        }
                    }catch (JSONException e){
                        pendingLoanRefresh.setLoading(false);
                        makeToast("json出错");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures only clear the loading state here as well; the counter stays on the
                    // page that failed.
                    pendingLoanRefresh.setLoading(false);
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String ,String>params=new HashMap<>();
                    String timestamp=String.valueOf(System.currentTimeMillis());
                    String signedMsg=RequestSecurity.getInstance()
                            .md532Request(new String[]{"userId="+MyApplication.getInstance().getUserId(),"page="+pendingLoanPage}, timestamp);
                    params.put("timestamp",timestamp);
                    params.put("sign",signedMsg);
                    params.put("userId",String.valueOf(MyApplication.getInstance().getUserId()));
                    params.put("page",String.valueOf(pendingLoanPage));
                    return params;
                }
            };
            MyApplication.getInstance().addToRequestQueue(request);

        }

        /**
         * 待放款刷新
         */
        private void initPendingLoanRefresh(){
            //下拉
            pendingLoanRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    pendingLoanRefresh.setRefreshing(false);
                }
            });
            //上拉
            pendingLoanRefresh.setOnLoadingListener(new RefreshLayout.OnLoadListener() {
                @Override
                public void onload() {
                    // Next page of the disbursement list, requested after the same one-second
                    // delay.
                    pendingLoanRefresh.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    getPendingLoanData();
                                }
                            }
                            ,1000);
                }
            });
        }

        //待还款部分
        /**
         * 待还款请求
         */
        final void getLoanedDetailData(){
            // Same protocol against the repayment URL; rows carry time, number and amount, with no
            // status field read.
            final StringRequest request=new StringRequest(Request.Method.POST, RequestURL.getLoanedDetailURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try{
                        JSONObject jsonObject=new JSONObject(response);
                        String statusCode=jsonObject.optString("statusCode");
                        if("200".equals(statusCode)){
                            int result=jsonObject.optInt("result");
                            if(result==1){
                                loanedDetailPage++;
                                JSONArray jsonArray=jsonObject.getJSONArray("record");
                                for(int i =0;i<jsonArray.length();i++){
                                    JSONObject dataInfo=jsonArray.optJSONObject(i);
                                    String applyTime=dataInfo.optString("applyTime");
                                    String serviceNumber=dataInfo.optString("serviceNumber");
                                    String money=dataInfo.optString("money");
                                    HashMap<String,String> item=new HashMap<>();
                                    item.put("applyTime","申请时间:"+applyTime);
                                    item.put("serviceNumber","借款编号:"+serviceNumber);
                                    // Here the amount is shown with an amount-due prefix rather
                                    // than the available-to-borrow prefix used by the other
                                    // sections.
                                    item.put("money","应还款:"+money);
                                    loanedDetailData.add(item);
                                }
                                loanedDetailAdapter.notifyDataSetChanged();
                                loanedDetailRefresh.setLoading(false);
                            }else if(result==-1){
                                //异常
                                loanedDetailRefresh.setLoading(false);
                                makeToast("出错了");
                            }else if(result==2){
                                loanedDetailRefresh.setLoading(false);
                            }
                        }else{
                            loanedDetailRefresh.setLoading(false);
                            makeToast("权限校验失败");
                        }
                    }catch (JSONException e){
                        loanedDetailRefresh.setLoading(false);
                        makeToast("json出错");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loanedDetailRefresh.setLoading(false);
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String ,String>params=new HashMap<>();
                    String timestamp=String.valueOf(System.currentTimeMillis());
                    String signedMsg=RequestSecurity.getInstance()
                            .md532Request(new String[]{"userId="+MyApplication.getInstance().getUserId(),"page="+loanedDetailPage}, timestamp);
                    params.put("timestamp",timestamp);
                    params.put("sign",signedMsg);
                    params.put("userId",String.valueOf(MyApplication.getInstance().getUserId()));
                    params.put("page",String.valueOf(loanedDetailPage));
                    return params;
                }
            };
            MyApplication.getInstance().addToRequestQueue(request);
        }

        /**
         * 待还款刷新
         */
        private void initLoanedDetailRefresh(){
            //下拉
            loanedDetailRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-down in the repayment tab also only stops the spinner.
                    loanedDetailRefresh.setRefreshing(false);
                }
            });
            //上拉
            loanedDetailRefresh.setOnLoadingListener(new RefreshLayout.OnLoadListener() {
                @Override
                public void onload() {
                    // Pull-up schedules the next repayment page one second later.
                    loanedDetailRefresh.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    getLoanedDetailData();
                                }
                            }
                            ,1000);
                }
            });
        }

        /**
         * Toast封装
         * @param content toaST内容
         */
        final void makeToast(String content){
            // Built from the shared static context, so it needs the activity's onCreate to have
            // run; the toast is centered on screen instead of the default bottom position.
            Toast toast=Toast.makeText(context,content, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is what the toolbar navigation icon set in initToolbar sends; the activity
        // is closed and the event is still passed to the superclass.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner, non-static class so it can read the activity's tabTitles. FragmentPagerAdapter keeps
     * created fragments in the FragmentManager and calls getItem only when the fragment for a
     * position does not exist yet.
     */
    public class PageAdapter extends FragmentPagerAdapter{
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager position, 0 to 3, becomes the fragment's myPage and so chooses which list
            // section it shows.
            return PageFragment.getInstance(position);

        }

        @Override
        public int getCount() {
            // Returns 4, so positions 0 to 3 are the only indexes the pager asks for.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position indexes the same array, so tab labels follow the section order used by
            // PageFragment.
            return tabTitles[position];
        }
    }
}
