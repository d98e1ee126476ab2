/*
 * Stand-in for the app's server: its IM relay. TCP on its own port; each frame is one line of
 * JSON, a net.openmob.mobileimsdk.server.protocal.Protocal (type LOGIN / DATA / LOGOUT / ERROR).
 * The app's IM client is the ClientCoreSDK stand-in.
 *
 * Login: LOGIN from=<uid> dataContent=<password> (the password of the HTTP login). The answer is a
 * LOGIN frame with dataContent "0" (ok) or "1" (unknown user or wrong password). A second login
 * of the same uid replaces the first link.
 *
 * typeu of DATA frames, written down once here and used by both ends. "to" is a uid, or "0" for
 * the relay itself; "from" of a frame the relay sends is the user it comes from, "0" for notices
 * of the relay. A user JSON is the profile of ChatServer.userJson.
 *   1  relay → each online friend when a user logs in; body = the uid
 *   2  relay → each online friend when a user logs out or the link drops; body = the uid
 *   3  A → friend B, relayed as 3 (same fp and body, a MsgBodyRoot JSON {ty, m, …}); refused with
 *      an ERROR frame when they are not friends; kept for an offline B as an OfflineMsgDTO row
 *      (chat_type "0") that the offline-messages REST call hands over; a gift (ty 3, m = its ident)
 *      also goes into B's gift package
 *   5  A → "0": add-friend request, body {"t": B, "say": text} → 7 to B (body = A's user JSON plus
 *      "say"); kept until answered and listed by the offline-friend-requests REST call. A request
 *      the relay refuses (B unknown, A itself, already friends) → 6 to A, body = the reason text
 *   8  B → "0": accept, body {"t": A} → both rosters get each other; 10 to A (body = B's user JSON)
 *      and 10 to B (body = A's user JSON). No such request → 6 to B
 *   9  B → "0": reject, body {"t": A} → 12 to A (body = B's user JSON). No such request → 6 to B
 *   42 A → "0": temp (stranger) message, body MsgBody4Guest JSON {f, t, m, ty, nickName} → 43 to t
 *      (same fp and body); kept for an offline t (chat_type "1")
 *   44 A → "0": group message, body MsgBody4Group JSON {f, t = gid, m, ty, nickName} → 45 to every
 *      other member (same fp and body), kept for offline members (chat_type "2"); gid "-1" is the
 *      world channel: every other online user, nothing kept. A must be a member
 *   48, 50  relay → the other online members when the owner dismisses a group / a member quits
 *      it (HTTP dismissGroup / quitGroup), body {f: that user, t: gid, ty: 90, m: notice, nickName}
 *   14–20, 31–35  call signalling, A → B relayed as is (body by convention the sender's uid);
 *      ERROR 404 to A when B is offline
 * Recall (the HTTP withdraw/message call) sends, with the recalled message's fingerprint as fp,
 * the body {f, t, ty: 90, m: notice text, nickName, fingerprint}: as 3 to a friend, as 43 to a
 * stranger, as 47 to the other members of a group (t = gid). For an offline receiver the stored
 * original is dropped, or, when already handed over, the recall is kept as a row of msg_type 90.
 * ERROR frames: typeu = code (401 not logged in, 400 bad frame, 403 refused, 404 unknown/offline).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ImRelay {
	/** A pending add-friend request. */
	static class FriendRequest {
		String from, to, say;
	}

	private final ChatServer server;
	private final ServerSocket listener;
	private final Map<String, Link> online = new LinkedHashMap<>();

	ImRelay(ChatServer server, int port) throws IOException {
		this.server = server;
		listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!listener.isClosed())
				try {
					Link link = new Link(listener.accept());
					Thread t = new Thread(link, "ImRelay-link");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed by stop()
				}
		}, "ImRelay-accept");
		accept.setDaemon(true);
		accept.start();
	}

	int port() {
		return listener.getLocalPort();
	}

	void stop() {
		try {
			listener.close();
		} catch (IOException e) {
			// already closed
		}
		synchronized (server) {
			for (Link l : new ArrayList<>(online.values()))
				l.close();
		}
	}

	boolean isOnline(String uid) {
		return online.containsKey(uid);
	}

	int onlineCount() {
		return online.size();
	}

	/** One client's TCP link. */
	private class Link implements Runnable {
		final Socket socket;
		final Writer out;
		String uid;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		public void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					Protocal p;
					try {
						p = ChatServer.GSON.fromJson(line, Protocal.class);
					} catch (RuntimeException e) {
						p = null;
					}
					synchronized (server) {
						try {
							if (p == null)
								error(this, 400, "无法解析的数据包");
							else if (!handle(this, p))
								break;
						} catch (RuntimeException e) {
							error(this, 400, "无法处理的数据包：" + e);
						}
					}
				}
			} catch (IOException e) {
				// link dropped
			} finally {
				close();
				synchronized (server) {
					gone(this);
				}
			}
		}

		void write(Protocal p) {
			try {
				synchronized (this) {
					out.write(ChatServer.GSON.toJson(p) + "\n");
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** @return false when the link is to end */
	private boolean handle(Link link, Protocal p) {
		if (p.type == Protocal.TYPE_LOGIN) {
			ChatServer.User u = server.users.get(p.from);
			boolean ok = u != null && u.password.equals(p.dataContent);
			link.write(new Protocal(Protocal.TYPE_LOGIN, "0", p.from, ok ? "0" : "1", null, 0));
			if (ok) {
				Link old = online.put(u.uid, link);
				if (old != null && old != link)
					old.close();
				link.uid = u.uid;
				if (old == null)
					tellFriends(u.uid, 1);
			}
			return true;
		}
		if (p.type == Protocal.TYPE_LOGOUT)
			return false;
		if (link.uid == null) {
			error(link, 401, "未登录");
			return true;
		}
		data(link, p);
		return true;
	}

	private void gone(Link link) {
		if (link.uid != null && online.get(link.uid) == link) {
			online.remove(link.uid);
			tellFriends(link.uid, 2);
		}
	}

	private void tellFriends(String uid, int typeu) {
		for (String friend : server.roster(uid).keySet())
			send(friend, "0", typeu, uid, Protocal.genFingerPrint());
	}

	private void data(Link link, Protocal p) {
		String from = link.uid;
		int typeu = p.typeu;
		JsonObject body = parse(p.dataContent);
		if (typeu == 3) {
			if (!server.roster(from).containsKey(p.to))
				error(link, 403, "对方不是您的好友");
			else {
				if ("3".equals(text(body, "ty")) && server.gifts.containsKey(text(body, "m")))
					server.giftPackage(p.to).merge(text(body, "m"), 1, Integer::sum);
				deliverOrKeep(p.to, from, 3, p.dataContent, p.fp, offlineRow("0", from, p.to, body, p.fp, null));
			}
		} else if (typeu == 42) {
			String to = text(body, "t");
			if (!server.users.containsKey(to) || to.equals(from))
				error(link, 404, "用户不存在");
			else
				deliverOrKeep(to, from, 43, p.dataContent, p.fp, offlineRow("1", from, to, body, p.fp, null));
		} else if (typeu == 44) {
			groupMessage(link, body, p);
		} else if (typeu == 5) {
			friendRequest(from, text(body, "t"), text(body, "say"));
		} else if (typeu == 8 || typeu == 9) {
			answerRequest(from, text(body, "t"), typeu == 8);
		} else if (typeu >= 14 && typeu <= 20 || typeu >= 31 && typeu <= 35) {
			if (!send(p.to, from, typeu, p.dataContent, p.fp))
				error(link, 404, "对方不在线");
		} else {
			error(link, 400, "未定义的typeu=" + typeu);
		}
	}

	private void groupMessage(Link link, JsonObject body, Protocal p) {
		String gid = text(body, "t");
		if ("-1".equals(gid)) {
			for (String uid : new ArrayList<>(online.keySet()))
				if (!uid.equals(link.uid))
					send(uid, link.uid, 45, p.dataContent, p.fp);
			return;
		}
		ChatServer.Group g = server.groups.get(gid);
		if (g == null || !g.members.contains(link.uid)) {
			error(link, 403, "您不在该群中");
			return;
		}
		for (String member : g.members)
			if (!member.equals(link.uid))
				deliverOrKeep(member, link.uid, 45, p.dataContent, p.fp, offlineRow("2", link.uid, member, body, p.fp, g));
	}

	private void friendRequest(String from, String to, String say) {
		String refusal = !server.users.containsKey(to) ? "用户不存在" : from.equals(to) ? "不能添加自己为好友"
				: server.roster(from).containsKey(to) ? "对方已经是您的好友" : null;
		if (refusal != null) {
			send(from, "0", 6, refusal, Protocal.genFingerPrint());
			return;
		}
		server.requests.removeIf(r -> r.from.equals(from) && r.to.equals(to));
		FriendRequest r = new FriendRequest();
		r.from = from;
		r.to = to;
		r.say = say;
		send(to, "0", 7, ChatServer.GSON.toJson(requester(r)), Protocal.genFingerPrint());
		server.requests.add(r);
	}

	/** The requester's user JSON plus the request text "say". */
	Map<String, Object> requester(FriendRequest r) {
		Map<String, Object> user = server.userJson(server.users.get(r.from));
		user.put("say", r.say);
		return user;
	}

	private void answerRequest(String me, String requester, boolean accept) {
		boolean found = server.requests.removeIf(r -> r.from.equals(requester) && r.to.equals(me));
		if (!found) {
			send(me, "0", 6, "没有该好友请求", Protocal.genFingerPrint());
			return;
		}
		String mine = ChatServer.GSON.toJson(server.userJson(server.users.get(me)));
		if (!accept) {
			send(requester, "0", 12, mine, Protocal.genFingerPrint());
			return;
		}
		server.requests.removeIf(r -> r.from.equals(me) && r.to.equals(requester));
		server.roster(me).put(requester, "");
		server.roster(requester).put(me, "");
		send(requester, "0", 10, mine, Protocal.genFingerPrint());
		send(me, "0", 10, ChatServer.GSON.toJson(server.userJson(server.users.get(requester))), Protocal.genFingerPrint());
	}

	/** Delivers the recall of the message fp (kind friend, temp or group) from src to dest. */
	void recall(String kind, String fp, String src, String dest) {
		JsonObject body = notice(src, dest, "\"" + server.users.get(src).nickname + "\"撤回了一条消息");
		body.addProperty("fingerprint", fp);
		String text = body.toString();
		if ("group".equals(kind)) {
			List<String> members = "-1".equals(dest) ? new ArrayList<>(online.keySet()) : server.groups.get(dest).members;
			for (String member : members)
				if (!member.equals(src))
					recallTo(member, src, 47, text, fp, "-1".equals(dest) ? null : offlineRow("2", src, member, body, fp, server.groups.get(dest)));
		} else {
			boolean friend = "friend".equals(kind);
			recallTo(dest, src, friend ? 3 : 43, text, fp, offlineRow(friend ? "0" : "1", src, dest, body, fp, null));
		}
	}

	/** Tells the online members of g other than uid (typeu 48 dismissed, 50 someone removed). */
	void groupNotice(ChatServer.Group g, String uid, int typeu, String text) {
		String body = notice(uid, g.gid, text).toString(), fp = Protocal.genFingerPrint();
		for (String member : g.members)
			if (!member.equals(uid))
				send(member, uid, typeu, body, fp);
	}

	/** A notice body {f, t, ty: 90, m, nickName} of what user f did to t. */
	private JsonObject notice(String from, String to, String text) {
		JsonObject body = new JsonObject();
		body.addProperty("f", from);
		body.addProperty("t", to);
		body.addProperty("ty", 90);
		body.addProperty("m", text);
		body.addProperty("nickName", server.users.get(from).nickname);
		return body;
	}

	private void recallTo(String to, String from, int typeu, String body, String fp, Map<String, Object> row) {
		if (send(to, from, typeu, body, fp) || row == null)
			return;
		boolean dropped = false;
		for (Iterator<Map<String, Object>> it = server.offlineMessages.iterator(); it.hasNext(); ) {
			Map<String, Object> r = it.next();
			if (fp.equals(r.get("msg_content2")) && to.equals(r.get("friend_user_uid"))) {
				it.remove();
				dropped = true;
			}
		}
		if (!dropped)
			server.offlineMessages.add(row);
	}

	private void deliverOrKeep(String to, String from, int typeu, String body, String fp, Map<String, Object> row) {
		if (!send(to, from, typeu, body, fp))
			server.offlineMessages.add(row);
	}

	/** @return whether the user is online and the frame went out */
	private boolean send(String to, String from, int typeu, String body, String fp) {
		Link link = online.get(to);
		if (link == null)
			return false;
		link.write(new Protocal(Protocal.TYPE_DATA, from, to, body, fp, typeu));
		return true;
	}

	private static void error(Link link, int code, String text) {
		link.write(new Protocal(Protocal.TYPE_ERROR, "0", link.uid, text, null, code));
	}

	/** A kept message, with the fields of OfflineMsgDTO; msg_content2 holds its fingerprint. */
	private Map<String, Object> offlineRow(String chatType, String from, String to, JsonObject body, String fp, ChatServer.Group g) {
		ChatServer.User sender = server.users.get(from);
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("chat_type", chatType);
		row.put("user_uid", from);
		row.put("nickName", sender.nickname);
		row.put("friend_user_uid", to);
		row.put("msg_type", body.has("ty") ? body.get("ty").getAsInt() : 0);
		row.put("msg_content", text(body, "m"));
		row.put("history_time2", String.valueOf(System.currentTimeMillis()));
		row.put("group_id", g == null ? null : g.gid);
		row.put("group_name", g == null ? null : g.name);
		row.put("msg_content2", fp);
		return row;
	}

	private static JsonObject parse(String json) {
		try {
			return JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}
}
