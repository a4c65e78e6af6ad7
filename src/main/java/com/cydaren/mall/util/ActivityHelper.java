/*
 * Static helpers shared by the mall's screens: full-screen window setup, the exit path back
 * through HomeActivity, wiring and highlighting of the five-item bottom navigation bar, building
 * the cart request string, warning dialogs, and turning HttpRequestThread result codes or
 * malformed JSON into alerts. bindNav reads the cart count from the XjContentProvider and the
 * login flag from MyApp at click time, so the target screen can change between taps. checkError
 * and parseJSON both report through popupAlert, so a caller's OnClickListener runs when the user
 * confirms the alert.
 */
package com.cydaren.mall.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.FenleiActivity;
import com.cydaren.mall.GoodsListActivity;
import com.cydaren.mall.HomeActivity;
import com.cydaren.mall.InfoActivity;
import com.cydaren.mall.MyApp;
import com.cydaren.mall.MyXjActivity;
import com.cydaren.mall.R;
import com.cydaren.mall.ShopcartActivity;
import com.cydaren.mall.ShopcartNothActivity;
import com.cydaren.mall.SigninActivity;
import com.cydaren.model.SearchCondition;
import com.cydaren.model.ShopcartGoods;
import com.cydaren.model.ShopcartGoodsList;
import com.cydaren.provider.XjContentProvider;

/**
 * Activity 帮助类
 * 
 */
public class ActivityHelper {
    
    /**
     * Sent to HomeActivity as the "flag" extra by exitApp.
     */
    public static final int APP_EXIT = 1;
    
    /**
     * Values for bindNav's whichSelect; NAV_SEL_NOTHING matches no branch, so no item is
     * highlighted.
     */
    public static final int NAV_SEL_NOTHING = -1;
    public static final int NAV_SEL_HOME = 0;
    public static final int NAV_SEL_FENLEI = 1;
    public static final int NAV_SEL_SHOPCART = 2;
    public static final int NAV_SEL_MY_XJ = 3;
    public static final int NAV_SEL_INFO = 4;
    
