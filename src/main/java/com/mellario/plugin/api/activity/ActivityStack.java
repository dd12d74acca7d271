/*
 * Process-wide singleton that tracks open activities on a stack, with the newest on top. A logo
 * activity is held separately, outside the stack. Callers push activities as they appear and
 * remove or finish them when done. finishAll pops and finishes everything, then the logo activity.
 * Lookups return copies or null rather than failing on an empty stack.
 */
package com.mellario.plugin.api.activity;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

public class ActivityStack {
    
    /**
     * java.util.Stack is a Vector whose last element is the top, which is why getLastActivity uses
     * lastElement.
     */
    private Stack<Activity> activites = new Stack<Activity>();
    
    private static ActivityStack stack;
    
    private Activity logoActivity;
    
    private static final String TAG = ActivityStack.class.getName();
    
    private ActivityStack(){
        
    }
    
    /**
     * Creates the instance on the first call and checks again inside the class lock, so concurrent
     * first calls create only one instance.
     */
    public static ActivityStack getActivityStack(){
        if(stack == null){
            synchronized (ActivityStack.class) {
                if(stack == null){
                    stack = new ActivityStack();
                }
            }
        }
        return stack;
    }

    public void finish(Activity activity){
        Log.i(TAG, "开始销毁Activity" + activity);
        if(activity != null){
            activites.remove(activity);
            activity.finish();
        }
    }
    
    public void finishAll(){
        Log.i(TAG, "开始销毁所有的Activity");
        while(!activites.isEmpty()){
            // pop already removed the activity, so finish only calls activity.finish. pop never
            // returns null here because the loop stops once the stack is empty.
            finish(pop());
        }
        if(logoActivity != null){
            Log.i(TAG, "销毁LogoActivity");
            logoActivity.finish();
            logoActivity = null;
        }
        Log.i(TAG, "销毁完毕，清除Activity栈");
        activites.clear();
    }
    
    public void finishLogoActivity(){
        Log.i(TAG, "销毁LogoActivity");
        if(logoActivity != null){
            logoActivity.finish();
            logoActivity = null;
        }
    }
    
    /**
     * 获取与指定Fragment相关联的第一个Activity
     */
    public Activity getActivityByFragment(String fragmentClassName) {
    	ArrayList<Activity> list = new ArrayList<Activity>();
    	list.addAll(activites);
    	// The copy iterates bottom to top, so the oldest matching activity is returned.
    	for (Activity activity : list) {
    		 if(activity instanceof ShardActivity){
    			 // Needs an exact match on the canonical name of the fragment's class, in dotted
    			 // form.
    			 if(((ShardActivity) activity).getFragment().getClass().getCanonicalName().equals(fragmentClassName)){
    				 return activity;
    			 }
    		 }
		}
    	return null;
	}
    
    public ArrayList<Activity> getActivityList() {
		return new ArrayList<Activity>(activites);
	}
    
    public Activity getLastActivity(){
        return !activites.isEmpty() ? activites.lastElement() : null;
    }
    
    public Activity getLastActivityAt(int position){
        // Positions count from the top, starting at 1. With three activities, 1 gives
        // elementAt(2), the top, and 3 gives elementAt(0), the bottom. Zero, negatives or values
        // above size give null.
        return position > 0 && position <= activites.size() ? activites.elementAt(activites.size() - position) : null;
    }
    
    public Activity getLogoActivity(){
        return logoActivity;
    }
    public Activity peek(){
        return activites.isEmpty() ? null : activites.peek();
    }
    
    public Activity pop(){
        return !activites.isEmpty() ? activites.pop() : null;
    }
    
    public void push(Activity activity){
        // Null activities are skipped, so the stack never holds a null.
        if(activity != null && activites != null){
            activites.push(activity);
        }
    }
    
    public void remove(Activity activity){
        if(activity != null){
            activites.remove(activity);
        }
    }
    
    /**
     * The logo activity is kept off the stack, so size, pop and peek never include it. finishAll
     * and finishLogoActivity finish it and clear it.
     */
    public void setLogoActivity(Activity activity){
        logoActivity = activity;
    }
    
    public int size(){
        return activites != null ? activites.size() : 0;
    }
}
