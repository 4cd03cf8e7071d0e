package com.quaredex.igate.message.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quaredex.igate.repository.meta.Adapter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.hc.core5.http.ContentType;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * API Gateway용 메시지 컨버터<br>
 * مُحوِّل رسائل API Gateway
 */
public class ApimMessageConverter extends HttpMessageConverter {
	public ApimMessageConverter(Adapter adapter, Object data) throws Exception {
		super(adapter, data);
	}

	/**
	 * JSON and XML bodies are parsed with an extra "body" wrapper so body fields sit under a
	 * "body" member or element; composing strips that wrapper again. Other types use the parent's
	 * converters.
	 */
	@Override
	protected HttpBodyMessageConverter createBodyMessageConverter(Adapter adapter, ContentType contentType, Object body) throws Exception {
		switch(contentType.getMimeType()) {
		case JsonBodyMessageConverter.CONTENT_TYPE:
			return new JsonBodyMessageConverter(adapter, body, contentType) {
				@Override
				public Object getComposeValue() {
					// root may still be null if nothing was parsed; only a present root is
					// narrowed to its "body" member before composing.
					if(null != root) {
						root = root.get("body");
					}
					return super.getComposeValue();
				}
				@Override
				protected JsonNode parseJson(Charset charset, Object value) throws IOException {
					// Wraps the parsed payload as {"body": payload}, so a request {"a":1} becomes
					// {"body":{"a":1}}.
					ObjectNode objectNode = getObjectMapper(false).createObjectNode();
					objectNode.set("body", super.parseJson(charset, value));
					return objectNode;
				}
			};
		case "application/xml":
		case "text/xml":
			return new XmlBodyMessageConverter(adapter, body, contentType) {
				@Override
				public Object getComposeValue() {
					// Reverses the wrapping: the root's own content is dropped and the children of
					// its "body" element are moved up under the root (over a copy of the content,
					// since nodes are removed on the way).
					if(null != document) {
						Element element = document.getRootElement().element("body");

						Iterator<Node> it = new ArrayList<>(document.getRootElement().content()).iterator();
						while(it.hasNext()) {
							Node node = it.next();
							switch(node.getNodeType()) {
							case Node.ELEMENT_NODE:
							case Node.ATTRIBUTE_NODE:
							case Node.TEXT_NODE:
							case Node.CDATA_SECTION_NODE:
								document.getRootElement().remove(node);
								break;
							}
						}

						it = element.nodeIterator();
						while(it.hasNext()) {
							Node node = it.next();
							// A dom4j node must be detached from its old parent before it can be
							// added elsewhere.
							node.setParent(null);
							document.getRootElement().add(node);
						}
					}
					return super.getComposeValue();
				}
				@Override
				protected void parseXML(Object value) throws DocumentException {
					super.parseXML(value);
					// Nothing to wrap when composing (no data, so no document yet).
					if(null == document) {
						return;
					}

					Element root = document.getRootElement();
					// An existing "body" element is lifted out first so it ends up nested inside
					// the new wrapper instead of being confused with it.
					Element bodyOrg = root.element("body");
					if(null != bodyOrg) {
						root.remove(bodyOrg);
					}

					Element body = root.addElement("body");

					// Moves every element, attribute, text and CDATA child of the root into the
					// new "body" element, skipping the wrapper itself (over a copy of the content,
					// since nodes are removed on the way).
					Iterator<Node> it = new ArrayList<>(root.content()).iterator();
					while(it.hasNext()) {
						Node node = it.next();
						if(node.equals(body)) {
							continue;
						}

						switch(node.getNodeType()) {
						case Node.ELEMENT_NODE:
						case Node.ATTRIBUTE_NODE:
						case Node.TEXT_NODE:
						case Node.CDATA_SECTION_NODE:
							root.remove(node);
							body.add(node);
						}
					}

					// The original "body" element, if any, is appended last, after the other moved
					// children.
					if(null != bodyOrg) {
						body.add(bodyOrg);
					}
				}
			};
		default:
			return super.createBodyMessageConverter(adapter, contentType, body);
		}
	}
}
