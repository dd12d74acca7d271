/*
 * An empty incoming packet type, named as the reply class by the request's ResponseType
 * annotation; the upload code never reads its content.
 */
package com.mellario.moposns.datapoint.upload;

import com.mellario.commons.codec.bean.AbsInPacket;

public class UploadDataPointResponse extends AbsInPacket {

}
