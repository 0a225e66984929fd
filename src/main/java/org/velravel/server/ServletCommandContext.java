/*
 * Adapts one HTTP request and response pair to AbstractCommandContext. The subject is the request
 * URI, variables are read from request headers but written to response headers, and the action is
 * the HTTP method unless a Tunnel-Method header overrides it. Raw input and output are the
 * servlet's own streams.
 */
package org.velravel.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.velravel.server.api.AbstractCommandContext;

public class ServletCommandContext extends AbstractCommandContext {
	HttpServletRequest request;
	HttpServletResponse response;
	public ServletCommandContext(HttpServletRequest request, HttpServletResponse response){
		this.response = response;
		this.request = request;
	}

	@Override
	public String getSubject() {
		return request.getRequestURI();
	}

	@Override
	public String getVariable(String name) {
		return request.getHeader(name);
	}

	/**
	 * A value set here is not returned by getVariable, which reads request headers only.
	 */
	@Override
	public void setVariable(String name, String value) {
		response.setHeader(name, value);
	}
	
	@Override
	public String getAction(){
		// A POST carrying "Tunnel-Method: DELETE" yields "DELETE"; without the header the real
		// method is returned.
		String tunnelAction = request.getHeader("Tunnel-Method");
		String action = tunnelAction != null ? tunnelAction :  request.getMethod();	
		return action;
	}
	
	@Override
	public String getRequestor() {
		// Per the servlet API this is the client host name, or its IP address when the name is not
		// resolved.
		return request.getRemoteHost();
	}
	
	@Override
	public InputStream getRawInputStream() throws IOException {
		return request.getInputStream();
	}

	@Override
	public OutputStream getRawOutputStream() throws IOException{
		return response.getOutputStream();
	}
}