    //设置默认无标题，全屏
    public static void xjOnCreate(Activity activity) {
        // requestWindowFeature must be called before the activity sets its content view, so
        // xjOnCreate has to run before setContentView.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    //退出应用
    public static void exitApp(Activity ctx) {
        // CLEAR_TOP brings an existing HomeActivity to the front and removes the activities above
        // it, and the APP_EXIT extra goes with it; the task is then sent to the background and the
        // calling activity finished.
        Intent intent = new Intent(ctx, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("flag", APP_EXIT);
        ctx.startActivity(intent);
        
        // true lets the task move back even when ctx is not the task's root activity.
        ctx.moveTaskToBack(true);
        ctx.finish();
    }
    
    //选中导航
    private static void selNav(Activity activity, View homev, int idImageView, int idTextView, int pressedImage) {
        // Marks one item as selected by swapping the item's background, its icon to the pressed
        // drawable and its label to the nav_sel colour; both ids must exist in the activity's
        // layout or the casts fail on null.
        homev.setBackgroundResource(R.drawable.nav_pressed);
        ImageView iv = (ImageView)activity.findViewById(idImageView);
        iv.setImageResource(pressedImage);
        TextView tv = (TextView)activity.findViewById(idTextView);
        tv.setTextColor(activity.getResources().getColor(R.color.nav_sel));
    }
    
    //绑定导航条事件
    public static void bindNav(final Activity activity, final XjContentProvider provider, int whichSelect) {
        View bar_layout = activity.findViewById(R.id.nav_bar);
        // Screens whose layout has no nav_bar skip all binding; once the bar exists, all five item
        // layouts are used without null checks.
        if (null == bar_layout) return;
        
        View homev = activity.findViewById(R.id.nav_home_layout);
        homev.setOnClickListener( 
            new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the item of the screen already shown does nothing; otherwise
                    // CLEAR_TOP reuses the target if it is already in the back stack.
                    if (activity.getClass() != HomeActivity.class) {
                        Intent intent = new Intent(activity, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                }
            }
        );
        if (whichSelect == NAV_SEL_HOME) { //选中
            selNav(activity, homev, R.id.nav_home_image, R.id.nav_home_txt, R.drawable.nav_home_pressed);
        }
        
        
        View catev = activity.findViewById(R.id.nav_category_layout);
        catev.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    if (activity.getClass() != FenleiActivity.class) {
                        Intent intent = new Intent(activity, FenleiActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                }
            }
        );
        if (whichSelect == NAV_SEL_FENLEI) { //选中
            selNav(activity, catev, R.id.nav_category_image, R.id.nav_category_txt, R.drawable.nav_fenlei_pressed);
        }
        
        View shopcartv = activity.findViewById(R.id.nav_shopcart_layout);
        shopcartv.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    //判断购物车有多少件商品了
                    int count = provider.getShopcartGoodsCount();
                    if (count > 0) {
                        if (activity.getClass() != ShopcartActivity.class) {
                            Intent intent = new Intent(activity, ShopcartActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    } else {
                        if (activity.getClass() != ShopcartNothActivity.class) {
                            Intent intent = new Intent(activity, ShopcartNothActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        );
        if (whichSelect == NAV_SEL_SHOPCART) { //选中
            selNav(activity, shopcartv, R.id.nav_shopcart_image, R.id.nav_shopcart_txt, R.drawable.nav_shopcart_pressed);
        }
        
        View myxjv = activity.findViewById(R.id.nav_myxj_layout);
        myxjv.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    // Assumes the application object is a MyApp; bLogined decides between the
                    // personal page and sign-in.
                    MyApp app = (MyApp)activity.getApplicationContext();
                    if (app.bLogined) { //登陆了
                        if (activity.getClass() != MyXjActivity.class) {
                            Intent intent = new Intent(activity, MyXjActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    } else {
                        if (activity.getClass() != SigninActivity.class) {
                            //没有登陆先跳转到登陆页面
                            Intent intent = new Intent(activity, SigninActivity.class);
                            // Tells SigninActivity where to go after login, so the user lands on
                            // MyXjActivity.
                            intent.putExtra("backto", SigninActivity.BACKTO_MY_XJ);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        );
        if (whichSelect == NAV_SEL_MY_XJ) { //选中
            selNav(activity, myxjv, R.id.nav_myxj_image, R.id.nav_myxj_txt, R.drawable.nav_my_xj_pressed);
        }
        
        View infov = activity.findViewById(R.id.nav_info_layout);
        infov.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    if (activity.getClass() != InfoActivity.class) {
                        Intent intent = new Intent(activity, InfoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                }
            }
        );
        if (whichSelect == NAV_SEL_INFO) { //选中
            selNav(activity, infov, R.id.nav_info_image, R.id.nav_info_txt, R.drawable.nav_info_pressed);
        }
    }
    
    //转换ShopcartGoodsList为请求描述
    //example: "商品序号_商品编号_商品尺码_商品数量"
    public static String toRequestString(ShopcartGoodsList shopcartGoods) {
        // Skipped goods still use up their index, so the first field is the position in the whole
        // list, not a running count.
        StringBuffer sb = new StringBuffer();
        
        String slash = "_";
        int count = shopcartGoods.size();
        for (int i=0; i<count; ++i) {
            ShopcartGoods g = shopcartGoods.get(i);
            if (g.markDelete)
                continue; //跳过已标记为删除的商品
            // Example: three goods with the middle one marked deleted, the others comid 7, size M,
            // count 2 and comid 9, size L, count 1, give "0_7_M_2,2_9_L_1".
            sb.append(i + slash + g.getComid() + slash + g.getSize() + slash + g.getCount());
            sb.append(",");
        }
        // Stays null when the list is empty or every item is marked deleted; otherwise the
        // trailing comma is cut off.
        String requestStr = null;
        if (sb.length() > 0)
            requestStr = sb.substring(0,sb.length()-1); //去除最后的，
        return requestStr;
    }

    public static void popupAlert(Context ctx, String msg) {
        // The confirm button's listener is empty, so pressing it only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg)
               .setIcon(android.R.drawable.stat_sys_warning)
               .setPositiveButton(R.string.confirm, 
                       new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {}
               }
        );
        AlertDialog dialog = builder.create();
        dialog.show();        
    }

    public static void popupAlert(Context ctx, int msg, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Unlike the String overload, this one takes a string resource, adds the app name as title
        // and runs the caller's listener on confirm.
        builder.setMessage(msg)
               .setIcon(android.R.drawable.stat_sys_warning)
               .setTitle(R.string.app_name )
               .setPositiveButton(R.string.confirm, clickListener);
        AlertDialog dialog = builder.create();
        dialog.show();        
    }

    public static JSONObject parseJSON(Context ctx, String json, DialogInterface.OnClickListener clickListener) {
        JSONObject obj = null;
        try {
            // Returns null after showing the server-issue alert when the text is not valid JSON,
            // so callers must check for null.
            obj = JSON.parseObject(json);
        } catch (JSONException ex) {
            popupAlert(ctx, R.string.alert_server_issue, clickListener);
            CLog.v("wgl", ex.toString());
        }
        return obj;
    }

    // 0 : success
    // 1 : NETWORK_ISSUE
    // 2 : SERVER_ISSUE
    public static boolean checkError(Context ctx, int what, DialogInterface.OnClickListener clickListener) {
        boolean result = true;
        // Only the two error codes show an alert and return false; WHAT_HTTP_RESPONSE_200 and any
        // unlisted value return true with no dialog.
        switch (what) {
        case HttpRequestThread.WHAT_NETWORK_ERROR:
            popupAlert(ctx, R.string.alert_network_err, clickListener);
            result = false;
            break;
        case HttpRequestThread.WHAT_SERVER_RESPONSE_ERR:
            popupAlert(ctx, R.string.alert_server_issue, clickListener);
            result = false;
            break;
        }
        return result;
    }
    
    public static void goSearch(Activity currentActivity, String searchText, String searchTitle) {
        // Only the goods name is set on the condition; it travels as an extra, so SearchCondition
        // must be Serializable or Parcelable.
        SearchCondition cond = new SearchCondition();
        cond.goodsName = searchText;
        
        Intent intent = new Intent(currentActivity, GoodsListActivity.class);
        intent.putExtra("search_cond", cond);
        intent.putExtra("search_title", searchTitle);
        // Sent as false, so GoodsListActivity gets an explicit value for hide_category.
        intent.putExtra("hide_category", false);
        currentActivity.startActivity(intent);
    }

}
