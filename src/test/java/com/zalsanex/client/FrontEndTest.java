/*
 * Checks what the front end passes from an HTTP request or a JMS message to the backend's
 * commands: message properties, headers, action, subject, requestor and body. Servlet objects come
 * from fake, a dynamic proxy driven by a map of answers. request(body) builds one such request
 * with a session, attributes, parameters, a reader and a tunnelling header, and the tests read
 * results back from the ActiveMQ message or from the answers map.
 */
package com.zalsanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.server.ServletCommandContext;
import org.velravel.server.api.MessageCommandContext;

/**
 * What the front end hands on from HTTP requests and JMS messages to the backend's commands.
 */
public class FrontEndTest {

	/** An object of the interface answering each call from the map, by "name:argument" or by name */
	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, final Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(FrontEndTest.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// A two-argument setter stores its value under "name:first argument" and returns
				// the value it replaced, so setHeader("X-Total", "7") leaves "setHeader:X-Total"
				// mapped to "7" for the test to read back.
				if (args != null && args.length == 2 && method.getName().startsWith("set"))
					return answers.put(method.getName() + ":" + args[0], args[1]);
				// A one-argument call first looks for its keyed answer, so getAttribute("user")
				// finds "getAttribute:user". For a method without parameters args is null rather
				// than empty, which is why both checks test for null.
				if (args != null && args.length == 1 && answers.containsKey(method.getName() + ":" + args[0]))
					return answers.get(method.getName() + ":" + args[0]);
				// Any other call falls back to the bare method name, and an unanswered call
				// returns null. For a primitive return type the proxy then throws
				// NullPointerException, so every such method a test reaches needs an answer.
				return answers.get(method.getName());
			}
		});
	}

	static HttpServletRequest request(String body) {
		// Each call builds new maps and enumerations. A fake returns the same Enumeration every
		// time, and one from Collections.enumeration can be walked only once, so a second walk
		// over one request's names finds nothing.
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("getAttributeNames", Collections.enumeration(java.util.Arrays.asList("user", "cart")));
		session.put("getAttribute:user", "alice");
		session.put("getAttribute:cart", new Object());
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("getSession", fake(HttpSession.class, session));
		request.put("getAttributeNames", Collections.enumeration(Collections.singletonList("locale")));
		request.put("getAttribute:locale", "fr");
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		parameters.put("page", new String[] { "3", "4" });
		// no parameter overrides the session's user
		parameters.put("user", new String[] { "mallory" });
		request.put("getParameterMap", parameters);
		request.put("getReader", new BufferedReader(new StringReader(body)));
		// The action comes from this DELETE header, not from the POST that getMethod reports.
		request.put("getHeader:Tunnel-Method", "DELETE");
		request.put("getMethod", "POST");
		request.put("getRequestURI", "/objects/42");
		return fake(HttpServletRequest.class, request);
	}

	@Test
	public void requestsContextualizeMessages() throws Exception {
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		StoreMessageWrapper wrapper = new StoreMessageWrapper(message);
		wrapper.contextualizeMessage(request("<oml:object/>"));
		wrapper.transferContent(request("<oml:search/>"));
		wrapper.setPageSize(20);
		assertEquals("alice", message.getStringProperty("user"));
		assertNull(message.getStringProperty("cart"));
		assertEquals("fr", message.getStringProperty("locale"));
		assertEquals("3", message.getStringProperty("page"));
		assertEquals("20", message.getStringProperty("pageSize"));
		assertEquals("<oml:search/>", message.getText());
		// A TreeMap sorts the keys so the expected string does not depend on HashMap order; the
		// plain Object cart attribute is left out here too.
		Map<String, Object> headers = ServletTools.request2Headers(request(""));
		assertEquals("{locale=fr, page=3, user=alice}", new java.util.TreeMap<String, Object>(headers).toString());
	}

	@Test
	public void servletCommandContext() throws Exception {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getOutputStream", new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		});
		ServletCommandContext context = new ServletCommandContext(request(""), fake(HttpServletResponse.class, answers));
		assertEquals("DELETE", context.getAction());
		assertEquals("/objects/42", context.getSubject());
		context.setVariable("X-Total", "7");
		assertEquals("7", answers.get("setHeader:X-Total"));
		File cache = new File(TestData.tempDir(), "out.xml");
		// Once output is cached to a file, writes stay out of the response stream until
		// flushOutput; the body is checked empty before the flush and full after it.
		context.cacheOutputToFile(cache);
		context.getOutWriter().write("<done/>");
		assertEquals(0, body.size());
		context.flushOutput();
		assertEquals("<done/>", body.toString("UTF-8"));
	}

	@Test
	public void messageCommandContext() throws Exception {
		ActiveMQTextMessage in = new ActiveMQTextMessage(), out = new ActiveMQTextMessage();
		in.setText("<oml:object xmlns:oml='http://velravel.org/ns/200905/VelraVel' oml:name='a'/>");
		in.setStringProperty("subject", "story-1");
		// The action is the name of the queue the message came in on, and the requestor is the
		// reply-to queue in its string form.
		in.setJMSDestination(new ActiveMQQueue("frontend.object.render"));
		in.setJMSReplyTo(new ActiveMQQueue("replies"));
		MessageCommandContext context = new MessageCommandContext(in, out);
		assertEquals("frontend.object.render", context.getAction());
		assertEquals("story-1", context.getSubject());
		assertEquals("queue://replies", context.getRequestor());
		File cache = new File(TestData.tempDir(), "in.xml");
		context.cacheInputToFile(cache);
		assertEquals(in.getText(), IOUtils.toString(context.getInputStream(), "UTF-8"));
		assertEquals("a", context.getInDocument().getDocumentElement().getAttribute("oml:name"));
		context.setVariable("status", "ok");
		// The variable and the output reach the out message only after flushOutput, so both are
		// asserted after it.
		context.cacheOutputToFile(new File(cache.getParentFile(), "out.xml"));
		context.getOutWriter().write("<rendered/>");
		context.flushOutput();
		assertEquals("ok", out.getStringProperty("status"));
		assertEquals("<rendered/>", out.getText());
	}
}
