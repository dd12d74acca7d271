/*
 * Checks CodecUtils' TLV encoding. Each field is written as a 4-byte tag, a 4-byte length and its
 * value, all big-endian. tlv and join build expected byte strings by hand so encoder output can be
 * compared byte for byte. Decoding is checked against round trips and against hand-made input with
 * unknown tags.
 */
package com.mellario.commons.codec.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mellario.moposns.client.common.DomainConfigReqItem;
import com.mellario.moposns.client.common.DomainConfigReqItems;
import com.mellario.moposns.datapoint.upload.UploadDataPointRequest;
import com.mellario.moposns.service.packet.PushAckPacket;
import com.mellario.moposns.service.packet.PushMessagePacket;
import com.mellario.moposns.service.packet.PushPayload;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlvCodecTest {

    /** One TLV as the codec writes it: 4-byte tag, 4-byte length, value (big-endian). */
    static byte[] tlv(int tag, byte[] value) {
        // For example, tlv(305, {0,0,0,3}) gives 12 bytes: 00 00 01 31, then 00 00 00 04, then 00
        // 00 00 03.
        return ByteBuffer.allocate(8 + value.length).putInt(tag).putInt(value.length).put(value).array();
    }

    static byte[] join(byte[]... parts) {
        // The parts must fit in 8192 bytes; copyOf trims the result to what was written.
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return java.util.Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Test
    public void packetsRoundTripWithSuperclassFieldsAndLists() {
        PushMessagePacket msg = new PushMessagePacket();
        msg.setRespCode(7);
        msg.id = 42;
        msg.title = "标题";
        msg.content = "content";
        msg.path = "a/b";
        msg.argKey = "k";
        msg.argValue = "v";
        PushMessagePacket msgBack = CodecUtils.decode(CodecUtils.encode(msg), PushMessagePacket.class);
        // The values are compared through toString. A respCode set through the superclass setter
        // also survives the round trip.
        assertEquals(msg.toString(), msgBack.toString());
        assertEquals(7, msgBack.getRespCode());

        DomainConfigReqItems items = new DomainConfigReqItems();
        items.setDomainConfigItemList(new ArrayList<DomainConfigReqItem>());
        for (int type : new int[] {3, 9}) {
            DomainConfigReqItem item = new DomainConfigReqItem();
            item.setDomainType(type);
            items.getDomainConfigItemList().add(item);
        }
        byte[] itemsBytes = CodecUtils.encode(items);
        byte[] item3 = tlv(305, new byte[] {0, 0, 0, 3});
        byte[] item9 = tlv(305, new byte[] {0, 0, 0, 9});
        // Each list element becomes its own TLV with tag 600, wrapping the item's tag 305 int. The
        // list carries no count: two items are simply two 600 TLVs.
        assertArrayEquals(join(tlv(600, item3), tlv(600, item9)), itemsBytes);
        ArrayList<DomainConfigReqItem> listBack =
                CodecUtils.decode(itemsBytes, DomainConfigReqItems.class).getDomainConfigItemList();
        assertEquals(2, listBack.size());
        assertEquals(9, listBack.get(1).getDomainType());

        UploadDataPointRequest request = new UploadDataPointRequest();
        request.setSessionId("s1");
        request.setChannelId("ch");
        request.setClientType(35);
        request.setVersionCode(-2);
        request.setBody(new byte[] {1, 2, 3});
        byte[] requestBytes = CodecUtils.encode(request);
        UploadDataPointRequest requestBack = CodecUtils.decode(requestBytes, UploadDataPointRequest.class);
        assertArrayEquals(new byte[] {1, 2, 3}, requestBack.getBody());
        // Re-encoding the decoded request gives identical bytes, including the negative
        // versionCode.
        assertArrayEquals(requestBytes, CodecUtils.encode(requestBack));
    }

    @Test
    public void untaggedFieldsAreNotWrittenAndUnknownTagsAreSkipped() {
        PushAckPacket ack = new PushAckPacket();
        ack.data = new byte[] {9, 9};
        // The field set here is not written: the output is a single tag 1 TLV with four zero
        // bytes.
        assertArrayEquals(tlv(1, new byte[4]), CodecUtils.encode(ack));

        // The tags come out of order, and the unknown tag 999 with 5 bytes must be skipped using
        // its length. The 8-byte value is a long, {0,0,1,0} reads as 256, and the string is UTF-8.
        byte[] bytes = join(tlv(70910016, "t".getBytes()),
                tlv(999, new byte[] {1, 2, 3, 4, 5}),
                tlv(70910001, ByteBuffer.allocate(8).putLong(1L << 40).array()),
                tlv(70910013, new byte[] {0, 0, 1, 0}),
                tlv(70910004, "内容".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        PushPayload payload = CodecUtils.decode(bytes, PushPayload.class);
        assertEquals("t", payload.getTitle());
        assertEquals(1L << 40, payload.getSkyId());
        assertEquals(256, payload.getInterval());
        assertEquals("内容", payload.getContent());
    }
}
