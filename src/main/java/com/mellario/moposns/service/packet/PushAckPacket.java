/*
 * Response to a click report with no fields of its own; LaunchActionReceiver reads only its
 * response code.
 */
package com.mellario.moposns.service.packet;

import com.mellario.commons.codec.bean.AbsInPacket;

public class PushAckPacket extends AbsInPacket{

}
