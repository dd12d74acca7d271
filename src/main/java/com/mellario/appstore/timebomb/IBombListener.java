/*
 * Callback given each timed run's result, null when it failed.
 */
package com.mellario.appstore.timebomb;

public interface IBombListener {
    public void bomb(Object result);  
}
