/*
 * Round-trips chat messages through toJson and fromJson. The first test fills every field a group
 * chat sends and compares both the reserialized JSON and selected getters. The second reads a
 * minimal body and expects an empty but usable attributes object and attachment list. The third
 * runs TextItem.breakLine at zero width on its own thread with a ten-second limit, so a loop that
 * never ends fails the test instead of hanging it.
 */
package com.minonix.iportal.db.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minonix.iportal.IPortalTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The chat message body sent over XMPP (XMPPManager.sendMessage) is read back by the receiving side (Message.fromJson). */
@RunWith(IPortalTestRunner.class)
public class MessageTest {

	@Test
	public void sentBodyReadsBackAsTheSameMessage() throws Exception {
		// filled as DialogClusterChatFragment.sendChat does
		Message msg = new Message();
		msg.setId("8812");
		msg.setFrom("u:1");
		msg.setTo("b:7");
		msg.setFromName("张三");
		msg.setToName("班级群");
		msg.setMessageType(1);
		msg.setBusinessType(2);
		msg.setBusinessTypeName("通知");
		msg.setContentType(10);
		msg.setContent("{\"pic\":{\"resId\":\"r1\"}}");
		msg.setTimeStamp(1418200000123L);
		msg.setContentVersion(1);
		msg.addAttachment("r1");
		msg.setAttributes(new JSONObject("{\"im_readType\":\"0\",\"im_mute\":1,\"im_at\":\"u:2,u:3\"}"));

		Message got = Message.fromJson(msg.toJson());

		// Comparing the two serializations covers every field at once, and the getters below pin
		// the values that receivers read.
		assertEquals(msg.toJson(), got.toJson());
		assertEquals("u:1", got.getFrom());
		assertEquals("张三", got.getFromName());
		assertEquals(10, got.getContentType());
		assertEquals(1418200000123L, got.getTimeStamp());
		assertEquals("r1", got.getAttachments().get(0));
		// MessageReceiver reads the mute flag this way
		assertEquals(1, got.getAttributes().getInt("im_mute"));
	}

	@Test
	public void bodyWithoutAttributesStillAnswersAttributeQueries() throws Exception {
		// The body has no attributes or attachment keys, yet getAttributes returns an object and
		// getAttachments an empty list, so callers need no null checks.
		Message got = Message.fromJson("{\"id\":\"1\",\"from\":\"u:2\",\"fromName\":\"李四\",\"contentType\":0,\"content\":\"你好\",\"timeStamp\":5}");
		assertEquals("你好", got.getContent());
		assertFalse(got.getAttributes().has("im_mute"));
		assertEquals(0, got.getAttachments().size());
	}

	@Test
	public void mixedTextBreaksEvenWhereNotOneCharacterFits() throws Exception {
		// ItemDialogMixLayout asks for lines of its width, which is 0 before its first layout
		com.minonix.iportal.db.msg.content.mix.TextItem text = new com.minonix.iportal.db.msg.content.mix.TextItem();
		text.setText("成绩");
		text.onAttachView(new com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout(org.robolectric.RuntimeEnvironment.getApplication()));
		// lines.get throws a TimeoutException if breakLine does not return within ten seconds.
		java.util.concurrent.Future<?> lines = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> text.breakLine(0, 0));
		// Two characters at width zero must still come out as at least two lines, one character
		// each.
		assertTrue(((Object[]) lines.get(10, java.util.concurrent.TimeUnit.SECONDS)).length >= 2); // one character a line, no endless loop
	}
}
