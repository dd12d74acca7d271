/*
 * The market server stand-in's push endpoints (issue: push notifications). Stands in for the
 * market server's SNS push and notice services: tests and runs queue pushes and messages on a
 * server (queuePush, queueMessage), the push service's polls take them, and clicks on pushes are
 * recorded. /snspush/getpush answers the oldest queued push newer than the pushId the client
 * sends (the last one it got), /snsnotice/getmessage hands out the queued messages in turn, and
 * /snspush/clickpush records the clicked push id and acknowledges with respCode 2000. An empty
 * answer carries no push (id 0) or no message (no title).
 */
package com.mellario.host;

import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;
import com.mellario.moposns.service.packet.PushAckPacket;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushEndpoints {
    /** What the server reads of the client's push requests (PushRequestPacket and its subclasses). */
    public static class Query {
        /** The last push id the client got, or the clicked push's id. */
        @TLVAttribute(tag = 71610001)
        public int pushId;
    }

    /** A push as the server sends it (the client reads it as PushMessagePacket). */
    public static class Push {
        @TLVAttribute(tag = 71610001)
        public int id;
        @TLVAttribute(tag = 71610002)
        public String title;
        @TLVAttribute(tag = 71610003)
        public String content;
        /** Launch type: 1 app screen, 2 other app, 3 browser. */
        @TLVAttribute(tag = 71610006)
        public String type;
        /** Seconds until the client's next poll. */
        @TLVAttribute(tag = 71610010)
        public int interval;
        @TLVAttribute(tag = 71610007)
        public String path;
        @TLVAttribute(tag = 71610008)
        public String argKey;
        @TLVAttribute(tag = 71610009)
        public String argValue;

        public Push() {
        }

        public Push(int id, String title, String content, String type, int interval) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.type = type;
            this.interval = interval;
        }
    }

    /** A message as the server sends it (the client reads it as PushPayload). */
    public static class Message {
        @TLVAttribute(tag = 70910013)
        public int interval;
        /** {"key":..,"value":..} for the screen's argument. */
        @TLVAttribute(tag = 70910014)
        public String args;
        @TLVAttribute(tag = 70910015)
        public String fragmentName;
        @TLVAttribute(tag = 70910001)
        public long skyId;
        @TLVAttribute(tag = 70910002)
        public String senderName;
        @TLVAttribute(tag = 70910016)
        public String title;
        @TLVAttribute(tag = 70910004)
        public String content;

        public Message() {
        }

        public Message(String title, String content, String fragmentName, int interval) {
            this.title = title;
            this.content = content;
            this.fragmentName = fragmentName;
            this.interval = interval;
        }
    }

    private final List<Push> pushes = new CopyOnWriteArrayList<Push>();
    private final Queue<Message> messages = new ConcurrentLinkedQueue<Message>();
    private final List<Integer> clicks = new CopyOnWriteArrayList<Integer>();

    private PushEndpoints() {
    }

    public static void queuePush(MarketServer server, Push push) {
        server.part(PushEndpoints.class).pushes.add(push);
    }

    public static void queueMessage(MarketServer server, Message message) {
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
                Push next = new Push();
                for (Push push : state.pushes) {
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
                Message next = state.messages.poll();
                return next != null ? next : new Message();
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
