/*
 * Finds a request packet's response class by reading the @ResponseType annotation on its runtime
 * class, and returns null when the annotation is absent.
 */
package com.mellario.android.httpclient.ext;

import android.util.Log;

import com.mellario.commons.codec.bean.AbsOutPacket;

public abstract class ResponseHelper {
      public static Class<?> getResponseClazz(AbsOutPacket packet)
      {
    	  Class<?> annoClazz = packet.getClass();
          
          // ResponseType is not @Inherited, so a subclass of an annotated packet class yields null
          // unless it carries the annotation itself.
          ResponseType responseType= annoClazz.getAnnotation(ResponseType.class);
          Class<?> responseClazz=null;
          if(responseType!=null)
          {
        	  Log.d("", "responseClazz:"+responseType.clazz());
        	  responseClazz= responseType.clazz();
          }
          
          return responseClazz;
      }
}
