/*
 * Asks the server for a status report without parameters and keeps the returned status, message
 * and an optional list of popup commands built from Command elements.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;
import com.bralevio.rc.core.utils.popup.PopupCommand;

import org.w3c.dom.Element;

public class GetStatusServerRequest extends ServerRequest {
	public String _status;
	public String _message;
	public PopupCommand[] _commands;
	
	public GetStatusServerRequest() {
		super("GetStatus", false);
	}
	
	public String getStatus() { return _status; }
	public String getMessage() { return _message; }
	public PopupCommand[] getCommands() { return _commands; }
	
	/**
	 * Writes nothing, because this request takes no parameters.
	 */
	@Override
	protected void buildRequest(XMLWriter xw) {
	}

	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		_status = XMLUtils.getChildElementStringValue(responseElement, "Status");
		_message = XMLUtils.getChildElementStringValue(responseElement, "Message");

		Element commandsElement = XMLUtils.getChildElement(responseElement, "Commands");

		// _commands stays null when no Commands element is returned; otherwise it has one entry
		// per Command, in document order.
		if (commandsElement != null) {
			Element[] commandElements = XMLUtils.getChildElements(commandsElement, "Command");

			_commands = new PopupCommand[commandElements.length];
		
			for(int iCommand = 0; iCommand < commandElements.length; iCommand++) {
				Element commandElement = commandElements[iCommand];
		
				String caption = XMLUtils.getChildElementStringValue(commandElement, "Caption");
				
				// Each Command is expected to have an Action child. Its type attribute and text
				// become the command's action type and value, and the fourth PopupCommand argument
				// is always null here.
				Element actionElement = XMLUtils.getChildElement(commandElement, "Action");
				String actionType = XMLUtils.getAttributeStringValue(actionElement, "type");
				String actionValue = XMLUtils.getElementStringValue(actionElement);
				
				_commands[iCommand] = new PopupCommand(caption, actionType, actionValue, null);
			}
		}		
	}
}
