/*
 * Fans each intent passed to notifyResult out to the IGetReceiverActionListener objects held in a
 * COWCompositeSupport. addListener returns a handle whose remove unregisters that listener, so
 * callers keep the handle rather than the listener to detach.
 */
package com.mellario.moposns.receives;

import android.content.Intent;

import com.mellario.moposns.api.IGetReceiverAction;
import com.mellario.moposns.api.IRemovable;
import com.mellario.moposns.api.listener.IGetReceiverActionListener;

import org.jocean.idiom.COWCompositeSupport;
import org.jocean.idiom.Visitor;

public class ReceiverActionImpl implements IGetReceiverAction {
    private final COWCompositeSupport<IGetReceiverActionListener> listeners =
	    new COWCompositeSupport<IGetReceiverActionListener>();

    private void notifyListeners(final Intent intent) {
	this.listeners.foreachComponent(new Visitor<IGetReceiverActionListener>() {
	    @Override
	    public void visit(final IGetReceiverActionListener listener) throws Exception {
			dispatch(listener);
	    }

	    private void dispatch(final IGetReceiverActionListener listener) {
			// Null entries are skipped rather than dereferenced.
			if (null != listener) {
		    	listener.onReceive(intent);
			}
	    }
	});
    }

    @Override
    public IRemovable addListener(final IGetReceiverActionListener listener) {
	// addComponent's boolean decides the result: null when the listener was not added, otherwise a
	// handle. The handle's remove reports true whatever removeComponent did.
	final boolean ret = this.listeners.addComponent(listener);
	return ret ? new IRemovable() {
	    @Override
	    public boolean remove() {
	    	ReceiverActionImpl.this.listeners.removeComponent(listener);
	    	return true;
	    }
	} : null;
    }


    @Override
    public void notifyResult(Intent intent ) {
    	notifyListeners(intent);
    }
}
