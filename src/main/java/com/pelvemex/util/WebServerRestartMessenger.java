/*
 * Process-wide singleton that gathers text messages into one shared list and joins them in
 * toString. The list can be read directly, appended to, or replaced with setMessages.
 */
package com.pelvemex.util;

import java.util.ArrayList;
import java.util.List;

public class WebServerRestartMessenger {
	private List<String> messages = new ArrayList<String>();
	private static WebServerRestartMessenger webServerRestartMessenger = new WebServerRestartMessenger();
	private static final String MESSAGE_DELIMITER = " . ";

	public List<String> getMessages() {
		return messages;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	public void addMessageIntoList(String message) {
		messages.add(message);
	}

	private WebServerRestartMessenger() {
	}

	public static WebServerRestartMessenger getInstance() {
		return webServerRestartMessenger;
	}
	
	@Override
	//output: This is the first message . This is the next message . And so on . 
	public String toString() {
		StringBuffer restartMessage = new StringBuffer("");
		// Every message, including the last, is followed by the delimiter, so "a" and "b" give "a
		// . b . ", and an empty list gives an empty string.
		for(String message : messages) 
			restartMessage.append(message).append(MESSAGE_DELIMITER);
		return restartMessage.toString();
	}
}
