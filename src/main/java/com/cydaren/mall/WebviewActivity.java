/*
 * Loads the "url" extra in a WebView with JavaScript on and a bridge named "mall", mirrors the
 * page title into the header, and intercepts two link forms to open native screens. The
 * WebViewClient shows the progress dialog when a page starts and hides it when it finishes or
 * fails, loading a bundled error page on failure. The Back key walks the web history before
 * leaving the activity.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cydaren.mall.util.CLog;
import com.cydaren.model.SearchCondition;
import com.cydaren.webkitbridge.JavaScriptInterface;

import java.net.URLDecoder;

public class WebviewActivity extends LoadingActivity {
	
	private WebView webView;
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.webview_activity);
		bLoadingInit = false;
		
		Intent data = this.getIntent();
		final TextView titleText = (TextView) findViewById(R.id.textTitle);
		
		String url = data.getStringExtra("url");
		
		webView = (WebView) findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Script in the loaded page can call JavaScriptInterface under the name "mall".
        webView.addJavascriptInterface(new JavaScriptInterface(this), "mall");
        
        webView.setWebViewClient(new WebViewClient(){
        	
        	@Override
        	public void onReceivedError(WebView view, int errorCode,
        			String description, String failingUrl) {
        		//加载错误提示页面
        		webView.loadUrl("file:///android_asset/html/loaderr.html");
        		hideProgressDialog();
        	}
        	
        	public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgressDialog();
                String title = webView.getTitle();
                titleText.setText(title);
            };
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgressDialog();
            }
        	
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		
        		String [] linkParts = URLDecoder.decode(url).split(":");
        		if(linkParts.length==2){
        			String proto = linkParts[0];
        			String data = linkParts[1];
        			
        			if(proto.equals("prod")){
        				Intent intent = new Intent(WebviewActivity.this, GoodsDetailActivity.class);
        				intent.putExtra("goods_id",Long.parseLong(data));
        				startActivity(intent);
        				return true;
        			}else if(proto.equals("search")){
        				SearchCondition cond = new SearchCondition();
        				cond.goodsName = data;
        				CLog.v("CYDAREN",data);
        				
        		 		Intent intent = new Intent(WebviewActivity.this, GoodsListActivity.class);
	 					intent.putExtra("search_title", data);
			 			intent.putExtra("search_cond", cond);
        				startActivity(intent);
        				return true;
        			}
        		}

        		// Returning false lets the WebView load the URL itself.
        		return false;
            }
        });
        webView.loadUrl(url);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
 
       // While the WebView has history, Back goes one page back and consumes the event; otherwise
       // default handling closes the activity.
       if(event.getAction()==KeyEvent.ACTION_DOWN ){
  
           switch(keyCode){
  
           case KeyEvent.KEYCODE_BACK:
  
              if(webView.canGoBack()){
  
            	  webView.goBack(); 
                  return true;
              }   
           }
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void startProgressTaskThread() {
		
	}
    
}
