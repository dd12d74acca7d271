/*
 * The market server stand-in's push endpoints. Stands in for the
 * market server's SNS push and notice services: tests and runs queue pushes and messages on a
 * server (queuePush, queueMessage), the push service's polls take them, and clicks on pushes are
 * recorded; pushes and messages are the app's own packets (PushMessagePacket, PushPayload),
 * filled as the server would. /snspush/getpush answers the oldest queued push newer than the
 * pushId the client sends (the last one it got), /snsnotice/getmessage hands out the queued
 * messages in turn, and /snspush/clickpush records the clicked push id and acknowledges with
 * respCode 2000. An empty answer carries no push (id 0) or no message (no title).
 */
package com.mellario.host;

import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;
import com.mellario.moposns.service.packet.PushAckPacket;
import com.mellario.moposns.service.packet.PushMessagePacket;
import com.mellario.moposns.service.packet.PushPayload;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.util.ReflectionHelpers;

public final class PushEndpoints {
    /** What the server reads of the client's push requests (PushRequestPacket and its subclasses). */
    public static class Query {
        /** The last push id the client got, or the clicked push's id. */
        @TLVAttribute(tag = 71610001)
        public int pushId;
    }

    /** A push as the server sends it, in the packet the client reads. */
    public static PushMessagePacket push(int id, String title, String content, String type, int interval) {
        PushMessagePacket push = new PushMessagePacket();
        push.id = id;
        push.title = title;
        push.content = content;
        ReflectionHelpers.setField(push, "type", type);
        ReflectionHelpers.setField(push, "interval", interval);
        return push;
    }

    /** A message as the server sends it, in the packet the client reads. */
    public static PushPayload message(String title, String content, String fragmentName, int interval) {
        PushPayload message = new PushPayload();
        ReflectionHelpers.setField(message, "title", title);
        ReflectionHelpers.setField(message, "content", content);
        ReflectionHelpers.setField(message, "fragmentName", fragmentName);
        ReflectionHelpers.setField(message, "interval", interval);
        return message;
    }

    private final List<PushMessagePacket> pushes = new CopyOnWriteArrayList<PushMessagePacket>();
    private final Queue<PushPayload> messages = new ConcurrentLinkedQueue<PushPayload>();
    private final List<Integer> clicks = new CopyOnWriteArrayList<Integer>();

    private PushEndpoints() {
    }

    public static void queuePush(MarketServer server, PushMessagePacket push) {
        server.part(PushEndpoints.class).pushes.add(push);
    }

    public static void queueMessage(MarketServer server, PushPayload message) {
        server.part(PushEndpoints.class).messages.add(message);
    }

    /** The push ids whose click the server was told of, in order. */
    public static List<Integer> clicks(MarketServer server) {
        return server.part(PushEndpoints.class).clicks;
    }

    static void register(MarketServer server) {
        final PushEndpoints state = server.keep(new PushEndpoints());
        server.handleTlv("/snspush/getpush", Query.class, new MarketServer.Packets<Query>() {
            @Override
            public Object answer(Query request) {
                PushMessagePacket next = new PushMessagePacket();
                for (PushMessagePacket push : state.pushes) {
                    if (push.id > request.pushId && (next.id == 0 || push.id < next.id)) {
                        next = push;
                    }
                }
                return next;
            }
        });
        server.handleTlv("/snsnotice/getmessage", Query.class, new MarketServer.Packets<Query>() {
            @Override
            public Object answer(Query request) {
                PushPayload next = state.messages.poll();
                return next != null ? next : new PushPayload();
            }
        });
        server.handleTlv("/snspush/clickpush", Query.class, new MarketServer.Packets<Query>() {
            @Override
            public Object answer(Query request) {
                state.clicks.add(request.pushId);
                PushAckPacket ack = new PushAckPacket();
                ack.setRespCode(2000);
                return ack;
            }
        });
    }
}
