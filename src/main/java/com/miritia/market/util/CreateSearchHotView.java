/*
 * Lays out keywords as clickable tag views with random backgrounds, packed into centred horizontal
 * rows of a parent layout. Each keyword is weighed by its length: under 6 characters is one share,
 * 6 to 9 is two and 10 or more is three. A row closes once it reaches three shares or the next
 * keyword won't fit. Keywords are taken from the front of the caller's list as they are placed, so
 * the list shrinks during the call, and anything left after nine rows stays in it.
 */
package com.miritia.market.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellano.anwan.R;

import java.util.ArrayList;

/**
 * 
 * 创建view
 * */

public class CreateSearchHotView {
	

	 /**
	  * Holds the row being filled. It is replaced by a fresh layout at the start of every row, so
	  * after a call it refers to the last row built.
	  */
	 static LinearLayout linearLayout = null;

	/**
	 * 注意,随机背景只有7张
	 * */
	static int backgrounds[] = new int[]{
		R.drawable.allcorners_green,
		R.drawable.allcorners_grv,
		R.drawable.allcorners_bluelight,
		R.drawable.allcorners_org,
		R.drawable.allcorners_redlight,
		R.drawable.allcorners_blue,
		R.drawable.allcorners_greenlight
	};
	
    /**
     * Rebuilds mainview from keys and gives every tag the same click listener. keys must be
     * non-null, and it is emptied from the front as tags are placed.
     */
    public static void creater(Context context,LinearLayout mainview,
    		final ArrayList<String> keys,ArrayList<Integer> colos,View.OnClickListener listener) {
    
		// An empty list leaves mainview untouched and only shows a failure toast.
		if(keys.size() > 0){
			//先清空原有view(注意要事先加入此语句,否则不断搜索,不断的添加,会添加大量垃圾布局)
			mainview.removeAllViewsInLayout();
			for(int i=0; i<9; i++){ //最多显示9行
				//至少显示一个数据项;
				int num = 0;
				
				//每次都要初始化;新布局
				linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setGravity(Gravity.CENTER);
				// keys.size() is re-read on each pass as items are removed. The whole row is
				// filled during the j == 0 pass through the chained blocks below; later passes
				// find num at 3 and do nothing.
				for(int j=0; j<keys.size(); j++){
					//num记录当前行已占用的宽度份额,到3时本行不再添加
					if(num == 0){
						Log.e("J_num == 0", ""+j);
						Log.e("size_num == 0", ""+keys.size());
						if(keys.size() == 0)break;
	                   	// With j at 0 this is the head of the list, so the first tag of a row is
	                   	// always placed whatever its length.
	                   	String keyword = keys.get(j);
	                   	int length = keyword.length();
	                   	TextView child = new TextView(context);
	                   	LinearLayout.LayoutParams params_child_tv = new LinearLayout.LayoutParams(
	                   			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                   	params_child_tv.setMargins(10, 5, 10, 5);
	                   	child.setLayoutParams(params_child_tv);
	                   	child.setPadding(10, 10, 10, 10);
	                   	child.setText(keyword);
	                   	child.setTextColor(Color.WHITE);
	                   	child.setTextSize(15);
	                   	// Math.random() is below 1, so this yields 0 to 6, one index for each
	                   	// entry of backgrounds.
	                   	int num1 = (int)(Math.random()*7);
	                   	child.setBackgroundResource(backgrounds[num1]);
	                   	linearLayout.addView(child);
	                   	child.setOnClickListener(listener);
	                	//注意迭代顺序
                     	keys.remove(j);//先删除
						
                     	//根据删除的内容标识设置接下来该显示几个
						if(length>=10)num = 3;
						if(length<10 && length >=6)num = 2;
						// For example, a 4-character keyword sets num to 1, so the next block may
						// still add one medium keyword or up to two short ones.
						if(length<6)num = 1;
					}
					// The previous keyword was removed, so get(j) now reads the next one in the
					// list.
					if(num == 1){
						Log.e("J_num == 1", ""+j);
						Log.e("size_num == 1", ""+keys.size());
						if(keys.size() == 0)break;
						String keyword = keys.get(j);
	                   	int length = keyword.length();
	                	// A keyword of 10 or more characters is not taken here; it stays at the
	                	// head of the list and starts the next row.
	                	if(length>=10)num = 3;
	                	if(length<10 && length >=6){
	                		TextView child = new TextView(context);
		                   	LinearLayout.LayoutParams params_child_tv = new LinearLayout.LayoutParams(
		                   			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		                   	params_child_tv.setMargins(10, 5, 10, 5);
		                   	child.setLayoutParams(params_child_tv);
		                   	child.setPadding(10, 10, 10, 10);
		                   	child.setText(keyword);
		                   	child.setTextSize(15);
		                   	child.setTextColor(Color.WHITE);
		                   	int num1 = (int)(Math.random()*7);
		                   	child.setBackgroundResource(backgrounds[num1]);
							linearLayout.addView(child);
		                   	child.setOnClickListener(listener);
		                	//注意迭代顺序
		                   	keys.remove(j);//先删除
		                   	// One share plus two fills the row.
		                   	num = 3;
	                	}
	                	if(length<6){
	                		TextView child = new TextView(context);
		                   	LinearLayout.LayoutParams params_child_tv = new LinearLayout.LayoutParams(
		                   			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		                   	params_child_tv.setMargins(10, 5, 10, 5);
		                   	child.setLayoutParams(params_child_tv);
		                   	child.setPadding(10, 10, 10, 10);
		                   	child.setText(keyword);
		                   	child.setTextColor(Color.WHITE);
		                   	child.setTextSize(15);
		                   	int num1 = (int)(Math.random()*7);
		                   	child.setBackgroundResource(backgrounds[num1]);
							linearLayout.addView(child);
		                   	child.setOnClickListener(listener);
		                	//注意迭代顺序
		                   	keys.remove(j);//先删除
		                   	// Two short tags use two shares, so the next block may add one more
		                   	// short tag.
		                   	num = 2;
	                	}
					}
					if(num == 2){
						Log.e("J_num == 2", ""+j);
						Log.e("size_num == 2", ""+keys.size());
						if(keys.size() == 0)break;
	                   	String keyword = keys.get(j);
	                   	int length = keyword.length();
	                	// A keyword of 6 or more characters closes the row without being removed.
	                	if(length>=10)num = 3;
	                	if(length<10 && length >=6)num = 3;
	                	if(length<6){
	                		TextView child = new TextView(context);
		                   	LinearLayout.LayoutParams params_child_tv = new LinearLayout.LayoutParams(
		                   			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		                   	params_child_tv.setMargins(10, 5, 10, 5);
		                   	child.setLayoutParams(params_child_tv);
		                   	child.setPadding(10, 10, 10, 10);
		                   	child.setText(keyword);
		                   	child.setTextSize(15);
		                   	child.setTextColor(Color.WHITE);
		                   	int num1 = (int)(Math.random()*7);
		                   	child.setBackgroundResource(backgrounds[num1]);
							linearLayout.addView(child);
		                   	child.setOnClickListener(listener);
		                	//注意迭代顺序
		                   	keys.remove(j);//先删除
		                   	num = 3;
	                	}
					}
				}

				//注意将新布局添加到主布局里
				mainview.addView(linearLayout);
				//注意跳出迭代
				if(keys.size() == 0)break;
			}
		}else{
			// Reached only when keys is empty on entry.
			Toast.makeText(context, "加载数据失败！", Toast.LENGTH_SHORT).show();
		}
		
    }

}
