/*
 * Covers the chat object's message jobs in a public channel that another user owns and the
 * connected player belongs to: sending, paging through history, hiding and unhiding, and
 * reporting. Results are read from the native callbacks and, where the server keeps state, from
 * ChatServer as the other user sees it.
 */
package org.norvanex.cpp.Chat;

import static org.junit.Assert.assertEquals;

import com.sendbird.android.channel.ChatServer;
import com.sendbird.android.message.BaseMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChatMessagesTest extends ChatTestCase {

    private String tavernOfBob() throws Exception {
        connectAnn();
        return bobCreates("Tavern", "publicGroup", true, "ann").getUrl();
    }

    /**
     * Sums up the call-th onMessagesLoaded as its count followed by first..last message, or as an
     * empty string for an empty page. For example, the thirty messages m6 to m35 read "30
     * m6..m35".
     */
    private static String loaded(int call) throws Exception {
        JSONArray messages = new JSONObject(calls("onMessagesLoaded").get(call).get(1)).getJSONArray("messages");
        if (messages.length() == 0) return "";
        return messages.length() + " " + messages.getJSONObject(0).getString("message") + ".."
                + messages.getJSONObject(messages.length() - 1).getString("message");
    }

    @Test
    public void sendMessageSendsTextDataAndCustomTypeAndReportsTelemetry() throws Exception {
        String url = tavernOfBob();
        chat.sendMessage(url, "hi bob", "{\"color\":\"red\"}", "player");
        idle();
        JSONObject sent = json("onMessageSent", 1);
        assertEquals("hi bob {\"color\":\"red\"} player ann", sent.getString("message") + " " + sent.getString("data")
                + " " + sent.getString("messageType") + " " + sent.getJSONObject("sender").getString("userId"));
        // Telemetry for the sent message carries the channel URL as its third argument.
        assertEquals(url, last("messageSentTelemetry").get(2));
        BaseMessage received = ChatServer.messages("bob", url).get(0);
        // The id reported to native matches the stored message that the other user sees.
        assertEquals(sent.getString("messageId"), String.valueOf(received.getMessageId()));
    }

    @Test
    public void sendMessageWhileMutedReportsTheSdkError() throws Exception {
        String url = tavernOfBob();
        ChatServer.mute("bob", url, "ann", "", 60);
        chat.sendMessage(url, "hi bob", "", "player");
        idle();
        // While muted, the send fails with SDK code 900041 and no success is reported.
        assertEquals(List.of(url, "900041"), last("onMessageSentError").subList(0, 2));
        assertEquals(List.of(), calls("onMessageSent"));
    }

    @Test
    public void loadMessagesGivesTheNewestAndLoadPreviousMessagesPagesBack() throws Exception {
        String url = tavernOfBob();
        // Thirty-five messages make one page of 30 plus a remainder of 5.
        for (int i = 1; i <= 35; i++) ChatServer.sendUserMessage("bob", url, text("m" + i));
        chat.loadMessages(url);
        idle();
        chat.loadPreviousMessages(url);
        idle();
        chat.loadPreviousMessages(url);
        idle();
        chat.loadPreviousMessages(url);
        idle();
        chat.loadMessages(url);
        idle();
        // The first load gives the newest 30 (m6..m35), and the first previous-page call repeats
        // that page. The next call gives the oldest 5, the one after an empty page, and a fresh
        // loadMessages starts again at the newest 30.
        assertEquals(List.of("30 m6..m35", "30 m6..m35", "5 m1..m5", "", "30 m6..m35"),
                List.of(loaded(0), loaded(1), loaded(2), loaded(3), loaded(4)));
    }

    @Test
    public void hideMessageFlagsItsDataAndUnhideMessageRemovesTheFlag() throws Exception {
        String url = tavernOfBob();
        chat.sendMessage(url, "oops", "{\"color\":\"red\"}", "player");
        idle();
        String id = json("onMessageSent", 1).getString("messageId");
        // The message's current data is passed in. Hiding adds hidden true to it, both in the
        // callback and on the server.
        chat.hideMessage(url, id, "{\"color\":\"red\"}");
        idle();
        assertEquals(url, last("onMessageUpdated").get(0));
        assertEquals(true, new JSONObject(json("onMessageUpdated", 1).getString("data")).getBoolean("hidden"));
        assertEquals(true, new JSONObject(ChatServer.messages("bob", url).get(0).getData()).getBoolean("hidden"));
        // Unhiding the flagged data gives back exactly the data the message was sent with.
        chat.unhideMessage(url, id, json("onMessageUpdated", 1).getString("data"));
        idle();
        assertEquals("{\"color\":\"red\"}", json("onMessageUpdated", 1).getString("data"));
    }

    @Test
    public void reportMessageReportsItAsSuspicious() throws Exception {
        String url = tavernOfBob();
        long id = ChatServer.sendUserMessage("bob", url, text("rude")).getMessageId();
        chat.reportMessage(url, String.valueOf(id), "abuse", "called me names");
        idle();
        assertEquals(List.of("abuse"), last("onReportSent"));
        ChatServer.Report report = ChatServer.reports().get(0);
        // The callback echoes the given category, but the server records SUSPICIOUS, together with
        // the player as reporter and the given description.
        assertEquals("ann " + id + " SUSPICIOUS called me names",
                report.reporterId + " " + report.messageId + " " + report.category + " " + report.description);
    }

    @Test
    public void reportMessageFailingReportsTheFailure() throws Exception {
        String url = tavernOfBob();
        ChatServer.failNextRequest(ChatServer.ERR_NOT_FOUND);
        chat.reportMessage(url, "1", "abuse", "");
        idle();
        // A failed report gives onReportSentFailed once and stores nothing.
        assertEquals(1, calls("onReportSentFailed").size());
        assertEquals(List.of(), ChatServer.reports());
    }
}
