package quararix.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.QuararixException;

public class XmlUtility {

	/**
	 * @return the first child element of that tag, null for a null parent or none
	 */
	public static Element getChildElementByTagName(Element parent, String tagName) {
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && tagName.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	public static String getTextContent(Element element) {
		return element.getTextContent();
	}

	/**
	 * Calls, for each child element, the bean's setter of that name with the element's text
	 * turned to the setter's type. Tags without a setter are skipped; a null element does nothing.
	 */
	@SuppressWarnings("unchecked")
	public static void loadObject(Element element, Object bean) {
		if (element == null) {
			return;
		}
		Method[] methods = bean.getClass().getMethods();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element child = (Element) node;
			String name = child.getNodeName();
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (Method method : methods) {
				if (!method.getName().equals(setter) || method.getParameterTypes().length != 1) {
					continue;
				}
				Class type = method.getParameterTypes()[0];
				String text = getTextContent(child).trim();
				try {
					Object value;
					if (type == String.class) {
						value = text;
					} else if (type == int.class || type == Integer.class) {
						value = Integer.valueOf(text);
					} else if (type.isEnum()) {
						value = Enum.valueOf(type, text);
					} else if (type == Map.class) {
						Map<String, String> map = new HashMap<String, String>();
						for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling()) {
							if (n instanceof Element) {
								map.put(n.getNodeName(), getTextContent((Element) n).trim());
							}
						}
						value = map;
					} else {
						continue;
					}
					method.invoke(bean, value);
				} catch (Exception e) {
					throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(name);
				}
				break;
			}
		}
	}
}
