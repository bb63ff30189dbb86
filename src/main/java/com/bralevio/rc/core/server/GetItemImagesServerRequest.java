/*
 * Requests the image for one item, given a target width and height and the item's typed aux ID.
 * parseResponse reads the image length from the first Item in the response and takes that many
 * bytes from the start of the binary attachment into an ItemImage. getImage returns it, or null if
 * no image was parsed.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import org.w3c.dom.Element;

public class GetItemImagesServerRequest extends ServerRequest {
	public ItemImage getImage() {
		return image;
	}

	private String _type;
	private String _auxID;
	private int _width;
	private int _height;
	private ItemImage image;
	
	public GetItemImagesServerRequest(int width, int height, String type, String auxID) {
		super("GetItemImages", false);
		_width = width;
		_height = height;
		_type = type;
		_auxID = auxID;
	}
	
	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
		xw.withElement("Width", _width);
		xw.withElement("Height", _height);
		xw.startElement("Items");
		// Only one AuxID is sent, even though it is wrapped in an Items list.
		xw.startElement("AuxID").withAttribute("type", _type).withValue(_auxID).endElement();
		xw.endElement();
		xw.endElement();
	}
	
	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		Element itemsElement = XMLUtils.getChildElement(responseElement, "Items");
		if (itemsElement != null) {
			Element itemElement = XMLUtils.getChildElement(itemsElement, "Item");
			if (itemElement != null) {
				int imageLength = XMLUtils.getChildElementIntValue(itemElement, "ImageLength");
				// The image is the first ImageLength bytes of the attachment; for example, with a
				// length of 2048 and a 4096-byte attachment, 2048 bytes are copied, and with a
				// length of 5000 no image is made.
				if (imageLength > 0 && attachment != null && imageLength <= attachment.length) {
					byte[] bytes = new byte[imageLength];
					System.arraycopy(attachment, 0, bytes, 0, imageLength);
					int stretchable = XMLUtils.getChildElementIntValue(itemElement, "Stretchable");
					// Only the exact value 1 marks the image as stretchable.
					image = new ItemImage(bytes, stretchable == 1);
				}
			}
		}
	}
}
